/*
 * Computes five-dose windows in months from birth. Eligibility opens at 3 with no end and the
 * regular window runs from 3 to 90. The recommended windows are 3–12 for the first series, 17–24
 * for the fourth dose and 60–84 for the fifth. The base list holds one window per dose, and
 * nextRecommendPeriod picks a window by dose count and adds a dose-specific minimum gap after the
 * previous dose's date. Without a birthday, every list is empty and nextRecommendPeriod returns
 * null.
 */
package jp.co.mivavio.vaccine.rule

import java.util.ArrayList
import java.util.Calendar

import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.VaccineGroup

class DptRule(group: VaccineGroup, birthday: Calendar?) : VaccineRule(group, birthday) {

    override fun vaccinationPeriods(): List<Pair<Calendar, Calendar?>> {

        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        val first = birth.clone() as Calendar
        first.add(Calendar.MONTH, 3)
        periods.add(Pair(first, null))
        return periods

    }

    override fun regularInoculationPeriods(): List<Pair<Calendar, Calendar?>> {

        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        val first = birth.clone() as Calendar
        val last  = birth.clone() as Calendar
        first.add(Calendar.MONTH, 3)
        last.add(Calendar.MONTH, 90)
        periods.add(Pair(first, last))
        return periods

    }

    override fun recommendPeriods(): List<Pair<Calendar, Calendar?>> {

        // Unlike the base list, this list groups the first three doses into one window, so it has
        // three entries for five doses.
        val periods     = ArrayList<Pair<Calendar, Calendar?>>()
        val birth       = this.birthday ?: return periods
        val firstStart  = birth.clone() as Calendar
        val firstLast   = birth.clone() as Calendar
        val fourthStart = birth.clone() as Calendar
        val fourthLast  = birth.clone() as Calendar
        val fifthStart  = birth.clone() as Calendar
        val fifthLast   = birth.clone() as Calendar
        firstStart.add(Calendar.MONTH, 3)
        firstLast.add(Calendar.MONTH, 12)
        fourthStart.add(Calendar.MONTH, 17)
        fourthLast.add(Calendar.MONTH, 24)
        fifthStart.add(Calendar.MONTH, 60)
        fifthLast.add(Calendar.MONTH, 84)
        periods.add(Pair(firstStart, firstLast))
        periods.add(Pair(fourthStart, fourthLast))
        periods.add(Pair(fifthStart, fifthLast))
        return periods

    }

    override fun baseRecommendPeriods(): List<Pair<Calendar, Calendar?>> {

        // Entries by count: 0 covers 3–9 months, 1 covers 3–11, 2 covers 3–12, 3 covers 17–24 and
        // 4 covers 60–84. With five entries, count 5 or more returns null.
        val periods     = ArrayList<Pair<Calendar, Calendar?>>()
        val birth       = this.birthday ?: return periods
        val firstStart  = birth.clone() as Calendar
        firstStart.add(Calendar.MONTH, 3)
        val firstLast   = birth.clone() as Calendar
        firstLast.add(Calendar.MONTH, 9)
        val secondLast  = firstLast.clone() as Calendar
        secondLast.add(Calendar.MONTH, 2)
        val thirdLast   = secondLast.clone() as Calendar
        thirdLast.add(Calendar.MONTH, 1)
        val fourthStart = birth.clone() as Calendar
        fourthStart.add(Calendar.MONTH, 17)
        val fourthLast  = birth.clone() as Calendar
        fourthLast.add(Calendar.MONTH, 24)
        val fifthStart  = birth.clone() as Calendar
        fifthStart.add(Calendar.MONTH, 60)
        val fifthLast   = birth.clone() as Calendar
        fifthLast.add(Calendar.MONTH, 84)
        periods.add(Pair(firstStart, firstLast))
        // These pairs hold the same firstStart object as the first pair, so changing one start
        // changes the first three windows.
        periods.add(Pair(firstStart, secondLast))
        periods.add(Pair(firstStart, thirdLast))
        periods.add(Pair(fourthStart, fourthLast))
        periods.add(Pair(fifthStart, fifthLast))
        return periods

    }

    override fun recommendTimings(event: List<BabyEvent>): List<Calendar> {

        val timings = mutableListOf<Calendar>()
        val birth   = this.birthday ?: return timings
        val time1   = firstTiming(birth)
        val time2   = secondTiming(time1)
        // The timings chain by cloning, so a clamped day carries forward. For someone born on 31
        // January, this gives 30 April, 30 May, 30 June and then 30 June a year later.
        val time3   = thirdTiming(time2)
        val time4   = fourthTiming(time3)
        // The fifth timing is counted from birth, not from the fourth, so it is always 60 months
        // after birth whatever the earlier clamping did.
        val time5   = fifthTiming(birth)
        timings.add(time1)
        timings.add(time2)
        timings.add(time3)
        timings.add(time4)
        timings.add(time5)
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
            // Example: a fourth dose on the 10th of a month gives a fifth-dose minimum six months
            // later on the 10th. A first dose on the 1st gives a second-dose minimum on the 22nd.
            when (count) {
                3 /* 4回目 */  -> lastDate!!.add(Calendar.MONTH, 12)
                4 /* 5回目 */  -> lastDate!!.add(Calendar.MONTH, 6)
                else    -> lastDate!!.add(Calendar.DATE, 21) // 20日以上あける
            }
        }
        // If baseEvent or its date is null, lastDate stays null and only the base window is passed
        // on.
        return nextRecommendPeriod(newPeriod, lastDate)

    }

    private fun firstTiming(birth: Calendar): Calendar {

        val timing: Calendar = birth.clone() as Calendar
        timing.add(Calendar.MONTH, 3)
        return timing

    }

    private fun secondTiming(firstTiming: Calendar): Calendar {

        val timing: Calendar = firstTiming.clone() as Calendar
        timing.add(Calendar.MONTH, 1)
        return timing

    }

    private fun thirdTiming(secondTiming: Calendar): Calendar {

        val timing: Calendar = secondTiming.clone() as Calendar
        timing.add(Calendar.MONTH, 1)
        return timing

    }

    private fun fourthTiming(thirdTiming: Calendar): Calendar {

        val timing: Calendar = thirdTiming.clone() as Calendar
        timing.add(Calendar.MONTH, 12)
        return timing

    }

    private fun fifthTiming(birth: Calendar): Calendar {

        val timing: Calendar = birth.clone() as Calendar
        timing.add(Calendar.MONTH, 60)
        return timing

    }

}
