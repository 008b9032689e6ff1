/*
 * Builds the dose windows and suggested dose dates for this group as month and day offsets from
 * the inherited birthday. Each method clones birthday before calling add, because Calendar.add
 * changes the object in place. When birthday is null, the list methods return an empty list, so
 * nextRecommendPeriod returns null for any non-negative count. baseRecommendPeriods gives one
 * window per dose, and nextRecommendPeriod picks one by count and sends it with a date taken from
 * the earlier dose to the inherited two-argument overload. recommendTimings chains three helpers,
 * so each later date is worked out from the earlier ones.
 */
package jp.co.mivavio.vaccine.rule

import java.util.Calendar
import java.util.GregorianCalendar
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.VaccineGroup

/**
 * B型肝炎
 */
class HepatitisBRule(group: VaccineGroup, birthday: Calendar?) : VaccineRule(group, birthday) {

    /**
     * Open-ended window that starts at the birthday Calendar itself, which is not cloned here, and
     * has a null end.
     */
    override fun vaccinationPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            periods.add(Pair(birthday, null))
        }
        return periods
    }

    /**
     * One window from birth to the 12-month mark; the end is a separate clone, so adding to it
     * leaves start unchanged.
     */
    override fun regularInoculationPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val start = birthday.clone() as Calendar
            val end = birthday.clone() as Calendar
            end.add(Calendar.MONTH, 12)
            periods.add(Pair(start, end))
        }
        return periods
    }

    /**
     * Two windows, 2–4 months and 7–9 months; baseRecommendPeriods splits the first of these into
     * two per-dose entries.
     */
    override fun recommendPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val recommendStart = birthday.clone() as Calendar
            val recommendEnd = birthday.clone() as Calendar
            val nextStart = birthday.clone() as Calendar
            val nextEnd = birthday.clone() as Calendar
            with(recommendStart) { add(Calendar.MONTH, 2) }
            with(recommendEnd)   { add(Calendar.MONTH, 4) }
            with(nextStart)      { add(Calendar.MONTH, 7) }
            with(nextEnd)        { add(Calendar.MONTH, 9) }
            periods.add(Pair(recommendStart, recommendEnd))
            periods.add(Pair(nextStart, nextEnd))
        }

        return periods
    }

    /**
     * Three entries, one per dose, indexed by nextRecommendPeriod's count: 2 months to 28 days
     * before 4 months, then 2–4 months, then 7–9 months.
     */
    override fun baseRecommendPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val recommendStart1 = birthday.clone() as Calendar
            val recommendEnd1 = birthday.clone() as Calendar
            val recommendStart2 = birthday.clone() as Calendar
            val recommendEnd2 = birthday.clone() as Calendar
            val nextStart = birthday.clone() as Calendar
            val nextEnd = birthday.clone() as Calendar
            with(recommendStart1)   { add(Calendar.MONTH, 2) }
            // The 28 days are taken off after the month add, so they count back from the clamped
            // 4-month date; if that date is the 15th and the month before has 30 days, the window
            // ends on the 17th of that month.
            with(recommendEnd1)     { add(Calendar.MONTH, 4); add(Calendar.DATE, -28) }
            with(recommendStart2)   { add(Calendar.MONTH, 2) }
            with(recommendEnd2)     { add(Calendar.MONTH, 4) }
            with(nextStart)         { add(Calendar.MONTH, 7) }
            with(nextEnd)           { add(Calendar.MONTH, 9) }
            periods.add(Pair(recommendStart1, recommendEnd1))
            periods.add(Pair(recommendStart2, recommendEnd2))
            periods.add(Pair(nextStart, nextEnd))
        }

        return periods
    }

    override fun recommendTimings(event: List<BabyEvent>): MutableList<Calendar> {
        val timings = mutableListOf<Calendar>()
        birthday?.let { birthday ->
            val first = firstTiming(birthday)
            val second = secondTiming(birthday, first)
            val third = thirdTiming(birthday, first, second)

            timings.add(first)
            timings.add(second)
            timings.add(third)
        }

        return timings
    }

    /**
     * count is the zero-based dose index; count 3 or more gives null, and a negative count is not
     * checked, so periods[count] throws.
     */
    override fun nextRecommendPeriod(count: Int, baseEvent: BabyEvent?): Pair<Calendar, Calendar?>? {
        val periods = baseRecommendPeriods()
        if(count >= periods.size) return null
        val base = periods[count]
        val eventDate = baseEvent?.eventDate
        var lastDate: Calendar? = null
        if(eventDate != null) { // 最後の接種日が指定されていれば、みなし誕生日とする。
            lastDate = GregorianCalendar.getInstance()
            lastDate.time = eventDate
            // Only count 1 uses the 28-day gap; counts 0 and 2 move the given dose date 112 days
            // (16 weeks) forward.
            if(count == 1) lastDate.add(Calendar.DAY_OF_MONTH, 28)
            else lastDate.add(Calendar.DAY_OF_MONTH, 112)
        }
        return nextRecommendPeriod(base, lastDate)
    }

    private fun firstTiming(birthday: Calendar): Calendar { // 2か月後
        return (birthday.clone() as Calendar).apply {
            add(Calendar.MONTH, 2)
        }
    }

    /**
     * The 3-month mark and first + 28 days are equal when the month in between has 28 days;
     * otherwise the month mark is later.
     */
    private fun secondTiming(birthday: Calendar, first: Calendar): Calendar { // 3か月後か1期後4週間後のいずれか遅い方
        val c1 = (birthday.clone() as Calendar).apply {
            add(Calendar.MONTH, 3)
        }
        val c2 = (first.clone() as Calendar).apply {
            add(Calendar.DATE, 28)
        }
        // Calendar is Comparable, so maxOf picks the later instant; on a tie it returns c1.
        return maxOf(c1, c2)
    }

    /**
     * first + 140 days is about 201 days after birth and second + 28 days about 4 months, so these
     * candidates only win if month clamping pulls the 7-month mark (about 212 days) earlier.
     */
    private fun thirdTiming(birthday: Calendar, first: Calendar, second: Calendar): Calendar { // 7か月後と1期後20週間後、2期後4週間後のいずれか遅い方
        val c1 = (birthday.clone() as Calendar).apply {
            add(Calendar.MONTH, 7)
        }
        val c2 = (first.clone() as Calendar).apply {
            add(Calendar.DATE, 140)
        }
        val c3 = (second.clone() as Calendar).apply {
            add(Calendar.DATE, 28)
        }
        return maxOf(c1, c2, c3)
    }
}
