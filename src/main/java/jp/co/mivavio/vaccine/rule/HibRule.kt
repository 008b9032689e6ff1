/*
 * Builds the dose windows and suggested dates for this group from the inherited birthday, cloning
 * before each Calendar.add so that birthday itself is never moved. With a null birthday, the list
 * methods return empty lists and nextRecommendPeriod returns null. baseRecommendPeriods holds four
 * per-dose windows, which nextRecommendPeriod picks by count, shifting from the earlier dose date
 * before calling the inherited overload. recommendTimings chains four helpers, each adding months
 * to the date before it.
 */
package jp.co.mivavio.vaccine.rule

import java.util.Calendar
import java.util.GregorianCalendar
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.VaccineGroup

/**
 * Hib
 */
class HibRule(group: VaccineGroup, birthday: Calendar?) : VaccineRule(group, birthday) {

    /**
     * Open window from 2 months to 60 months; regularInoculationPeriods builds the same range as
     * new objects.
     */
    override fun vaccinationPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val start = birthday.clone() as Calendar
            val end = birthday.clone() as Calendar
            start.add(Calendar.MONTH, 2)
            end.add(Calendar.MONTH, 60)
            periods.add(Pair(start, end))
        }
        return periods
    }

    override fun regularInoculationPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val start = birthday.clone() as Calendar
            val end = birthday.clone() as Calendar
            start.add(Calendar.MONTH, 2)
            end.add(Calendar.MONTH, 60)
            periods.add(Pair(start, end))
        }
        return periods
    }

    /**
     * Two windows: 2–7 months and 12–18 months.
     */
    override fun recommendPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val recommendStart = birthday.clone() as Calendar
            val recommendEnd = birthday.clone() as Calendar
            val nextStart = birthday.clone() as Calendar
            val nextEnd = birthday.clone() as Calendar
            recommendStart.add(Calendar.MONTH, 2)
            recommendEnd.add(Calendar.MONTH, 7)
            nextStart.add(Calendar.MONTH, 12)
            nextEnd.add(Calendar.MONTH, 18)
            periods.add(Pair(recommendStart, recommendEnd))
            periods.add(Pair(nextStart, nextEnd))
        }
        return periods
    }

    /**
     * Four per-dose entries that all hold the same recommendStart instance, so changing one pair's
     * start changes all four. The ends fall at 5, 6, 7 and 18 months.
     */
    override fun baseRecommendPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val recommendStart = birthday.clone() as Calendar
            recommendStart.add(Calendar.MONTH, 2)
            val recommendEnd1 = birthday.clone() as Calendar
            recommendEnd1.add(Calendar.MONTH, 5)
            // 2回目、3回目の期限は前回の期限から1か月ずつ延ばす
            val recommendEnd2 = recommendEnd1.clone() as Calendar
            // Because these ends are chained, clamping carries forward: for a birthday on the 31st
            // whose 5-month mark falls in a 30-day month, recommendEnd1 is the 30th and
            // recommendEnd2 stays on the 30th even when birthday + 6 months would give the 31st.
            recommendEnd2.add(Calendar.MONTH, 1)
            val recommendEnd3 = recommendEnd2.clone() as Calendar
            recommendEnd3.add(Calendar.MONTH, 1)
            val nextEnd = birthday.clone() as Calendar
            nextEnd.add(Calendar.MONTH, 18)
            periods.add(Pair(recommendStart, recommendEnd1))
            periods.add(Pair(recommendStart, recommendEnd2))
            periods.add(Pair(recommendStart, recommendEnd3))
            // The fourth dose also starts at 2 months, so its window runs from 2 to 18 months
            // after birth.
            periods.add(Pair(recommendStart, nextEnd))
        }
        return periods
    }

    /**
     * The chain gives about 2, 3, 4 and 12 months after birth; any day clamped in an earlier step
     * stays in every later date.
     */
    override fun recommendTimings(event: List<BabyEvent>): MutableList<Calendar> {
        val timings = mutableListOf<Calendar>()
        birthday?.let { birthday ->
            val first = firstTiming(birthday)
            val second = secondTiming(first)
            val third = thirdTiming(second)
            val fourth = fourthTiming(third)
            timings.add(first)
            timings.add(second)
            timings.add(third)
            timings.add(fourth)
        }

        return timings
    }

    /**
     * count runs from 0 to 3 against the four base entries; 4 or more gives null, and a negative
     * count throws from periods[count].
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
            // Counts 0–2 move the earlier dose date 28 days forward; count 3, the fourth dose,
            // moves it 7 months.
            if(count != 3) lastDate.add(Calendar.DAY_OF_MONTH, 28)
            else lastDate.add(Calendar.MONTH, 7)
        }
        return nextRecommendPeriod(base, lastDate)
    }

    private fun firstTiming(birthday: Calendar): Calendar { // 2か月後
        return (birthday.clone() as Calendar).apply {
            add(Calendar.MONTH, 2)
        }
    }

    private fun secondTiming(first: Calendar): Calendar { // 1か月後
        return (first.clone() as Calendar).apply {
            add(Calendar.MONTH, 1)
        }
    }

    private fun thirdTiming(second: Calendar): Calendar { // 1か月後
        return (second.clone() as Calendar).apply {
            add(Calendar.MONTH, 1)
        }
    }

    /**
     * Eight months after third, which is 12 months after birth when no clamping took place.
     */
    private fun fourthTiming(third: Calendar): Calendar { // 8か月後
        return (third.clone() as Calendar).apply {
            add(Calendar.MONTH, 8)
        }
    }
}
