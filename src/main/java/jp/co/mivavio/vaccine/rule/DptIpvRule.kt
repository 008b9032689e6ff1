/*
 * Computes four-dose windows in months from birth. Eligibility runs from 3 to 180, the regular
 * window from 3 to 90, and there are two recommended windows: 3–12 for the first series and 17–24
 * for the fourth dose. The base list holds one window per dose, and nextRecommendPeriod picks a
 * window by dose count. It also derives a minimum date from the previous dose's event date before
 * handing both to the two-argument nextRecommendPeriod. Target dates chain from one another at
 * about 3, 4, 5 and 17 months, and every list is empty without a birthday.
 */
package jp.co.mivavio.vaccine.rule

import java.util.ArrayList
import java.util.Calendar

import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.VaccineGroup

class DptIpvRule(group: VaccineGroup, birthday: Calendar?) : VaccineRule(group, birthday) {
    override fun vaccinationPeriods(): List<Pair<Calendar, Calendar?>> {

        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        val first = birth.clone() as Calendar
        val last  = birth.clone() as Calendar
        first.add(Calendar.MONTH, 3)
        last.add(Calendar.MONTH, 180)
        periods.add(Pair(first, last))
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

        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        val firstStart  = birth.clone() as Calendar
        val firstLast   = birth.clone() as Calendar
        val fourthStart = birth.clone() as Calendar
        val fourthLast  = birth.clone() as Calendar
        firstStart.add(Calendar.MONTH, 3)
        firstLast.add(Calendar.MONTH, 12)
        fourthStart.add(Calendar.MONTH, 17)
        fourthLast.add(Calendar.MONTH, 24)
        periods.add(Pair(firstStart, firstLast))
        periods.add(Pair(fourthStart, fourthLast))
        return periods

    }

    override fun baseRecommendPeriods(): List<Pair<Calendar, Calendar?>> {

        // Entries by count: 0 covers 3–9 months, 1 covers 3–11, 2 covers 3–12 and 3 covers 17–24.
        // A count of 4 or more therefore returns null in nextRecommendPeriod.
        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        val firstStart  = birth.clone() as Calendar
        firstStart.add(Calendar.MONTH, 3)
        val firstLast   = birth.clone() as Calendar
        firstLast.add(Calendar.MONTH, 9)
        // Each series end is cloned from the previous end, so the ends step from 9 to 11 to 12
        // months.
        val secondLast  = firstLast.clone() as Calendar
        secondLast.add(Calendar.MONTH, 2)
        val thirdLast   = secondLast.clone() as Calendar
        thirdLast.add(Calendar.MONTH, 1)
        val fourthStart = birth.clone() as Calendar
        fourthStart.add(Calendar.MONTH, 17)
        val fourthLast  = birth.clone() as Calendar
        fourthLast.add(Calendar.MONTH, 24)
        periods.add(Pair(firstStart, firstLast))
        // The first three pairs hold the same firstStart object, so changing the start of one
        // returned pair changes all three.
        periods.add(Pair(firstStart, secondLast))
        periods.add(Pair(firstStart, thirdLast))
        periods.add(Pair(fourthStart, fourthLast))
        return periods

    }

    override fun recommendTimings(event: List<BabyEvent>): List<Calendar> {

        val timings = mutableListOf<Calendar>()
        val birth   = this.birthday ?: return timings
        val time1   = firstTiming(birth)
        // Each timing is cloned from the previous one, so a day clamped by a short month carries
        // forward. For someone born on 31 January, this gives 30 April, 30 May, 30 June and then
        // 30 June a year later.
        val time2   = secondTiming(time1)
        val time3   = thirdTiming(time2)
        val time4   = fourthTiming(time3)
        timings.add(time1)
        timings.add(time2)
        timings.add(time3)
        timings.add(time4)
        return timings

    }

    override fun nextRecommendPeriod(count: Int, baseEvent: BabyEvent?): Pair<Calendar, Calendar?>? {

        val basePeriods = baseRecommendPeriods()
        if (count >= basePeriods.size) return null
        var lastDate: Calendar? = null
        val newPeriod = basePeriods[count]
        baseEvent?.eventDate?.also {
            // Calendar.getInstance uses the default time zone and locale, and setting time
            // replaces its current moment with the previous dose's date.
            lastDate = Calendar.getInstance()
            lastDate!!.time = it
            // Example of the 21-day gap for the other counts: a previous dose on the 1st of a
            // month gives a minimum date of the 22nd.
            if (count == 3 /* 4回目 */) {
                lastDate!!.add(Calendar.MONTH, 12)
            } else {
                // 20日以上あける
                lastDate!!.add(Calendar.DATE, 21)
            }
        }
        // lastDate stays null when baseEvent or its eventDate is null, so only the base window is
        // passed.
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

}
