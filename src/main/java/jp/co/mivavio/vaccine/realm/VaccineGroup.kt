/*
 * Identifies one vaccine entry as a VaccineType plus an integer subType, and derives display
 * names, dose labels, icon resource ids and an information page address from that pair. The pair
 * round-trips through a comma-separated string: id() writes the type's value and subType, and the
 * String constructor reads them back through parseType and parseSubType. Names, counts and icon
 * choices all come from the type's overrides. subType only appears in id() and in INFLUENZA's
 * name.
 */
package jp.co.mivavio.vaccine.realm

import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.realm.VaccineType.*
import java.util.Objects

class VaccineGroup(val type: VaccineType, val subType: Int) {
    /**
     * コンストラクタ
     * @param id [id] 取り出したデータ
     */
    constructor(id: String) : this(parseType(id), parseSubType(id))

    /**
     * Equality covers exactly the two constructor fields; any argument that is not a VaccineGroup,
     * null included, is unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is VaccineGroup) {
            return type == other.type && subType == other.subType
        }
        return false
    }

    /**
     * Hashes id(), which is built from the same two fields that equals compares, so equal groups
     * always get equal hashes.
     */
    override fun hashCode(): Int {
        return Objects.hash(id())
    }

    /**
     * IDを取得
     */
    // type 種別
    // subType 様々利用
    fun id(): String = String.format("%d,%d", type.value, subType)

    /**
     * ワクチン名を取得
     *
     * @return ワクチン名 ex) 四種混合
     */
    fun vaccineName(): String {
        // Only INFLUENZA uses subType here, and reads it as a year: subType 2019 gives the base
        // name followed by (2019年).
        if (type == INFLUENZA) {
            return type.vaccineName() + String.format("(%d年)", subType)
        }
        return type.vaccineName()
    }

    /**
     * 短縮ワクチン名を取得
     *
     * @return 短縮ワクチン名  ex) 四種混合
     */
    fun shortName(): String {
        return type.shortName()
    }

    /**
     * The dose suffix is added only for times 1 to 9, e.g. times 2 gives the name plus " 2回目"; 0
     * and anything above 9 return the bare name.
     */
    fun nameWithTimes(times: Int): String {
        if (times == 0) {
            return vaccineName()
        }

        return if (times > 9) {
            vaccineName()
        } else (vaccineName() + " " + String.format("%d回目", times))
    }

    fun shortNameWithTimes(times: Int): String {
        if (times == 0) {
            return shortName()
        }
        if (times > 9) {
            return shortName()
        }

        // Indexed directly by times, so slot 0 only keeps the index equal to the count and is
        // never read. Callers must keep times non-negative, because only 0 to 9 index this array.
        val nums = arrayOf(
            "",
            "\u2460",
            "\u2461",
            "\u2462",
            "\u2463",
            "\u2464",
            "\u2465",
            "\u2466",
            "\u2467",
            "\u2468"
        )

        return shortName() + nums[times]
    }

    /**
     * 接種回数を取得
     *
     * @return 接種回数
     */
    fun maxCount(): Int {
        return type.maxCount()
    }

    val isRegular: Boolean
        get() = type.isRegular()

    val isInjection: Boolean
        get() = type.isInjection()

    /**
     * All four icon methods make the same choice: isInjection selects the 1 set over the 2 set,
     * and isRegular selects routine over voluntary. E.g. MUMPS, injected but not regular, gets
     * voluntary_s1; ROTA_VIRUS_5, regular but not injected, gets routine_s2.
     */
    fun smallIconResource(): Int {
        if (isInjection) {
            return if (isRegular) {
                R.drawable.routine_s1
            } else {
                R.drawable.voluntary_s1
            }
        } else {
            return if (isRegular) {
                R.drawable.routine_s2
            } else {
                R.drawable.voluntary_s2
            }
        }
    }

    fun smallIconResource2(): Int {
        if (isInjection) {
            return if (isRegular) {
                R.drawable.routine_l1
            } else {
                R.drawable.voluntary_l1
            }
        } else {
            return if (isRegular) {
                R.drawable.routine_l2
            } else {
                R.drawable.voluntary_l2
            }
        }
    }

    fun largeIconResource(): Int {
        if (isInjection) {
            return if (isRegular) {
                R.drawable.routine_1
            } else {
                R.drawable.voluntary_1
            }
        } else {
            return if (isRegular) {
                R.drawable.routine_2
            } else {
                R.drawable.voluntary_2
            }
        }
    }

    fun whiteIconResource(): Int {
        if (isInjection) {
            return if (isRegular) {
                R.drawable.routine_white
            } else {
                R.drawable.voluntary_white1
            }
        } else {
            return if (isRegular) {
                R.drawable.routine_white2
            } else {
                R.drawable.voluntary_white2
            }
        }
    }

    /**
     * Every constant except UNKNOWN has a branch, so null comes back only for UNKNOWN or for a
     * constant added to VaccineType without a branch here.
     */
    fun aboutUrl(): String? {
        return when (type) {
            HEPATITIS_B -> BASE_URL + "hepatitis_b.html"
            ROTA_VIRUS_1 -> BASE_URL + "rota1.html"
            ROTA_VIRUS_5 -> BASE_URL + "rota5.html"
            HIB -> BASE_URL + "hib.html"
            PNEUMOCOCCI -> BASE_URL + "pneumococci.html"
            DPT_IPV -> BASE_URL + "dpt_ipv.html"
            DPT -> BASE_URL + "dpt.html"
            IPV -> BASE_URL + "ipv.html"
            DT -> BASE_URL + "dt.html"
            BCG -> BASE_URL + "bcg.html"
            MR -> BASE_URL + "mr.html"
            CHICKEN_POX -> BASE_URL + "chicken_pox.html"
            MUMPS -> BASE_URL + "mumps.html"
            ENCEPHALITIS -> BASE_URL + "encephalitis.html"
            INFLUENZA -> BASE_URL + "influenza.html"
            HEPATITIS_A -> BASE_URL + "hepatitis_a.html"
            HPV -> BASE_URL + "hpv.html"
            MENINGITIS -> BASE_URL + "meningitis.html"
            else -> null
        }
    }

    companion object {
        private const val BASE_URL = "https://www.appmaker.example/app/vaccine/html/"

        /**
         * インフルエンザの接種年度を取得
         * @param year 接種年
         * @param month 接種月
         */
        @JvmStatic
        fun influenzaYear(year: Int, month: Int): Int {
            // Months below 8 count toward the previous year's season: (2020, 3) gives 2019, while
            // (2020, 8) gives 2020.
            return if (month < 8) {
                year - 1 // 1～7月は前年扱い
            } else {
                year
            }
        }

        /**
         * Fewer than two comma-separated parts, e.g. "15", gives UNKNOWN. A number matching no
         * constant also becomes UNKNOWN through VaccineType.valueOf, and parts after the second
         * are ignored.
         */
        private fun parseType(id: String): VaccineType {
            val subs = id.split(",").toTypedArray()
            if (subs.size < 2) {
                return UNKNOWN
            }

            // A non-numeric first part makes toInt() throw NumberFormatException, which propagates
            // out of the String constructor.
            return VaccineType.valueOf(subs[0].toInt())

        }

        /**
         * Uses the same split as parseType: "15,2019" gives 2019, and a string without a comma
         * gives 0.
         */
        private fun parseSubType(id: String): Int {
            val subs = id.split(",").toTypedArray()
            if (subs.size < 2) {
                return 0
            }

            return subs[1].toInt()
        }
    }
}
