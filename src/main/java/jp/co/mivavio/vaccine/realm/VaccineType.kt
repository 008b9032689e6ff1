/*
 * Enumerates the vaccine kinds, each with a fixed integer value and per-constant overrides of
 * seven abstract methods covering names, dose count and four flags. VaccineGroup stores a
 * constant, writes its value into id strings and reads it back through the companion valueOf(Int),
 * which maps any unmatched number to UNKNOWN. The values run from 0 to 18 in declaration order, so
 * renumbering a constant changes which type an existing id resolves to. Everything VaccineGroup
 * shows for a group, from names and counts to its icon set, is read from these overrides rather
 * than stored.
 */
package jp.co.mivavio.vaccine.realm

/**
 * value is the key used for lookup, not the ordinal. Reordering the constants therefore leaves id
 * parsing intact, but changing a value does not.
 */
enum class VaccineType(val value: Int) {
    /**
     * Fallback for ids that cannot be parsed and for unmatched values. Every flag is false and
     * maxCount is 1, so VaccineGroup gives it the voluntary non-injection icons, and aboutUrl
     * returns null for it.
     */
    UNKNOWN(0) {
        override fun vaccineName(): String {
            return "未定義"
        }

        override fun shortName(): String {
            return "未定義"
        }

        override fun maxCount(): Int {
            return 1
        }

        override fun isRegular(): Boolean {
            return false
        }

        override fun isInjection(): Boolean {
            return false
        }

        override fun isForChart(): Boolean {
            return false
        }

        override fun isLiveVaccine(): Boolean {
            return false
        }

    },
    // 予防接種
    HEPATITIS_B(1) {
        // Routine and injected, so VaccineGroup resolves its icons to routine_s1, routine_l1 and
        // routine_1. Its full name and short name are identical.
        override fun vaccineName(): String {
            return "B型肝炎"
        }

        override fun shortName(): String {
            return "B型肝炎"
        }

        override fun maxCount(): Int {
            return 3
        }

        override fun isRegular(): Boolean {
            return true
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return false
        }

    },
    /**
     * One of only two constants besides UNKNOWN with isInjection false, so VaccineGroup gives it
     * the 2 icon set, such as routine_s2. It is also marked live.
     */
    ROTA_VIRUS_1(2) {
        override fun vaccineName(): String {
            return "ロタウィルス１価"
        }

        override fun shortName(): String {
            return "ロタ１価"
        }

        override fun maxCount(): Int {
            return 2
        }

        override fun isRegular(): Boolean {
            return true
        }

        override fun isInjection(): Boolean {
            return false
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return true
        }

    },
    /**
     * Has the same four flags as ROTA_VIRUS_1 and so gets the same icons. The two differ only in
     * their names and in maxCount, which is 3 here against 2.
     */
    ROTA_VIRUS_5(3) {
        override fun vaccineName(): String {
            return "ロタウィルス５価"
        }

        override fun shortName(): String {
            return "ロタ５価"
        }

        override fun maxCount(): Int {
            return 3
        }

        override fun isRegular(): Boolean {
            return true
        }

        override fun isInjection(): Boolean {
            return false
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return true
        }

    },
    /**
     * Regular injected profile with 4 doses. Its flag set matches HEPATITIS_B, so the icons match
     * too.
     */
    HIB(4) {
        override fun vaccineName(): String {
            return "ヒブ"
        }

        override fun shortName(): String {
            return "ヒブ"
        }

        override fun maxCount(): Int {
            return 4
        }

        override fun isRegular(): Boolean {
            return true
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return false
        }

    },
    /**
     * The full and short names differ, so nameWithTimes and shortNameWithTimes in VaccineGroup
     * build their labels on different bases.
     */
    PNEUMOCOCCI(5) {
        override fun vaccineName(): String {
            return "小児用肺炎球菌"
        }

        override fun shortName(): String {
            return "肺炎球菌"
        }

        override fun maxCount(): Int {
            return 4
        }

        override fun isRegular(): Boolean {
            return true
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return false
        }

    },
    /**
     * vaccineName carries a parenthesised code that shortName omits.
     */
    DPT_IPV(6) {
        override fun vaccineName(): String {
            return "四種混合(DPT-IPV)"
        }

        override fun shortName(): String {
            return "四種混合"
        }

        override fun maxCount(): Int {
            return 4
        }

        override fun isRegular(): Boolean {
            return true
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return false
        }

    },
    /**
     * Shares the highest dose count, 5, only with IPV.
     */
    DPT(7) {
        override fun vaccineName(): String {
            return "三種混合(DPT)"
        }

        override fun shortName(): String {
            return "三種混合"
        }

        override fun maxCount(): Int {
            return 5
        }

        override fun isRegular(): Boolean {
            return true
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return false
        }

    },
    /**
     * Has the same flags and dose count as DPT; only the names differ.
     */
    IPV(8) {
        override fun vaccineName(): String {
            return "ポリオ"
        }

        override fun shortName(): String {
            return "ポリオ"
        }

        override fun maxCount(): Int {
            return 5
        }

        override fun isRegular(): Boolean {
            return true
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return false
        }

    },
    /**
     * Single dose, like BCG, MENINGITIS and UNKNOWN.
     */
    DT(9) {
        override fun vaccineName(): String {
            return "二種混合(DT)"
        }

        override fun shortName(): String {
            return "二種混合"
        }

        override fun maxCount(): Int {
            return 1
        }

        override fun isRegular(): Boolean {
            return true
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return false
        }

    },
    /**
     * The only single-dose constant that is marked live.
     */
    BCG(10) {
        override fun vaccineName(): String {
            return "BCG"
        }

        override fun shortName(): String {
            return "BCG"
        }

        override fun maxCount(): Int {
            return 1
        }

        override fun isRegular(): Boolean {
            return true
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return true
        }

    },
    /**
     * Regular, injected and live, with 2 doses.
     */
    MR(11) {
        override fun vaccineName(): String {
            return "MR"
        }

        override fun shortName(): String {
            return "MR"
        }

        override fun maxCount(): Int {
            return 2
        }

        override fun isRegular(): Boolean {
            return true
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return true
        }

    },
    /**
     * Has the same flags and dose count as MR.
     */
    CHICKEN_POX(12) {
        override fun vaccineName(): String {
            return "水疱瘡"
        }

        override fun shortName(): String {
            return "水疱瘡"
        }

        override fun maxCount(): Int {
            return 2
        }

        override fun isRegular(): Boolean {
            return true
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return true
        }

    },
    /**
     * The only live constant with isRegular false, so its icons come from the voluntary 1 set,
     * e.g. voluntary_s1.
     */
    MUMPS(13) {
        override fun vaccineName(): String {
            return "おたふく風邪"
        }

        override fun shortName(): String {
            return "おたふく"
        }

        override fun maxCount(): Int {
            return 2
        }

        override fun isRegular(): Boolean {
            return false
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return true
        }

    },
    /**
     * Regular injection with 4 doses, the same profile as HIB.
     */
    ENCEPHALITIS(14) {
        override fun vaccineName(): String {
            return "日本脳炎"
        }

        override fun shortName(): String {
            return "日本脳炎"
        }

        override fun maxCount(): Int {
            return 4
        }

        override fun isRegular(): Boolean {
            return true
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return false
        }

    },
    /**
     * Apart from UNKNOWN, the only constant with isForChart false. It is also the only one whose
     * VaccineGroup name adds subType as a year.
     */
    INFLUENZA(15) {
        // 任意
        override fun vaccineName(): String {
            return "インフルエンザ"
        }

        override fun shortName(): String {
            return "インフル"
        }

        override fun maxCount(): Int {
            return 2
        }

        override fun isRegular(): Boolean {
            return false
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return false
        }

        override fun isLiveVaccine(): Boolean {
            return false
        }

    },
    /**
     * Voluntary injection that, unlike INFLUENZA, still reports isForChart true.
     */
    HEPATITIS_A(16) {
        // 任意
        override fun vaccineName(): String {
            return "A型肝炎"
        }

        override fun shortName(): String {
            return "A型肝炎"
        }

        override fun maxCount(): Int {
            return 3
        }

        override fun isRegular(): Boolean {
            return false
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return false
        }

    },
    /**
     * Regular injection with 3 doses. Its flag set matches HEPATITIS_B.
     */
    HPV(17) {
        override fun vaccineName(): String {
            return "HPV"
        }

        override fun shortName(): String {
            return "HPV"
        }

        override fun maxCount(): Int {
            return 3
        }

        override fun isRegular(): Boolean {
            return true
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return false
        }

    },
    /**
     * Last constant, with the highest value, 18. A constant added after it needs a new unused
     * value. It also needs a branch in VaccineGroup.aboutUrl, or its address comes back null.
     */
    MENINGITIS(18) {
        override fun vaccineName(): String {
            return "髄膜炎菌"
        }

        override fun shortName(): String {
            return "髄膜炎菌"
        }

        override fun maxCount(): Int {
            return 1
        }

        override fun isRegular(): Boolean {
            return false
        }

        override fun isInjection(): Boolean {
            return true
        }

        override fun isForChart(): Boolean {
            return true
        }

        override fun isLiveVaccine(): Boolean {
            return false
        }

    };

    // 表示名 ex) 四種混合(DPT-IPV)
    abstract fun vaccineName(): String

    // 短縮表示名 ex) 四種混合
    abstract fun shortName(): String

    // 接種回数
    abstract fun maxCount(): Int

    // 定期接種
    abstract fun isRegular(): Boolean

    // 注射
    abstract fun isInjection(): Boolean

    // グラフに出現するか
    abstract fun isForChart(): Boolean

    /**
     * True for six constants: both rotavirus types, BCG, MR, CHICKEN_POX and MUMPS. Like the other
     * abstract members, every constant must override it.
     */
    abstract fun isLiveVaccine(): Boolean

    companion object {
        @JvmStatic
        fun valueOf(value: Int): VaccineType {
            // Scans values() linearly and returns the first constant whose value matches, or
            // UNKNOWN otherwise. E.g. 15 gives INFLUENZA, while 19 or -1 gives UNKNOWN. This Int
            // overload is separate from the enum's generated valueOf(String).
            return values().firstOrNull { it.value == value }
                ?: UNKNOWN
        }
    }
}
