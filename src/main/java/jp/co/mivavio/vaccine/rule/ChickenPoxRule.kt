/*
 * Builds two-dose windows in months from the birthday. Eligibility opens at 12 with no end, the
 * regular window runs from 12 to 36, and the recommended doses fall in 12–15 and 18–24, with
 * target dates at 12 and 18. baseRecommendPeriods reuses the recommended list, so
 * nextRecommendPeriod picks a dose's window by its count. With no birthday, every list is empty
 * and nextRecommendPeriod returns null.
 */
package jp.co.mivavio.vaccine.rule

import java.util.ArrayList
import java.util.Calendar

import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.VaccineGroup

class ChickenPoxRule(group: VaccineGroup, birthday: Calendar?) : VaccineRule(group, birthday) {

    override fun vaccinationPeriods(): List<Pair<Calendar, Calendar?>> {
        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        val first = birth.clone() as Calendar
        first.add(Calendar.MONTH, 12)
        periods.add(Pair(first, null))
        return periods
    }

    override fun regularInoculationPeriods(): List<Pair<Calendar, Calendar?>> {
        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        val first     = birth.clone() as Calendar
        val firstLast = birth.clone() as Calendar
        first.add(Calendar.MONTH, 12)
        firstLast.add(Calendar.MONTH, 36)
        periods.add(Pair(first, firstLast))
        return periods
    }

    override fun recommendPeriods(): List<Pair<Calendar, Calendar?>> {
        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        val first     = birth.clone() as Calendar
        val firstLast = birth.clone() as Calendar
        val second    = birth.clone() as Calendar
        val secondLast= birth.clone() as Calendar
        // Each bound is added to its own clone of the birthday, so all four are measured from
        // birth and not from one another.
        first.add(Calendar.MONTH, 12)
        firstLast.add(Calendar.MONTH, 15)
        second.add(Calendar.MONTH, 18)
        secondLast.add(Calendar.MONTH, 24)
        periods.add(Pair(first, firstLast))
        periods.add(Pair(second, secondLast))
        return periods
    }

    override fun baseRecommendPeriods(): List<Pair<Calendar, Calendar?>> = recommendPeriods()

    override fun recommendTimings(event: List<BabyEvent>): List<Calendar> {
        val timings = mutableListOf<Calendar>()
        val birth = this.birthday ?: return timings
        val time1 = firstTiming(birth)
        // Both timings are counted from birth and not chained, so a late first dose does not move
        // the second timing in this list.
        val time2 = secondTiming(birth)
        timings.add(time1)
        timings.add(time2)
        return timings
    }

    override fun nextRecommendPeriod(count: Int, baseEvent: BabyEvent?): Pair<Calendar, Calendar?>? {
        val basePeriods = baseRecommendPeriods()
        if (count >= basePeriods.size) return null
        // Each dose has its own base period, and the next dose waits at least three months after
        // the previous one, so a late first dose moves the second period's start.
        val lastDate = baseEvent?.eventDate?.let { date ->
            Calendar.getInstance().apply { time = date; add(Calendar.MONTH, 3) }
        }
        // Example: a first dose recorded at 14 months gives lastDate at 17 months, which is passed
        // with the 18-to-24-month base period for count 1. With no event or no event date, null is
        // passed.
        return nextRecommendPeriod(basePeriods[count], lastDate)
    }

    private fun firstTiming(birth: Calendar): Calendar {
        val firstTiming = birth.clone() as Calendar
        firstTiming.add(Calendar.MONTH, 12)
        return firstTiming
    }

    private fun secondTiming(birth: Calendar): Calendar {
        val secondTiming = birth.clone() as Calendar
        secondTiming.add(Calendar.MONTH, 18)
        return secondTiming
    }

}
