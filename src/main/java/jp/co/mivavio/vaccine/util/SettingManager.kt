/*
 * Keeps the user's list of enabled vaccine groups, and a color per baby, in the same preferences
 * file the notification code reads. The enabled list is stored under "enable_group_ids" as group
 * ids joined with "|". While that key is absent, enableGroups and chartGroups fall back to a
 * built-in default list, and updateEnableGroups writes the list back. updateForInfluenza adds each
 * new influenza season once, and sortedAllGroups builds the full list with the enabled groups
 * first. loadBabyColors copies colors from an external content provider into the preferences.
 */
package jp.co.mivavio.vaccine.util

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

import jp.co.mivavio.vaccine.realm.Baby
import jp.co.mivavio.vaccine.realm.RealmManager
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.realm.VaccineType

class SettingManager {

    companion object {
        /**
         * The class has no fields, so every call through this instance reads and writes the
         * preferences directly.
         */
        @JvmStatic
        val shared = SettingManager()
    }

    fun enableGroups(context: Context) : List<VaccineGroup> {
        val groups = arrayListOf<VaccineGroup>()
        // A stored list always wins over the defaults, and each stored id is turned back into a
        // group with VaccineGroup(id).
        for (id in enableGroupIds(context) ?: return defaultGroups()) {
            groups.add(VaccineGroup(id))
        }
        return groups
    }

    /**
     * Same fallback as enableGroups, except that groups whose type is not for the chart are
     * filtered out, from the defaults too.
     */
    fun chartGroups(context: Context) : List<VaccineGroup> {
        val groups = arrayListOf<VaccineGroup>()
        for (id in enableGroupIds(context) ?: return defaultGroups().filter { it.type.isForChart() }) {
            VaccineGroup(id).also {
                if (it.type.isForChart()) {
                    groups.add(it)
                }
            }
        }
        return groups
    }

    /**
     * Runs at most once per influenza season. The flag keyed by the season year is saved before
     * any check, so later calls in the same season return at once, even when the group was already
     * enabled.
     */
    fun updateForInfluenza(context: Context) {
        val now = Date()
        val year = DateUtil.getYear(now)
        val month = DateUtil.getMonth(now)
        val influenzaYear = VaccineGroup.influenzaYear(year, month)

        val identifier = "update_for_influenza_$influenzaYear"
        val prefs = context.getSharedPreferences("jp.co.mivavio.vaccine.VaccineData", Context.MODE_PRIVATE)
        if (prefs.getBoolean(identifier, false)) return
        prefs.edit().putBoolean(identifier, true).apply()

        // With nothing stored, enableGroups returns the defaults, which already contain the
        // current season, so the loop returns and the defaults are never saved.
        val groups = enableGroups(context)
        for (g in groups) {
            if (g.type == VaccineType.INFLUENZA && g.subType == influenzaYear) {
                return
            }
        }
        // The new season is added at the end of the user's stored order.
        updateEnableGroups(context, groups + arrayListOf(VaccineGroup(VaccineType.INFLUENZA, influenzaYear)))
    }

    private fun enableGroupIds(context: Context) : List<String>? {
        val string = context.getSharedPreferences("jp.co.mivavio.vaccine.VaccineData", Context.MODE_PRIVATE)
            ?.getString("enable_group_ids", null) ?: return null
        // An id containing "|" would be split apart here.
        return string.split("|")
    }

    fun updateEnableGroups(context: Context, groups: List<VaccineGroup>) {
        val ids = groups.joinToString(separator = "|") { it.id() }
        context.getSharedPreferences("jp.co.mivavio.vaccine.VaccineData", Context.MODE_PRIVATE)
            ?.edit()?.putString("enable_group_ids", ids)?.apply()
    }

    private fun defaultGroups() : ArrayList<VaccineGroup> {
        val groups = arrayListOf<VaccineGroup>()
        groups.add(VaccineGroup(VaccineType.HEPATITIS_B, 0))
        groups.add(VaccineGroup(VaccineType.ROTA_VIRUS_1, 0))
        groups.add(VaccineGroup(VaccineType.ROTA_VIRUS_5, 0))
        groups.add(VaccineGroup(VaccineType.HIB, 0))
        groups.add(VaccineGroup(VaccineType.PNEUMOCOCCI, 0))
        groups.add(VaccineGroup(VaccineType.DPT_IPV, 0))

        groups.add(VaccineGroup(VaccineType.BCG, 0))
        groups.add(VaccineGroup(VaccineType.MR, 0))
        groups.add(VaccineGroup(VaccineType.CHICKEN_POX, 0))
        groups.add(VaccineGroup(VaccineType.MUMPS, 0))
        groups.add(VaccineGroup(VaccineType.ENCEPHALITIS, 0))
        groups.add(VaccineGroup(VaccineType.HPV, 0))

        val calendar = GregorianCalendar.getInstance()
        val year = calendar[Calendar.YEAR]
        // influenzaYear receives a 1-based month, hence the + 1, because Calendar.MONTH counts
        // from 0.
        val month = calendar[Calendar.MONTH] + 1
        val influenzaYear = VaccineGroup.influenzaYear(year, month)
        // Seasons run from 2018 through the current season year inclusive; a season year of 2020
        // adds 2018, 2019 and 2020.
        for (y in 2018..influenzaYear) {
            groups.add(VaccineGroup(VaccineType.INFLUENZA, y))
        }
        return groups
    }

