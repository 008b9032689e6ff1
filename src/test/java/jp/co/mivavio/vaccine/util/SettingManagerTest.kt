package jp.co.mivavio.vaccine.util

import jp.co.mivavio.vaccine.AppTestBase
import jp.co.mivavio.vaccine.InitialActivity
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.realm.VaccineType.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import java.util.Calendar

class SettingManagerTest : AppTestBase() {

    private val settings = SettingManager.shared

    /** The influenza season of today: it starts in August. */
    private val season = Calendar.getInstance().let { if (it[Calendar.MONTH] >= Calendar.AUGUST) it[Calendar.YEAR] else it[Calendar.YEAR] - 1 }

    private fun flu(year: Int) = VaccineGroup(INFLUENZA, year)

    @Test
    fun launchAddsThisSeasonsInfluenzaOncePerSeason() {
        guestBaby()
        val hib = VaccineGroup(HIB, 0)
        settings.updateEnableGroups(app, listOf(hib, flu(season - 1)))

        Robolectric.buildActivity(InitialActivity::class.java).setup()
        assertEquals(listOf(hib, flu(season - 1), flu(season)), settings.enableGroups(app))

        // Hidden by the user afterwards: the next launch in the same season leaves it hidden.
        settings.updateEnableGroups(app, listOf(hib))
        Robolectric.buildActivity(InitialActivity::class.java).setup()
        assertEquals(listOf(hib), settings.enableGroups(app))
    }

    @Test
    fun groupOrderDefaultsAndChartFilter() {
        val regular = listOf(HEPATITIS_B, ROTA_VIRUS_1, ROTA_VIRUS_5, HIB, PNEUMOCOCCI, DPT_IPV,
            BCG, MR, CHICKEN_POX, MUMPS, ENCEPHALITIS, HPV).map { VaccineGroup(it, 0) }
        val defaults = regular + (2018..season).map { flu(it) }
        assertEquals(defaults, settings.enableGroups(app))
        assertEquals(regular, settings.chartGroups(app))

        val saved = listOf(VaccineGroup(MR, 0), flu(2020), VaccineGroup(HIB, 0))
        settings.updateEnableGroups(app, saved)
        assertEquals(saved, settings.enableGroups(app))
        assertEquals(listOf(VaccineGroup(MR, 0), VaccineGroup(HIB, 0)), settings.chartGroups(app))
        // The order screen lists the saved groups first, then the rest of the catalogue once each.
        val all = settings.sortedAllGroups(app)
        assertEquals(saved, all.take(3))
        assertEquals(all.distinct(), all)
        assertEquals(regular.toSet() + setOf(DPT, IPV, DT, HEPATITIS_A, MENINGITIS).map { VaccineGroup(it, 0) }
            + (2018..season).map { flu(it) }, all.toSet())
    }
}
