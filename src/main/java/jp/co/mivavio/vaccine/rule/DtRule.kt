/*
 * Overrides only the eligibility window, which opens three months after birth with no end; without
 * a birthday it is an empty list. All other rule methods come from VaccineRule.
 */
package jp.co.mivavio.vaccine.rule

import java.util.ArrayList
import java.util.Calendar

import jp.co.mivavio.vaccine.realm.VaccineGroup

class DtRule (group: VaccineGroup, birthday: Calendar?) : VaccineRule(group, birthday) {

    override fun vaccinationPeriods(): List<Pair<Calendar, Calendar?>> {

        val periods = ArrayList<Pair<Calendar, Calendar?>>()
        val birth = this.birthday ?: return periods
        val first = birth.clone() as Calendar
        first.add(Calendar.MONTH, 3)
        periods.add(Pair(first, null))
        return periods

    }

}
