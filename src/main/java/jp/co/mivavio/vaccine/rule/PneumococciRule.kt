/*
 * Computes pneumococcal schedule dates for one child from the birthday held by VaccineRule: an
 * overall window, a regular window, two recommended windows, four per-dose base windows and four
 * suggested dates. Every method clones birthday before calling add, because Calendar.add changes
 * the object in place and birthday is shared by all calls. A null birthday makes each list method
 * return an empty list. nextRecommendPeriod picks the base window for a dose index, turns the
 * previous dose's date into an earliest allowed date, and hands both to VaccineRule's two-argument
 * overload, which moves the window start or drops the window against today.
 */
package jp.co.mivavio.vaccine.rule

import java.util.Calendar
import java.util.GregorianCalendar
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.VaccineGroup

class PneumococciRule(group: VaccineGroup, birthday: Calendar?) :
    VaccineRule(group, birthday) {

    /**
     * Non-null ends still override the base List<Pair<Calendar, Calendar?>> because List and Pair
     * are covariant in Kotlin.
     */
    override fun vaccinationPeriods(): List<Pair<Calendar, Calendar>> {
        val result = mutableListOf<Pair<Calendar, Calendar>>()
        val birthday = birthday ?: return result

        val vaccinationStart = (birthday.clone() as Calendar)
        val vaccinationEnd = (birthday.clone() as Calendar)

        vaccinationStart.add(Calendar.MONTH, 2)
        // 72 months after birth: born 2020-01-15 gives 2020-03-15 to 2026-01-15.
        vaccinationEnd.add(Calendar.MONTH, 72)

        result.add(vaccinationStart to vaccinationEnd)

        return result
    }

    override fun regularInoculationPeriods(): List<Pair<Calendar, Calendar>> {
        val result = mutableListOf<Pair<Calendar, Calendar>>()
        val birthday = birthday ?: return result

        val regularStart = (birthday.clone() as Calendar)
        val regularEnd = (birthday.clone() as Calendar)

        regularStart.add(Calendar.MONTH, 2)
        // Ends 12 months before the overall window: born 2020-01-15 gives 2025-01-15.
        regularEnd.add(Calendar.MONTH, 60)

        result.add(regularStart to regularEnd)

        return result
    }

    override fun recommendPeriods(): List<Pair<Calendar, Calendar>> {
        val result = mutableListOf<Pair<Calendar, Calendar>>()
        val birthday = birthday ?: return result

        val firstStartPeriod = (birthday.clone() as Calendar)
        val firstEndPeriod = (birthday.clone() as Calendar)

        val secondStartPeriod = (birthday.clone() as Calendar)
        val secondEndPeriod = (birthday.clone() as Calendar)

        firstStartPeriod.add(Calendar.MONTH, 2)
        firstEndPeriod.add(Calendar.MONTH, 7)

        // The second window starts at 12 months, leaving a gap after the first closes at 7: born
        // 2020-01-15 gives 2020-03-15..2020-08-15 and 2021-01-15..2021-04-15.
        secondStartPeriod.add(Calendar.MONTH, 12)
        secondEndPeriod.add(Calendar.MONTH, 15)

        result.add(firstStartPeriod to firstEndPeriod)
        result.add(secondStartPeriod to secondEndPeriod)

        return result
    }

    override fun baseRecommendPeriods(): List<Pair<Calendar, Calendar>> {
        val result = mutableListOf<Pair<Calendar, Calendar>>()
        val birthday = birthday ?: return result

        val firstStartPeriod = (birthday.clone() as Calendar)
        firstStartPeriod.add(Calendar.MONTH, 2)

        val firstEndPeriod = (birthday.clone() as Calendar)
        firstEndPeriod.add(Calendar.MONTH, 5)

        // 2回目・3回目の終端は前回の終端から1か月ずつ後
        val secondEndPeriod = (firstEndPeriod.clone() as Calendar)
        // Adding one month to firstEndPeriod can differ from adding 6 to birthday when the day is
        // clamped: born 2019-09-30, the first end is 2020-02-29 and the second is 2020-03-29, not
        // 2020-03-30.
        secondEndPeriod.add(Calendar.MONTH, 1)

        val thirdEndPeriod = (secondEndPeriod.clone() as Calendar)
        thirdEndPeriod.add(Calendar.MONTH, 1)

        val fourthStartPeriod = (birthday.clone() as Calendar)
        fourthStartPeriod.add(Calendar.MONTH, 12)

        val fourthEndPeriod = (birthday.clone() as Calendar)
        fourthEndPeriod.add(Calendar.MONTH, 15)

        // Indexes 0 to 2 share one firstStartPeriod object, so those dose windows open together
        // and only their ends move; index 3 is the separate 12-to-15-month window.
        result.add(firstStartPeriod to firstEndPeriod)
        result.add(firstStartPeriod to secondEndPeriod)
        result.add(firstStartPeriod to thirdEndPeriod)
        result.add(fourthStartPeriod to fourthEndPeriod)

        return result

    }

    override fun recommendTimings(event: List<BabyEvent >): List<Calendar> {
        val result = mutableListOf<Calendar>()
        val birthday = birthday ?: return result

        // The second and third dates chain one month each from the first, while the fourth is
        // built from birthday: born 2020-01-15 gives 03-15, 04-15, 05-15 and 2021-01-15.
        val first = firstTiming(birthday)
        val second = secondTiming(first)
        val third = thirdTiming(second)
        val fourth = fourthTiming(birthday)

        result.add(first)
        result.add(second)
        result.add(third)
        result.add(fourth)

        return result
    }

    /**
     * 次の予防接種時期 (接種後の間隔が不十分な時の取り扱い暫定反映)
     */
    override fun nextRecommendPeriod(count: Int, baseEvent: BabyEvent?): Pair<Calendar, Calendar?>? {
        val basePeriods = baseRecommendPeriods()
        // count is a zero-based dose index into the four base windows, so 4 or more returns null.
        if (count >= basePeriods.count()) { return null }
        val basePeriod = basePeriods.get(count)

        // レコードを取得
        val baseEventDate = baseEvent?.eventDate
        var lastDate: Calendar? = null
        // With no event or no eventDate, lastDate stays null and the base window is only checked
        // against today.
        if (baseEventDate != null) {
            lastDate = GregorianCalendar.getInstance()
            lastDate.time = baseEventDate
            // Index 3 needs 60 days after the previous dose, the others 28: a dose on 2020-04-01
            // with count 1 gives 2020-04-29, so window 2020-03-15..2020-07-15 becomes
            // 2020-04-29..2020-07-15.
            if (count == 3) {
                lastDate.add(Calendar.DATE, 60)
            } else {
                lastDate.add(Calendar.DATE, 28)
            }
        }

        return nextRecommendPeriod(basePeriod, lastDate)
    }

    /**
     * Each timing helper clones its input, so first, second and third stay separate objects even
     * though each is built from the one before.
     */
    private fun firstTiming(birthday: Calendar): Calendar =
        (birthday.clone() as Calendar).apply { add(Calendar.MONTH, 2) }

    private fun secondTiming(first: Calendar): Calendar =
        (first.clone() as Calendar).apply { add(Calendar.MONTH, 1) }

    private fun thirdTiming(second: Calendar): Calendar =
        (second.clone() as Calendar).apply { add(Calendar.MONTH, 1) }


    private fun fourthTiming(birthday: Calendar): Calendar =
        (birthday.clone() as Calendar).apply { add(Calendar.MONTH, 12) }
}
