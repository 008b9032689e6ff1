/*
 * Builds two-dose windows and dates for this group, each counted straight from the inherited
 * birthday, which is cloned before every add. A null birthday gives empty lists, so
 * nextRecommendPeriod returns null. baseRecommendPeriods is the same as recommendPeriods, and
 * nextRecommendPeriod indexes it by count without looking at the earlier dose date.
 */
package jp.co.mivavio.vaccine.rule

import java.util.Calendar
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.VaccineGroup

/**
 * おたふく風邪
 */
class MumpsRule(group: VaccineGroup, birthday: Calendar?)  : VaccineRule(group, birthday) {

    /**
     * Open-ended window from 12 months after birth.
     */
    override fun vaccinationPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val start1 = birthday.clone() as Calendar
            with(start1) {
                add(Calendar.MONTH, 12)
            }
            periods.add(Pair(start1, null))
        }

        return periods
    }

    /**
     * Windows of 12–15 months and 60–72 months; both starts count from birthday.
     */
    override fun recommendPeriods(): MutableList<Pair<Calendar, Calendar?>> {
        val periods = mutableListOf<Pair<Calendar, Calendar?>>()
        birthday?.let { birthday ->
            val start1 = birthday.clone() as Calendar
            val end1 = birthday.clone() as Calendar
            with(start1) {
                add(Calendar.MONTH, 12)
            }
            with(end1) {
                add(Calendar.MONTH, 15)
            }
            val start2 = birthday.clone() as Calendar
            with(start2) {
                add(Calendar.MONTH, 60)
            }
            // 2期の終わりは2期の始まりから12か月後
            val end2 = start2.clone() as Calendar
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

    /**
     * The two dates equal the starts of the two recommendPeriods windows, 12 and 60 months.
     */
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
     * Counts 0 and 1 are valid and 2 or more gives null; baseEvent is not read, so no shift from
     * the first dose is applied.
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

    private fun secondTiming(birthday: Calendar): Calendar { // 5歳の始まり
        val cal = birthday.clone() as Calendar
        cal.add(Calendar.MONTH, 60)
        return cal
    }
}
