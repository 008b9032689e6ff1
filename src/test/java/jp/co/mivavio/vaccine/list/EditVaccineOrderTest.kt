/*
 * Checks the vaccine order screen from start to finish. The main screen's sort control starts it
 * for a result, and the row buttons move groups and show or hide them, changing only the list on
 * screen. The done menu item saves the shown groups through SettingManager and finishes the
 * screen. The result is then passed back to the main screen by hand, and the main list reloads in
 * the saved order.
 */
package jp.co.mivavio.vaccine.list

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import jp.co.mivavio.vaccine.AppTestBase
import jp.co.mivavio.vaccine.MainActivity
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.realm.VaccineType
import jp.co.mivavio.vaccine.util.SettingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EditVaccineOrderTest : AppTestBase() {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads one TextView from each child the list has laid out, so rows that have not been created
     * are left out.
     */
    private fun ListView.rowTexts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun orderScreenMovesShowsHidesAndSavesAndTheListReloadsInTheNewOrder() {
        guestBaby()
        val hepB = VaccineGroup(VaccineType.HEPATITIS_B, 0)
        val hib = VaccineGroup(VaccineType.HIB, 0)
        val rota1 = VaccineGroup(VaccineType.ROTA_VIRUS_1, 0)
        // Only hepatitis B and Hib start out enabled, in that order.
        SettingManager.shared.updateEnableGroups(app, listOf(hepB, hib))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<View>(R.id.sort_layout).performClick()
        // The order screen must be started for a result so the main screen can reload when it
        // closes.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(EditVaccineOrderActivity::class.java.name, started.intent.component!!.className)

        // Built from the same intent; visible() attaches the window so the list lays out its
        // children.
        val order = Robolectric.buildActivity(EditVaccineOrderActivity::class.java, started.intent).setup().visible().get()
        val list = order.findViewById<ListView>(R.id.list_view)
        idle()
        // Enabled groups first, then the rest of the catalogue; the eye button is selected when shown.
        assertEquals(listOf("B型肝炎", "ヒブ", "ロタウィルス１価"), list.rowTexts(R.id.title_text_view).take(3))
        assertTrue(list.getChildAt(1).findViewById<View>(R.id.visibility_button).isSelected)

        // Clicks a button inside the row at that child index; the comments after each call give
        // the resulting order and visibility.
        fun click(row: Int, button: Int) {
            list.getChildAt(row).findViewById<View>(button).performClick()
            idle()
        }
        click(1, R.id.arrow_up_button)        // Hib, B型肝炎, ロタ1
        click(1, R.id.arrow_down_button)      // Hib, ロタ1, B型肝炎
        click(1, R.id.visibility_button)      // show ロタ1
        click(2, R.id.visibility_button)      // hide B型肝炎
        assertEquals(listOf("ヒブ", "ロタウィルス１価", "B型肝炎"), list.rowTexts(R.id.title_text_view).take(3))
        assertEquals(listOf(hepB, hib), SettingManager.shared.enableGroups(app)) // nothing saved before done

        shadowOf(order).clickMenuItem(R.id.action_done)
        assertTrue(order.isFinishing)
        // Only shown groups are saved, in list order: hidden hepatitis B drops out, and the
        // rotavirus group that was made visible joins after Hib.
        assertEquals(listOf(hib, rota1), SettingManager.shared.enableGroups(app))

        // Robolectric does not pass results between activities by itself, so the order screen's
        // result code is handed to the main activity here.
        shadowOf(main).receiveResult(started.intent, shadowOf(order).resultCode, null)
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(order).resultCode)
        assertEquals(listOf("ヒブ", "ロタウィルス１価"), main.findViewById<ListView>(R.id.list_view).rowTexts(R.id.name_text_view))
    }
}
