/*
 * Pairs a VaccineType and sub type with the VaccineGroup they form, plus a dose number, and
 * converts to and from JSON with the keys type, sub_type and times. A times of 0 means no number
 * is set, and VaccineEventData then derives the number from the event list.
 */
package jp.co.mivavio.vaccine.realm

import org.json.JSONException
import org.json.JSONObject

/**
 * 予防接種の種類と接種回数を表現するクラス
 * e.g.) ヒブ１
 */
class Vaccination {
    val type: VaccineType
    val subType: Int
    val group: VaccineGroup

    var times: Int = 0

    companion object {

        /**
         * JSONからVaccinationを生成する。
         *
         * @param jsonObject VaccinationのJSONオブジェクト
         * @return Vaccination
         */
        @JvmStatic
        fun parse(jsonObject: JSONObject): Vaccination? {
            // A missing or non-integer field raises JSONException, which is swallowed so the
            // caller gets null.
            try {
                val type = VaccineType.valueOf(jsonObject.getInt("type"))
                val subType = jsonObject.getInt("sub_type")
                val times = jsonObject.getInt("times")

                return Vaccination(type, subType).apply {
                    this.times = times
                }
            } catch (e: JSONException) {
            }
            return null
        }
    }

    constructor(type: VaccineType, subType: Int) {
        this.type = type
        this.subType = subType
        // This constructor builds a new group from the pair, while the other reuses the group
        // object it is given.
        this.group = VaccineGroup(type, subType)
    }

    constructor(group: VaccineGroup) {
        this.type = group.type
        this.subType = group.subType
        this.group = group
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            // Writes type.value, the integer that parse passes to VaccineType.valueOf.
            put("type", type.value)
            put("sub_type", subType)
            put("times", times)
        }
    }
}
