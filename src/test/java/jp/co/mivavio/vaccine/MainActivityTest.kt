/*
 * Drives MainActivity through launchMain. Tab taps swap the single fragment in the container, and
 * the chosen tab survives recreation. A long press on the second tab offers baby selection only
 * when there are at least two babies. Choosing a baby stores its id and recreates the activity
 * showing that baby's name. Reselecting the first tab twice in quick succession moves to the next
 * baby. RealmManager is finally checked with a null context.
 */
package jp.co.mivavio.vaccine

import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import jp.co.mivavio.vaccine.chart.ChartFragment
import jp.co.mivavio.vaccine.dialog.BabySelectionDialogFragment
import jp.co.mivavio.vaccine.list.VaccineListFragment
import jp.co.mivavio.vaccine.list.idle
import jp.co.mivavio.vaccine.list.launchMain
import jp.co.mivavio.vaccine.menu.MenuFragment
import jp.co.mivavio.vaccine.realm.RealmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTestBase() {

    /**
     * Returns the fragment currently in the container, whichever tab put it there.
     */
    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Clicks the tab's view as a user would, then runs pending work so the fragment transaction
     * has finished.
     */
    private fun MainActivity.tap(position: Int) {
        tabLayout.getTabAt(position)!!.view.performClick()
        idle()
    }

    @Test
    fun tabsSwitchScreensAndTheTabIsKeptAcrossRecreation() {
        guestBaby()
        val controller = launchMain()
        var activity = controller.get()
        assertTrue(activity.shown() is VaccineListFragment)
        activity.tap(2)
        assertTrue(activity.shown() is MenuFragment)
        activity.tap(1)
        assertTrue(activity.shown() is ChartFragment)

        // Recreation gives a new activity. Tab 1 must be restored, and the restored state must
        // leave exactly one fragment rather than a duplicate.
        activity = controller.recreate().get()
        idle()
        assertEquals(1, activity.tabLayout.selectedTabPosition)
        assertTrue(activity.shown() is ChartFragment)
        assertEquals(1, activity.supportFragmentManager.fragments.size)
        activity.tap(0)
        assertTrue(activity.shown() is VaccineListFragment)
        assertEquals(1, activity.supportFragmentManager.fragments.size)
    }

    @Test
    fun longPressChoosesABabyAndAQuickDoubleReselectSwitchesToTheNext() {
        guestBaby("はな", babyId = "a")
        val controller = launchMain()
        val tabStrip = controller.get().tabLayout.getChildAt(0) as ViewGroup
        // Child 1 of the tab strip is the second tab. With only one baby, the long press shows no
        // dialog.
        tabStrip.getChildAt(1).performLongClick()
        idle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("select_baby"))

        guestBaby("そら", babyId = "b")
        tabStrip.getChildAt(1).performLongClick()
        idle()
        val first = controller.get()
        val dialog = first.supportFragmentManager.findFragmentByTag("select_baby") as BabySelectionDialogFragment
        val list = dialog.dialog!!.findViewById<ListView>(R.id.list_view)
        assertEquals(listOf("はな", "そら"), (0 until list.count).map { list.adapter.getItem(it) })
        // The current baby, at index 0, is the checked row.
        assertEquals(0, list.checkedItemPosition)
        // Picking "そら" stores "b" and recreates the activity, which is why a different instance is
        // expected.
        list.performItemClick(null, 1, 1)
        idle()
        val second = controller.get()
        assertNotSame(first, second)
        assertEquals("b", prefs.getString(AppController.PREF_KEY_SELECTED_BABY_ID, null))
        assertEquals("そら", second.findViewById<TextView>(R.id.name_text_view).text)
        assertNull(second.supportFragmentManager.findFragmentByTag("select_baby"))

        // A single reselect keeps the same activity. The second reselect switches from "b" to the
        // next baby, which is "a" again, and recreates the activity.
        second.tap(0)
        assertSame(second, controller.get())
        second.tap(0)
        val third = controller.get()
        assertNotSame(second, third)
        assertEquals("はな", third.findViewById<TextView>(R.id.name_text_view).text)

        // Without a context of its own the manager reads the selection through the stored one.
        assertEquals("a", RealmManager.shared.getBaby(null)!!.babyId)
        assertTrue(RealmManager.shared.selectNextBaby(null))
        assertEquals("b", RealmManager.shared.getBaby(null)!!.babyId)
    }
}
