/*
 * Computes rotavirus schedule dates for a three-dose course, built like Rota1Rule but with a
 * longer outer window and a third dose. The overall and regular windows run from day 42 to day
 * 224, and the recommended window runs from day 56 to month 5. Each method clones birthday before
 * add and returns an empty list when birthday is null. nextRecommendPeriod chooses one of three
 * base windows by dose index, works out an earliest date 28 days after the previous dose, and
 * passes both to VaccineRule's overload, which moves the window start or drops the window once it
 * has passed.
 */
package jp.co.mivavio.vaccine.rule

import java.util.Calendar
import java.util.GregorianCalendar
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.VaccineGroup

class Rota5Rule(group: VaccineGroup, birthday: Calendar?) :
    VaccineRule(group, birthday) {

    override fun vaccinationPeriods(): List<Pair<Calendar, Calendar>> {
        val result = mutableListOf<Pair<Calendar, Calendar>>()
        val birthday = birthday ?: return result

        val vaccinationStart = (birthday.clone() as Calendar)
        val vaccinationEnd = (birthday.clone() as Calendar)

        vaccinationStart.add(Calendar.DATE, 42)
        // 224 days rather than Rota1Rule's 168: born 2020-01-15 gives 2020-02-26 to 2020-08-26.
        vaccinationEnd.add(Calendar.DATE, 224)

        result.add(vaccinationStart to vaccinationEnd)

        return result
    }

    override fun regularInoculationPeriods(): List<Pair<Calendar, Calendar>> {
        val result = mutableListOf<Pair<Calendar, Calendar>>()
        val birthday = birthday ?: return result

        val regularStart = (birthday.clone() as Calendar)
        val regularEnd = (birthday.clone() as Calendar)

        regularStart.add(Calendar.DATE, 42)
        // The same bounds as vaccinationPeriods.
        regularEnd.add(Calendar.DATE, 224)

        result.add(regularStart to regularEnd)

        return result
    }

    override fun recommendPeriods(): List<Pair<Calendar, Calendar>> {
        val result = mutableListOf<Pair<Calendar, Calendar>>()
        val birthday = birthday ?: return result

        val firstStartPeriod = (birthday.clone() as Calendar)
        val firstEndPeriod = (birthday.clone() as Calendar)

        firstStartPeriod.add(Calendar.DATE, 56)
        // This 5-month end can differ from the third base end because of day clamping: born
        // 2019-10-31 gives 2020-03-31 here.
        firstEndPeriod.add(Calendar.MONTH, 5)

        result.add(firstStartPeriod to firstEndPeriod)

        return result
    }

    override fun baseRecommendPeriods(): List<Pair<Calendar, Calendar>> {
        val result = mutableListOf<Pair<Calendar, Calendar>>()
        val birthday = birthday ?: return result

        val firstStartPeriod = (birthday.clone() as Calendar)
        val firstEndPeriod = (birthday.clone() as Calendar)

        firstStartPeriod.add(Calendar.DATE, 56)
        firstEndPeriod.add(Calendar.MONTH, 3)

        // 2回目・3回目の終端は前回の終端から1か月ずつ後
        val secondEndPeriod = (firstEndPeriod.clone() as Calendar)
        // Chained ends for someone born 2019-10-31 are 2020-01-31, 2020-02-29 and 2020-03-29,
        // because the clamp to the 29th carries forward.
        secondEndPeriod.add(Calendar.MONTH, 1)

        val thirdEndPeriod = (secondEndPeriod.clone() as Calendar)
        thirdEndPeriod.add(Calendar.MONTH, 1)

        // All three pairs reuse firstStartPeriod, so every dose window opens at day 56.
        result.add(firstStartPeriod to firstEndPeriod)
        result.add(firstStartPeriod to secondEndPeriod)
        result.add(firstStartPeriod to thirdEndPeriod)

        return result
    }

    override fun recommendTimings(event: List<BabyEvent >): List<Calendar> {
        val result = mutableListOf<Calendar>()
        val birthday = birthday ?: return result

        // Born 2020-01-15 gives 2020-03-15, 2020-04-15 and 2020-05-15, each one month after the
        // last.
        val first = firstTiming(birthday)
        val second = secondTiming(first)
        val third = thirdTiming(second)

        result.add(first)
        result.add(second)
        result.add(third)

        return result
    }

    /**
     * 次の予防接種時期 (接種後の間隔が不十分な時の取り扱い暫定反映)
     */
    override fun nextRecommendPeriod(count: Int, baseEvent: BabyEvent?): Pair<Calendar, Calendar?>? {
        val basePeriods = baseRecommendPeriods()
        // There are three base windows: count 0 to 2 is valid, and 3 or more returns null.
        if (count >= basePeriods.count()) { return null }
        val basePeriod = basePeriods.get(count)

        // レコードを取得
        val baseEventDate = baseEvent?.eventDate
        var lastDate: Calendar? = null
        if (baseEventDate != null) {
            lastDate = GregorianCalendar.getInstance()
            lastDate.time = baseEventDate
            // A previous dose on 2020-04-01 gives 2020-04-29; with count 1, window
            // 2020-03-11..2020-05-15 becomes 2020-04-29..2020-05-15 if today is not past
            // 2020-05-15.
            lastDate.add(Calendar.DATE, 28)
        }

        return nextRecommendPeriod(basePeriod, lastDate)
    }

    private fun firstTiming(birthday: Calendar): Calendar =
        (birthday.clone() as Calendar).apply { add(Calendar.MONTH, 2) }

    private fun secondTiming(first: Calendar): Calendar =
        (first.clone() as Calendar).apply { add(Calendar.MONTH, 1) }

    private fun thirdTiming(second: Calendar): Calendar =
        (second.clone() as Calendar).apply { add(Calendar.MONTH, 1) }
}
