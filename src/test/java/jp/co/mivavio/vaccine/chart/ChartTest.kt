/*
 * Builds MainActivity with two guest babies, switches to the chart tab and checks the chart for
 * the first baby. It checks one header per charted group with the doses left, a background column
 * and a dose column per group, the drawn done mark and today's line, and the age/month switch. It
 * then checks three actions: a header tap opens the detail for its group, tapping the name moves
 * to the second baby, and a dose recorded while the chart is shown updates that baby's header and
 * column.
 */
package jp.co.mivavio.vaccine.chart

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import jp.co.mivavio.vaccine.AppTestBase
import jp.co.mivavio.vaccine.MainActivity
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.VaccineDetailActivity
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.realm.VaccineType.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes drawing into a Bitmap produce real pixels, which the colour checks
 * below need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChartTest : AppTestBase() {

    /**
     * Packs a Calendar in the same yyyyMMdd layout as DateUtil.toNumber, e.g. 5 March 2020 gives
     * 20200305.
     */
    private fun ymd(c: Calendar) = c[Calendar.YEAR] * 10000 + (c[Calendar.MONTH] + 1) * 100 + c[Calendar.DAY_OF_MONTH]

    @Test
    fun chartTabDrawsColumnsDosesTodayAndAgeModeOpensDetailAndSwitchesBaby() {
        // Five months old, so today's line falls inside the monthly rows.
        val birth = Calendar.getInstance().apply { add(Calendar.MONTH, -5) }
        val baby = guestBaby(birthday = ymd(birth))
        val second = guestBaby("たろう", 20240510, "guest-2")
        val hib = VaccineGroup(HIB, 0)
        // The Hib dose falls two months after birth, inside the charted months.
        val dose = vaccineEvent(baby, hib, ymd((birth.clone() as Calendar).apply { add(Calendar.MONTH, 2) }), done = true)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (main.findViewById<TabLayout>(R.id.tab_layout).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val chart = main.supportFragmentManager.findFragmentByTag("Chart") as ChartFragment
        assertEquals("はな", chart.nameTextView.text.toString())

        // One header per charted default group (the influenza seasons are not charted), with doses left.
        val charted = listOf(HEPATITIS_B, ROTA_VIRUS_1, ROTA_VIRUS_5, HIB, PNEUMOCOCCI, DPT_IPV, BCG, MR, CHICKEN_POX, MUMPS, ENCEPHALITIS, HPV)
        val headers = (0 until chart.headerLayout.childCount).map { chart.headerLayout.getChildAt(it) as ChartHeaderView }
        assertEquals(charted, headers.map { it.vaccineGroup!!.type })
        // Header 3 is Hib: four doses minus the one done leaves "3".
        assertEquals("3", headers[3].countTextView.text.toString())

        // A background column (periods from the rule) and a dose column per group.
        val backgrounds = chart.vaccineBackgroundLayout
        val columns = chart.vaccineLayout
        // Headers, backgrounds and dose columns share the same order, so index 3 is Hib in all
        // three.
        assertEquals(charted.size, backgrounds.childCount)
        assertEquals(charted.size, columns.childCount)
        assertTrue((backgrounds.getChildAt(3) as ChartVaccineBackgroundView).rule!!.vaccinationPeriods().isNotEmpty())
        val hibColumn = columns.getChildAt(3) as ChartVaccineView
        assertEquals(listOf(dose), hibColumn.events)

        // Drawn: the done dose's mark inside the Hib column, and today's line across the chart.
        val content = chart.chartScrollView.getChildAt(0)
        val bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        content.draw(Canvas(bitmap))
        // Scans every row within the given x range for a pixel exactly equal to the colour.
        fun hasColour(colour: Int, xs: IntRange) = (0 until bitmap.height).any { y -> xs.any { x -> bitmap.getPixel(x, y) == colour } }
        assertTrue(hasColour(ContextCompat.getColor(main, R.color.vaccine_done), hibColumn.left until hibColumn.right))
        // Only x = 0 is checked for today's line, since the line runs across the whole chart.
        assertTrue(hasColour(ContextCompat.getColor(main, R.color.chart_today), 0..0))

        // The age column and its age/date switch.
        val ageView = chart.rightScrollContentView.getChildAt(0) as ChartAgeView
        assertEquals(0, ageView.mode)
        // One tap moves the mode from 0 to 1 and moves the fill drawable from the age label to the
        // month label.
        chart.chartModeSegment.performClick()
        assertEquals(1, ageView.mode)
        assertNull(chart.chartModeAgeTextView.background)
        assertEquals(R.drawable.fill_chart_mode, shadowOf(chart.chartModeMonthTextView.background).createdFromResId)

        headers[3].performClick()
        // The header tap starts the detail screen with the group's id in "group_id", the extra
        // that VaccineDetailActivity reads.
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(VaccineDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(hib.id(), detail.getStringExtra("group_id"))

        // Tapping the name shows the next baby, who has no Hib dose yet.
        chart.nameTextView.performClick()
        assertEquals("たろう", chart.nameTextView.text.toString())
        // たろう has no Hib dose, so all four are left.
        assertEquals("4", (chart.headerLayout.getChildAt(3) as ChartHeaderView).countTextView.text.toString())

        // A dose recorded while the chart is shown updates its header and its column.
        val recorded = vaccineEvent(second, hib, 20240710, done = true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("3", (chart.headerLayout.getChildAt(3) as ChartHeaderView).countTextView.text.toString())
        assertEquals(listOf(recorded), (chart.vaccineLayout.getChildAt(3) as ChartVaccineView).events)
    }
}