    /**
     * Enabled groups come first in their stored order, followed by each group from allGroups not
     * already present, in allGroups' order. The contains check goes through VaccineGroup's equals.
     */
    fun sortedAllGroups(context: Context) : List<VaccineGroup> {
        val all = allGroups()
        val enable = enableGroups(context)
        val sorted = arrayListOf<VaccineGroup>()
        sorted.addAll(enable)
        for (g in all) {
            if (!sorted.contains(g)) {
                sorted.add(g)
            }
        }
        return sorted
    }

    /**
     * Unlike defaultGroups, this list includes DPT, IPV, DT, hepatitis A and meningitis, which are
     * therefore not enabled while nothing is stored.
     */
    private fun allGroups() : ArrayList<VaccineGroup> {
        val groups = arrayListOf<VaccineGroup>()
        groups.add(VaccineGroup(VaccineType.HEPATITIS_B, 0))
        groups.add(VaccineGroup(VaccineType.ROTA_VIRUS_1, 0))
        groups.add(VaccineGroup(VaccineType.ROTA_VIRUS_5, 0))
        groups.add(VaccineGroup(VaccineType.HIB, 0))
        groups.add(VaccineGroup(VaccineType.PNEUMOCOCCI, 0))
        groups.add(VaccineGroup(VaccineType.DPT_IPV, 0))
        groups.add(VaccineGroup(VaccineType.DPT, 0))
        groups.add(VaccineGroup(VaccineType.IPV, 0))
        groups.add(VaccineGroup(VaccineType.DT, 0))
        groups.add(VaccineGroup(VaccineType.BCG, 0))
        groups.add(VaccineGroup(VaccineType.MR, 0))
        groups.add(VaccineGroup(VaccineType.CHICKEN_POX, 0))
        groups.add(VaccineGroup(VaccineType.MUMPS, 0))
        groups.add(VaccineGroup(VaccineType.ENCEPHALITIS, 0))

        val calendar = GregorianCalendar.getInstance()
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH] + 1
        val influenzaYear = VaccineGroup.influenzaYear(year, month)
        for (y in 2018..influenzaYear) {
            groups.add(VaccineGroup(VaccineType.INFLUENZA, y))
        }

        groups.add(VaccineGroup(VaccineType.HEPATITIS_A, 0))
        groups.add(VaccineGroup(VaccineType.HPV, 0))
        groups.add(VaccineGroup(VaccineType.MENINGITIS, 0))
        return groups
    }

    /**
     * For each non-deleted baby, calls the provider's "get_baby_color" method with the key
     * baby_color_<babyId> and stores the returned int under that same key. A null result leaves
     * the stored value as it was. An exception is printed, and only that baby is skipped.
     */
    fun loadBabyColors(context: Context) {
        Log.d("Setting", "load baby colors")

        val prefs = context.getSharedPreferences("jp.co.mivavio.vaccine.VaccineData", Context.MODE_PRIVATE)
            ?: return
        val providerUri = "content://com.piyolog.babycolor.provider/"
        val provider = "com.piyolog.babycolor.provider"
        val method = "get_baby_color"
        val resolver = context.contentResolver
        val babies = RealmManager.shared.getRealm(context)?.where(Baby::class.java)
            ?.equalTo("deleted", false)?.findAll() ?: return
        // 外部プロバイダから赤ちゃんごとの色を取得して保存する
        for (baby in babies) {
            val key = "baby_color_${baby.babyId}"
            try {
                // The call overload that takes an authority string exists only from Android Q, so
                // earlier versions use the Uri form.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val result = resolver.call(Uri.parse(providerUri), method, key, null) ?: continue
                    // Bundle.getInt yields 0 when "baby_color" is missing, and that 0 is stored
                    // like any other color.
                    result.getInt("baby_color").also {
                        prefs.edit().putInt(key, it).apply()
                    }
                } else {
                    val result = resolver.call(provider, method, key, null) ?: continue
                    result.getInt("baby_color").also {
                        prefs.edit().putInt(key, it).apply()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
