/*
 * Computes windows in months from birth for a three-dose series. Eligibility opens at 6 with no
 * end, the regular window runs from 6 to 90, and the recommended window runs from 36 to 60. The
 * base list gives each dose the same start but a different end, and nextRecommendPeriod picks one
 * by dose count and adds a minimum gap after the previous dose. Target dates chain at 36, 37 and
 * 49 months, and with no birthday every list is empty.
 */
package jp.co.mivavio.vaccine.rule

import java.util.ArrayList
import java.util.Calendar

import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.VaccineGroup

class EncephalitisRule(group: VaccineGroup, birthday: Calendar?) : VaccineRule(group, birthday) {

    override fun vaccinationPeriods(): List<Pair<Calendar, Calendar?>> {

        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        val first = birth.clone() as Calendar
        first.add(Calendar.MONTH, 6)
        periods.add(Pair(first, null))
        return periods

    }

    override fun regularInoculationPeriods(): List<Pair<Calendar, Calendar?>> {

        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        val first = birth.clone() as Calendar
        val last = birth.clone() as Calendar
        first.add(Calendar.MONTH, 6)
        last.add(Calendar.MONTH, 90)
        periods.add(Pair(first, last))
        return periods

    }

    override fun recommendPeriods(): List<Pair<Calendar, Calendar?>> {

        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        val startDate = birth.clone() as Calendar
        val lastDate  = birth.clone() as Calendar
        startDate.add(Calendar.MONTH, 36)
        lastDate.add(Calendar.MONTH, 60)
        periods.add(Pair(startDate, lastDate))
        return periods

    }

    override fun baseRecommendPeriods(): List<Pair<Calendar, Calendar?>> {

        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        val startDate = birth.clone() as Calendar
        val lastDate  = birth.clone() as Calendar
        startDate.add(Calendar.MONTH, 36)
        lastDate.add(Calendar.MONTH, 60)
        // The ends are derived backwards from 60 months: ordinaryEndDate is 48 and endDate is 47,
        // so they must be computed in this order.
        val ordinaryEndDate = lastDate.clone() as Calendar
        ordinaryEndDate.add(Calendar.MONTH, -12)
        val endDate         = ordinaryEndDate.clone() as Calendar
        endDate.add(Calendar.MONTH, -1)
        // Entries by count: 0 covers 36–47 months, 1 covers 36–48 and 2 covers 36–60. With three
        // entries, count 3 or more returns null.
        periods.add(Pair(startDate, endDate))
        periods.add(Pair(startDate, ordinaryEndDate))
        periods.add(Pair(startDate, lastDate))
        return periods

    }

    override fun recommendTimings(event: List<BabyEvent>): List<Calendar> {

        val timings  = mutableListOf<Calendar>()
        val birth    = this.birthday ?: return timings
        val time1    = firstTiming(birth)
        // Each timing is cloned from the previous one, giving 36, 37 and 49 months, and a day
        // clamped by a short month carries into the later timings.
        val time2    = secondTiming(time1)
        val time3    = thirdTiming(time2)
        timings.add(time1)
        timings.add(time2)
        timings.add(time3)
        return timings

    }

    override fun nextRecommendPeriod(count: Int, baseEvent: BabyEvent?): Pair<Calendar, Calendar?>? {

        val basePeriods = baseRecommendPeriods()
        if (count >= basePeriods.size) return null
        var lastDate: Calendar? = null
        val newPeriod = basePeriods[count]
        baseEvent?.eventDate?.also {
            lastDate = Calendar.getInstance()
            lastDate!!.time = it
            // Counts 0 and 2 take the twelve-month gap. Example: a second dose at 37 months gives
            // a third-dose minimum at 49 months, while a first dose on the 1st gives a second-dose
            // minimum on the 8th.
            if (count == 1 /* 2回目 */) {
                lastDate!!.add(Calendar.DATE, 7) // 7日以上あける
            } else {
                lastDate!!.add(Calendar.MONTH, 12)
            }
        }
        // lastDate stays null when there is no previous event date, so only the base window is
        // passed.
        return nextRecommendPeriod(newPeriod, lastDate)

    }

    private fun firstTiming(birth: Calendar): Calendar {

        val firstTiming = birth.clone() as Calendar
        firstTiming.add(Calendar.MONTH, 36)
        return firstTiming

    }

    private fun secondTiming(firstTiming: Calendar): Calendar {

        val secondTiming = firstTiming.clone() as Calendar
        secondTiming.add(Calendar.MONTH, 1)
        return secondTiming

    }

    private fun thirdTiming(secondTiming: Calendar): Calendar {

        val thirdTiming = secondTiming.clone() as Calendar
        thirdTiming.add(Calendar.MONTH, 12)
        return thirdTiming

    }

}
