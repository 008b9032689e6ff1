/*
 * Builds two-dose windows and dates for this group. The first dose is counted from birthday, and
 * the second from the Calendar that DateUtil.nextFYStart returns for birthday, plus 60 months.
 * With a null birthday the lists are empty and nextRecommendPeriod returns null.
 * baseRecommendPeriods returns recommendPeriods unchanged, so nextRecommendPeriod indexes those
 * two windows by count and never looks at the earlier dose date.
 */
package jp.co.mivavio.vaccine.rule

import java.util.Calendar
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.util.DateUtil

/**
 * 麻しんおよび風しん
 */
class MrRule(group: VaccineGroup, birthday: Calendar?)  : VaccineRule(group, birthday) {

    /**
     * Open-ended window starting 6 months after birth.
     */
    override fun vaccinationPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val start = birthday.clone() as Calendar
            with(start) {
                add(Calendar.MONTH, 6)
            }
            periods.add(Pair(start, null))
        }

        return periods
    }

    /**
     * First window: 12–24 months after birth. Second window: from the nextFYStart-based anchor
     * plus 60 months, for 12 months.
     */
    override fun regularInoculationPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val start1 = birthday.clone() as Calendar
            val end1 = birthday.clone() as Calendar
            val start2 = DateUtil.nextFYStart(birthday)
            // start2 is moved in place, and end2 is cloned only after this add, so end2 ends up 12
            // months after the moved start2.
            start2.add(Calendar.MONTH, 60)
            val end2 = start2.clone() as Calendar
            with(start1) {
                add(Calendar.MONTH, 12)
            }
            with(end1) {
                add(Calendar.MONTH, 24)
            }
            with(end2) {
                add(Calendar.MONTH, 12)
            }

            periods.add(Pair(start1, end1))
            periods.add(Pair(start2, end2))
        }

        return periods
    }

    /**
     * Same second window as regularInoculationPeriods, but the first window narrows to 12–13
     * months.
     */
    override fun recommendPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val start1 = birthday.clone() as Calendar
            val end1 = birthday.clone() as Calendar
            val start2 = DateUtil.nextFYStart(birthday)
            start2.add(Calendar.MONTH, 60)
            val end2 = start2.clone() as Calendar
            with(start1) {
                add(Calendar.MONTH, 12)
            }
            with(end1) {
                add(Calendar.MONTH, 13)
            }
            with(end2) {
                add(Calendar.MONTH, 12)
            }

            periods.add(Pair(start1, end1))
            periods.add(Pair(start2, end2))
        }

        return periods
    }

    override fun baseRecommendPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        return recommendPeriods()
    }

    override fun recommendTimings(event: List<BabyEvent>): MutableList<Calendar> {
        val timings = mutableListOf<Calendar>()
        birthday?.let { birthday ->
            val first = firstTiming(birthday)
            val second = secondTiming(birthday)
            timings.add(first)
            timings.add(second)
        }

        return timings
    }

    /**
     * Counts 0 and 1 are valid, and 2 or more gives null. baseEvent is not read and null is passed
     * on, so the second window does not move with the date of the first dose.
     */
    override fun nextRecommendPeriod(count: Int, baseEvent: BabyEvent?): Pair<Calendar, Calendar?>? {
        val periods = baseRecommendPeriods()
        if(count >= periods.size) return null
        val base = periods[count]
        return nextRecommendPeriod(base, null)
    }

    private fun firstTiming(birthday: Calendar): Calendar { // 1歳の始まり
        val cal = birthday.clone() as Calendar
        cal.add(Calendar.MONTH, 12)
        return cal
    }

    /**
     * Matches the start of the second window in recommendPeriods.
     */
    private fun secondTiming(birthday: Calendar): Calendar { // 5歳の始まり
        val cal = DateUtil.nextFYStart(birthday)
        cal.add(Calendar.MONTH, 60)
        return cal
    }
}
