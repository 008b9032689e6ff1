/*
 * Lists sexes with stored integer ids 0 to 2, each giving its Japanese display label through
 * string().
 */
package jp.co.mivavio.vaccine.realm;

public enum SexType {
    MAN(0) { // 男
        public String string() {
            return "男";
        }
    },
    WOMAN(1) { // 女
        public String string() {
            return "女";
        }
    },
    UNDEFINED(2) { // 設定なし
        public String string() {
            return "設定なし";
        }
    }
    ;

    abstract public String string();

    private final int id;

    SexType(int id) {
        this.id = id;
    }

    public int rawValue() {
        return this.id;
    }

    /**
     * Ids outside 0 to 2 fall back to MAN, so the result is never null.
     */
    public static SexType valueOf(int id) {

        for (SexType type: SexType.values()) {
            if (type.rawValue() == id) {
                return type;
            }
        }
        return SexType.MAN;
    }
}
