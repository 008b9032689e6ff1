/*
 * Computes BCG-style schedule windows from the birthday, each as a pair of a start and an optional
 * end Calendar, where a null end means no upper bound. Eligibility opens at birth, the regular
 * window ends at 12 months, and the single recommended window runs from 5 to 8 months. With no
 * birthday, every list is empty, so nextRecommendPeriod returns null for any count.
 */
package jp.co.mivavio.vaccine.rule

import java.util.ArrayList
import java.util.Calendar

import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.VaccineGroup

class BcgRule(group: VaccineGroup, birthday: Calendar?) : VaccineRule(group, birthday) {

    override fun vaccinationPeriods(): List<Pair<Calendar, Calendar?>> {
        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        // The birthday is cloned here and below because Calendar.add changes the object in place,
        // and adding to this.birthday would move every later window.
        periods.add(Pair(birth.clone() as Calendar, null))
        return periods
    }

    override fun regularInoculationPeriods(): List<Pair<Calendar, Calendar?>> {
        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        val first     = birth.clone() as Calendar
        val firstLast = birth.clone() as Calendar
        firstLast.add(Calendar.MONTH, 12)
        periods.add(Pair(first, firstLast))
        return periods
    }

    override fun recommendPeriods(): List<Pair<Calendar, Calendar?>> {
        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        val first = birth.clone() as Calendar
        val last  = birth.clone() as Calendar
        // Calendar.add clamps to the last day of a shorter month. For someone born on 31 January,
        // five months gives 30 June and eight months gives 30 September.
        first.add(Calendar.MONTH, 5)
        last.add(Calendar.MONTH, 8)
        periods.add(Pair(first, last))
        return periods
    }

    override fun baseRecommendPeriods(): List<Pair<Calendar, Calendar?>> = recommendPeriods()

    override fun recommendTimings(event: List<BabyEvent>): List<Calendar> {
        val timing: MutableList<Calendar> = mutableListOf()
        val birth = this.birthday ?: return timing
        timing.add(firstTiming(birth))
        return timing
    }

    override fun nextRecommendPeriod(count: Int, baseEvent: BabyEvent?): Pair<Calendar, Calendar?>? {
        val basePeriods = baseRecommendPeriods()
        if (count >= basePeriods.size) return null
        // The base list has one entry, so count 0 gets the 5-to-8-month window and any higher
        // count gets null. A null second argument means no earlier dose date is applied.
        return nextRecommendPeriod(basePeriods[count], null)
    }

    private fun firstTiming(birth: Calendar): Calendar {
        val firstTiming = birth.clone() as Calendar
        firstTiming.add(Calendar.MONTH, 5)
        return firstTiming
    }
}
