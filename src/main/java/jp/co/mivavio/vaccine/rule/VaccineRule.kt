/*
 * Base type for per-vaccine scheduling: it holds a group and an optional birthday, and its factory
 * picks a subclass from the group's type. Its list methods return empty lists and its indexed
 * nextRecommendPeriod returns null, so a type with no mapping yields no dates. Subclasses build
 * base windows and pass them to the two-argument nextRecommendPeriod here, which checks them
 * against the current time and an earliest allowed date.
 */
package jp.co.mivavio.vaccine.rule

import java.util.Calendar
import java.util.GregorianCalendar
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.realm.VaccineType

open class VaccineRule(
    val group: VaccineGroup,
    val birthday: Calendar?
) {

    companion object {

        /**
         * Builds a new rule on each call; the rule keeps the Calendar it is given, so later
         * changes to that object change its results.
         */
        fun rule(group: VaccineGroup, birthday: Calendar?): VaccineRule {
            return when (group.type) {
                VaccineType.HEPATITIS_B -> HepatitisBRule(group, birthday)
                VaccineType.ROTA_VIRUS_1 -> Rota1Rule(group, birthday)
                VaccineType.ROTA_VIRUS_5 -> Rota5Rule(group, birthday)
                VaccineType.HIB -> HibRule(group, birthday)
                VaccineType.PNEUMOCOCCI -> PneumococciRule(group, birthday)
                VaccineType.DPT_IPV -> DptIpvRule(group, birthday)
                VaccineType.DPT -> DptRule(group, birthday)
                VaccineType.DT -> DtRule(group, birthday)
                VaccineType.IPV -> IpvRule(group, birthday)
                VaccineType.BCG -> BcgRule(group, birthday)
                VaccineType.MR -> MrRule(group, birthday)
                VaccineType.CHICKEN_POX -> ChickenPoxRule(group, birthday)
                VaccineType.MUMPS -> MumpsRule(group, birthday)
                VaccineType.ENCEPHALITIS -> EncephalitisRule(group, birthday)
                else -> VaccineRule(group, birthday)
            }
        }
    }

    /**
     * A null second in a pair marks an open end, and nextRecommendPeriod never expires such a
     * window by date.
     */
    open fun vaccinationPeriods(): List<Pair<Calendar, Calendar?>> {
        return mutableListOf()
    }

    open fun regularInoculationPeriods(): List<Pair<Calendar, Calendar?>> {
        return mutableListOf()
    }

    open fun recommendPeriods(): List<Pair<Calendar, Calendar?>> {
        return mutableListOf()
    }

    open fun baseRecommendPeriods(): List<Pair<Calendar, Calendar?>> {
        return mutableListOf()
    }

    open fun recommendTimings(event: List<BabyEvent>): List<Calendar> = mutableListOf()

    open fun nextRecommendPeriod(basePeriod: Pair<Calendar, Calendar?>, afterProhibition: Calendar?):
            Pair<Calendar, Calendar?>? {
        // 現在の時刻(baseline)を取得．basePeriodの終端を過ぎたらおしまい
        val baseline = GregorianCalendar.getInstance()
        // When the end is null the let chain yields null, and null == true is false, so only a set
        // end that lies before now returns null.
        if (basePeriod.second?.let { baseline.compareTo(it) > 0 } == true) {
            return null
        }
        if (afterProhibition != null) {
            // 摂取済みイベントの禁忌完了が，basePeriodの終端を過ぎたらおしまい
            if (basePeriod.second?.let { afterProhibition.compareTo(it) > 0 } == true) {
                return null
            }
            // basePeriodと禁忌完了の開始日から，前者（終端）よりも後者 (<=終端) が後の場合，
            // その差分だけずれたbasePeriodを返す．それ以外は何もしない
            return Pair(maxOf(basePeriod.first, afterProhibition), basePeriod.second)
        }
        // Without a previous dose date, the same Pair object is returned unchanged.
        return basePeriod
    }

    /**
     * Default for rules with no indexed schedule; subclasses override it and call the overload
     * above.
     */
    open fun nextRecommendPeriod(count: Int, baseEvent: BabyEvent?): Pair<Calendar, Calendar?>? = null
}
