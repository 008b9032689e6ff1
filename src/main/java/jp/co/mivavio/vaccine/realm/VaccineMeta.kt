/*
 * Holds a done flag and a list of Vaccination entries, and converts them to and from a JSON object
 * with the keys "done" and "vaccinations". parse reads back the shape that toJson writes, and
 * defaultMeta supplies a done value with an empty list.
 */
package jp.co.mivavio.vaccine.realm

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** ワクチン設定状態に関する情報 */
class VaccineMeta {
    /** データ入力が完了しているか */
    var done: Boolean = false

    var vaccinations: List<Vaccination> = ArrayList()

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val result = JSONObject()
        result.put("done", done)

        val list = JSONArray()
        for(vaccination in vaccinations){
            list.put(vaccination.toJson())
        }
        result.put("vaccinations", list)

        return result
    }

    fun toVaccineString(): String{
        // Produces one line per entry in list order, each taken from the entry group's full
        // vaccineName.
        return vaccinations.map { v -> v.group.vaccineName() }
            .joinToString("\n")
    }

    companion object {
        /** デフォルトのワクチン設定状態 */
        @JvmStatic
        fun defaultMeta(): VaccineMeta {
            val result = VaccineMeta()
            result.done = true
            return result
        }

        @JvmStatic
        fun parse(jsonObject: JSONObject): VaccineMeta? {
            // Both keys are required. A missing key or a non-object array element throws
            // JSONException, and the whole result becomes null. Entries for which
            // Vaccination.parse returns null are dropped without failing the rest.
            try {
                val done = jsonObject.getBoolean("done")
                val vaccinations = jsonObject.getJSONArray("vaccinations")
                val list: MutableList<Vaccination> = ArrayList()
                for (i in 0 until vaccinations.length()) {
                    val item = vaccinations.getJSONObject(i)
                    val v = Vaccination.parse(item)
                    if(v != null){
                        list.add(v)
                    }
                }

                val result = VaccineMeta()
                result.done = done
                result.vaccinations = list
                return result
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        }
    }
}
