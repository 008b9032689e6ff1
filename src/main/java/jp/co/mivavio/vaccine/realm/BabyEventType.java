/*
 * Maps event kinds to the integer kept in BabyEvent.typeRawValue; valueOf(int) returns VACCINE,
 * the only constant, for any unmatched id.
 */
package jp.co.mivavio.vaccine.realm;

public enum BabyEventType {
    VACCINE(29)
    ;

    private final int id;

    BabyEventType(int id) {
        this.id = id;
    }

    public int rawValue() {
        return this.id;
    }

    public static BabyEventType valueOf(int id) {
        for (BabyEventType type: BabyEventType.values()) {
            if (type.rawValue() == id) {
                return type;
            }
        }
        return BabyEventType.VACCINE;
    }
}
