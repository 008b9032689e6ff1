/*
 * Computes rotavirus schedule dates for a two-dose course from the inherited birthday. The overall
 * and regular windows are the same and are counted in days, while the recommended windows mix a
 * 56-day start with month-based ends. Each method clones birthday before add so the shared
 * property is never shifted, and it returns an empty list when birthday is null.
 * nextRecommendPeriod selects one of two base windows by dose index, and VaccineRule's overload
 * then moves its start to 28 days after the previous dose or drops it once its end has passed.
 */
package jp.co.mivavio.vaccine.rule

import java.util.Calendar
import java.util.GregorianCalendar
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.VaccineGroup

class Rota1Rule(group: VaccineGroup, birthday: Calendar?) :
    VaccineRule(group, birthday) {

    override fun vaccinationPeriods(): List<Pair<Calendar, Calendar>> {
        val result = mutableListOf<Pair<Calendar, Calendar>>()
        val birthday = birthday ?: return result

        val vaccinationStart = (birthday.clone() as Calendar)
        val vaccinationEnd = (birthday.clone() as Calendar)

        // Day offsets, not months: born 2020-01-15 gives 2020-02-26 to 2020-07-01.
        vaccinationStart.add(Calendar.DATE, 42)
        vaccinationEnd.add(Calendar.DATE, 168)

        result.add(vaccinationStart to vaccinationEnd)

        return result
    }

    override fun regularInoculationPeriods(): List<Pair<Calendar, Calendar>> {
        val result = mutableListOf<Pair<Calendar, Calendar>>()
        val birthday = birthday ?: return result

        val regularStart = (birthday.clone() as Calendar)
        val regularEnd = (birthday.clone() as Calendar)

        // Same bounds as vaccinationPeriods, so for this rule the regular window and the overall
        // window are the same.
        regularStart.add(Calendar.DATE, 42)
        regularEnd.add(Calendar.DATE, 168)

        result.add(regularStart to regularEnd)

        return result
    }

    override fun recommendPeriods(): List<Pair<Calendar, Calendar>> {
        val result = mutableListOf<Pair<Calendar, Calendar>>()
        val birthday = birthday ?: return result

        val firstStartPeriod = (birthday.clone() as Calendar)
        val firstEndPeriod = (birthday.clone() as Calendar)

        // Start in days, end in months: born 2020-01-15 gives 2020-03-11 to 2020-05-15.
        firstStartPeriod.add(Calendar.DATE, 56)
        firstEndPeriod.add(Calendar.MONTH, 4)

        result.add(firstStartPeriod to firstEndPeriod)

        return result
    }

    override fun baseRecommendPeriods(): List<Pair<Calendar, Calendar>> {
        val result = mutableListOf<Pair<Calendar, Calendar>>()
        val birthday = birthday ?: return result

        val firstStartPeriod = (birthday.clone() as Calendar)
        val firstEndPeriod = (birthday.clone() as Calendar)

        firstStartPeriod.add(Calendar.DATE, 56)
        // The first base window ends one month before the recommended window does: born 2020-01-15
        // gives 2020-04-15.
        firstEndPeriod.add(Calendar.MONTH, 3)

        // 2回目の終端は1回目の終端から1か月後
        val secondEndPeriod = (firstEndPeriod.clone() as Calendar)
        secondEndPeriod.add(Calendar.MONTH, 1)

        // Both pairs hold the same firstStartPeriod object, so doses 0 and 1 differ only in their
        // end.
        result.add(firstStartPeriod to firstEndPeriod)
        result.add(firstStartPeriod to secondEndPeriod)

        return result
    }

    override fun recommendTimings(event: List<BabyEvent >): List<Calendar> {
        val result = mutableListOf<Calendar>()
        val birthday = birthday ?: return result

        // These dates are month-based, unlike the day-based base starts: born 2020-01-15 gives
        // 2020-03-15 and 2020-04-15.
        val first = firstTiming(birthday)
        val second = secondTiming(first)

        result.add(first)
        result.add(second)

        return result
    }

    /**
     * 次の予防接種時期 (接種後の間隔が不十分な時の取り扱い暫定反映)
     */
    override fun nextRecommendPeriod(count: Int, baseEvent: BabyEvent?): Pair<Calendar, Calendar?>? {
        val basePeriods = baseRecommendPeriods()
        // There are two base windows, so count 2 or more returns null.
        if (count >= basePeriods.count()) { return null }
        val basePeriod = basePeriods.get(count)

        // レコードを取得
        val baseEventDate = baseEvent?.eventDate
        var lastDate: Calendar? = null
        if (baseEventDate != null) {
            lastDate = GregorianCalendar.getInstance()
            lastDate.time = baseEventDate
            // One interval applies to both doses, 28 days after the previous dose's date; a null
            // event or date leaves lastDate null.
            lastDate.add(Calendar.DATE, 28)
        }

        return nextRecommendPeriod(basePeriod, lastDate)
    }

    private fun firstTiming(birthday: Calendar): Calendar =
        (birthday.clone() as Calendar).apply { add(Calendar.MONTH, 2) }

    private fun secondTiming(first: Calendar): Calendar =
        (first.clone() as Calendar).apply { add(Calendar.MONTH, 1) }
}
