/*
 * Holds, for each VaccineGroup, the list of BabyEvents registered for it, and treats list order as
 * dose order, with position 0 as dose 1. It answers which dose an event is, what number the next
 * appended event would get, and how many doses precede the next recommendation.
 * nextRecommendPeriod hands that count and the latest done event to VaccineRule for the group and
 * birthday.
 */
package jp.co.mivavio.vaccine.realm

import java.util.Calendar
import java.util.HashMap

import jp.co.mivavio.vaccine.rule.VaccineRule

/**
 * 予防接種イベントのまとまりクラス
 * 予防接種グループの種類と、登録されているイベントリストの対応をもつ
 */
class VaccineEventData(val data: HashMap<VaccineGroup, List<BabyEvent>>) {

    /**
     * 接種種別とイベントを指定すると、何回目かを計算する
     * 予防接種種別に回数がある場合は、接種イベントに登録されている回数よりも優先する
     *
     * @param vaccination Vaccination 予防接種種別
     * @param event BabyEvent 予防接種イベント
     * @return Int 回数
     */
    fun timesOf(vaccination: Vaccination, event: BabyEvent) =
            if (vaccination.times != 0) vaccination.times else timesOf(vaccination.group, event)

    /**
     * グループ種類とイベントを指定すると、何回目かを計算する
     *
     * @param group VaccineGroup 予防接種グループ種別
     * @param event BabyEvent 予防接種イベント
     * @return Int 回数
     */
    fun timesOf(group: VaccineGroup, event: BabyEvent): Int {

        // A group with no entry in the map counts as 0, not 1.
        data[group] ?: return 0

        // Matching is by eventId, so a different object for the same event still counts. For
        // example, in [A, B, C], B gives 2.
        val index = data[group]!!.indexOfFirst { it.eventId == event.eventId }
        // 見つからない場合はリストの件数を返す
        return if (index < 0) data[group]!!.size else index + 1
    }

    /**
     * オシマイに追加される予定のイベントが何回目になるかを返す
     *
     * @param group VaccineGroup グループ種類
     * @return 回数
     */
    fun nextTimeOf(group: VaccineGroup) = (data[group]?.size ?: 0) + 1

    fun nextRecommendPeriod(group: VaccineGroup, birthday: Calendar): Pair<Calendar, Calendar?>? {

        var fromTimes = 0
        var latestVaccine: BabyEvent? = null
        // lastIndex is -1 when the group is absent or empty, so the loop below runs zero times and
        // fromTimes stays 0 with no latest event.
        val lastIndex = (data[group]?.size ?: 0) - 1

        if (lastIndex >= 0 && data[group]?.get(0)?.vaccine()?.done == false) {
            // レコードが存在しない、、またはレコード順が乱れていると判断できる
        }

        // Scans from the end for the last event whose vaccine() reports done; a null vaccine
        // counts as not done. For example, done flags [true, true, false] give fromTimes 2 and the
        // second event.
        for (index in lastIndex.downTo(0)) {
            val event = data[group]?.get(index)

            if (event?.vaccine()?.done == true) {
                latestVaccine = event
                fromTimes = index + 1
                break
            }
        }

        return VaccineRule.rule(group, birthday).nextRecommendPeriod(fromTimes, latestVaccine)
    }
}
