/*
 * Builds dose windows and suggested dates for this group from the inherited birthday, with offsets
 * that run up to 90 months. Each date is a clone of birthday or of an earlier date, because
 * Calendar.add changes the object in place. A null birthday gives empty lists, so
 * nextRecommendPeriod returns null. baseRecommendPeriods holds five per-dose windows, which
 * nextRecommendPeriod indexes by count, with a gap from the earlier dose that depends on the dose.
 * recommendTimings chains the first four dates and computes the fifth straight from birthday.
 */
package jp.co.mivavio.vaccine.rule

import java.util.Calendar
import java.util.GregorianCalendar
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.VaccineGroup

/**
 * 不活化ポリオ
 */
class IpvRule(group: VaccineGroup, birthday: Calendar?) : VaccineRule(group, birthday) {

    /**
     * Open-ended window starting 3 months after birth.
     */
    override fun vaccinationPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val start = birthday.clone() as Calendar
            with(start) {
                add(Calendar.MONTH, 3)
            }
            periods.add(Pair(start, null))
        }

        return periods
    }

    /**
     * One window from 3 to 90 months.
     */
    override fun regularInoculationPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val start = birthday.clone() as Calendar
            val end = birthday.clone() as Calendar
            with(start) {
                add(Calendar.MONTH, 3)
            }
            with(end) {
                add(Calendar.MONTH, 90)
            }
            periods.add(Pair(start, end))
        }

        return periods
    }

    /**
     * Three windows: 3–12, 17–24 and 60–84 months.
     */
    override fun recommendPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val recommendStart1 = birthday.clone() as Calendar
            val recommendEnd1 = birthday.clone() as Calendar
            val nextStart1 = birthday.clone() as Calendar
            val nextEnd1 = birthday.clone() as Calendar
            val nextStart2 = birthday.clone() as Calendar
            val nextEnd2 = birthday.clone() as Calendar

            with(recommendStart1) { add(Calendar.MONTH, 3) }
            with(recommendEnd1) { add(Calendar.MONTH, 12) }
            with(nextStart1) { add(Calendar.MONTH, 17) }
            with(nextEnd1) { add(Calendar.MONTH, 24) }
            with(nextStart2) { add(Calendar.MONTH, 60) }
            with(nextEnd2) { add(Calendar.MONTH, 84) }
            periods.add(Pair(recommendStart1, recommendEnd1))
            periods.add(Pair(nextStart1, nextEnd1))
            periods.add(Pair(nextStart2, nextEnd2))
        }

        return periods
    }

    /**
     * Five entries indexed by dose count. The first three all use the same recommendStart
     * instance, at 3 months, and end at 9, 11 and 12 months. The last two copy the 17–24 and 60–84
     * month windows from recommendPeriods.
     */
    override fun baseRecommendPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val recommendStart = birthday.clone() as Calendar
            val recommendEnd1 = birthday.clone() as Calendar
            val nextStart1 = birthday.clone() as Calendar
            val nextEnd1 = birthday.clone() as Calendar
            val nextStart2 = birthday.clone() as Calendar
            val nextEnd2 = birthday.clone() as Calendar

            with(recommendStart) { add(Calendar.MONTH, 3) }
            with(recommendEnd1)  { add(Calendar.MONTH, 9) }
            // 2回目、3回目の期限は前回の期限から延ばす
            val recommendEnd2 = recommendEnd1.clone() as Calendar
            // Chained from recommendEnd1, so a day clamped at the 9-month mark, for example a 31st
            // that became the 30th, stays clamped at 11 and 12 months.
            with(recommendEnd2)  { add(Calendar.MONTH, 2) }
            val recommendEnd3 = recommendEnd2.clone() as Calendar
            with(recommendEnd3)  { add(Calendar.MONTH, 1) }
            with(nextStart1)     { add(Calendar.MONTH, 17) }
            with(nextEnd1)       { add(Calendar.MONTH, 24) }
            with(nextStart2)     { add(Calendar.MONTH, 60) }
            with(nextEnd2)       { add(Calendar.MONTH, 84) }
            periods.add(Pair(recommendStart, recommendEnd1))
            periods.add(Pair(recommendStart, recommendEnd2))
            periods.add(Pair(recommendStart, recommendEnd3))
            periods.add(Pair(nextStart1, nextEnd1))
            periods.add(Pair(nextStart2, nextEnd2))
        }

        return periods
    }

    /**
     * The dates fall at about 3, 4, 5, 17 and 60 months; the first four are chained, and the fifth
     * counts from birthday.
     */
    override fun recommendTimings(event: List<BabyEvent>): MutableList<Calendar> {
        val timings = mutableListOf<Calendar>()
        birthday?.let { birthday ->
            val first = firstTiming(birthday)
            val second = secondTiming(first)
            val third = thirdTiming(second)
            val fourth = fourthTiming(third)
            val fifth = fifthTiming(birthday)
            timings.add(first)
            timings.add(second)
            timings.add(third)
            timings.add(fourth)
            timings.add(fifth)
        }

        return timings
    }

    /**
     * Five base entries allow counts 0–4; 5 or more gives null, and a negative count throws from
     * periods[count].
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
            // Count 3 moves the earlier dose 12 months forward, count 4 moves it 6 months, and
            // counts 0–2 move it 21 days; for example a dose given at 4 months puts the next one
            // no earlier than 4 months plus 21 days.
            if(count == 3) lastDate.add(Calendar.MONTH, 12)
            else if(count == 4) lastDate.add(Calendar.MONTH, 6)
            else lastDate.add(Calendar.DAY_OF_MONTH, 21)
        }
        return nextRecommendPeriod(base, lastDate)
    }

    private fun firstTiming(birthday: Calendar): Calendar { // 3か月後
        return (birthday.clone() as Calendar).apply {
            add(Calendar.MONTH, 3)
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
     * Twelve months after third, which is 17 months after birth if nothing was clamped.
     */
    private fun fourthTiming(third: Calendar): Calendar { // 12か月後
        return (third.clone() as Calendar).apply {
            add(Calendar.MONTH, 12)
        }
    }

    /**
     * Counted from birthday rather than from fourth, so a day clamped earlier in the chain does
     * not carry into this date.
     */
    private fun fifthTiming(birthday: Calendar): Calendar { // 60か月後
        return (birthday.clone() as Calendar).apply {
            add(Calendar.MONTH, 60)
        }
    }
}
