/*
 * Opens VaccineDetailActivity for the Hib group with one done and one booked dose, then checks the
 * screen. It checks the name, icon, vaccine type and injection texts, one slot per dose with done,
 * booked or numbered icons, and the about page in the web view. Tapping a recorded slot must open
 * EditVaccineDialogFragment on that event. Tapping an empty slot must open
 * VaccineInputDialogFragment for the group and the baby. Both dialogs use the tag "vaccine_input".
 */
package jp.co.mivavio.vaccine

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import jp.co.mivavio.vaccine.dialog.EditVaccineDialogFragment
import jp.co.mivavio.vaccine.input.VaccineInputDialogFragment
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.realm.VaccineType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class VaccineDetailTest : AppTestBase() {

    @Test
    fun detailShowsGroupSlotsAndAboutPageAndSlotTapsEditOrAdd() {
        val hib = VaccineGroup(VaccineType.HIB, 0)
        val baby = guestBaby()
        // The done dose on 10 July and the booked dose on 10 August take slots 1 and 2.
        val first = vaccineEvent(baby, hib, 20240710, done = true)
        vaccineEvent(baby, hib, 20240810, done = false)

        // The activity finds its group through the id passed as "group_id".
        val intent = Intent(app, VaccineDetailActivity::class.java).putExtra("group_id", hib.id())
        val activity = Robolectric.buildActivity(VaccineDetailActivity::class.java, intent).setup().get()

        assertEquals("ヒブ", activity.findViewById<TextView>(R.id.name_text_view).text.toString())
        fun resOf(id: Int) = shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId
        assertEquals(R.drawable.routine_1, resOf(R.id.icon_image_view))
        assertEquals("不活化", activity.findViewById<TextView>(R.id.type_text_view).text.toString())
        assertEquals("皮下接種", activity.findViewById<TextView>(R.id.injection_text_view).text.toString())

        // Hib has four doses: one done, one booked, then the numbered empty slots.
        assertEquals(R.drawable.done, resOf(R.id.vaccine_count_icon1))
        assertEquals(R.drawable.schedule, resOf(R.id.vaccine_count_icon2))
        assertEquals(R.drawable.no3, resOf(R.id.vaccine_count_icon3))
        assertEquals(R.drawable.no4, resOf(R.id.vaccine_count_icon4))
        // The date format is left open here; the text only has to contain the month 7 and the day
        // 10.
        activity.findViewById<TextView>(R.id.vaccine_date_text_view1).text.let { assertTrue(it.contains("7") && it.contains("10")) }
        assertEquals("--/--/--", activity.findViewById<TextView>(R.id.vaccine_date_text_view3).text.toString())
        // Slot 4 is shown and slot 5 hidden, which matches Hib's four doses.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vaccine_count_view4).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vaccine_count_view5).visibility)

        // lastLoadedUrl shows that the web view loaded the group's about page.
        assertEquals(hib.aboutUrl(), shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        // A recorded slot opens the editor on that dose, an empty one the input for the group.
        activity.findViewById<View>(R.id.vaccine_count_view1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val editor = activity.supportFragmentManager.findFragmentByTag("vaccine_input") as EditVaccineDialogFragment
        assertSame(first, editor.event)
        // Dismissing and idling before the next tap means the second lookup by the same tag finds
        // the new dialog, not this one.
        editor.dismiss()
        shadowOf(Looper.getMainLooper()).idle()

        activity.findViewById<View>(R.id.vaccine_count_view3).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val input = activity.supportFragmentManager.findFragmentByTag("vaccine_input") as VaccineInputDialogFragment
        // Compared with equals, so a different VaccineGroup object for Hib also passes.
        assertEquals(hib, input.group)
        assertEquals(baby.babyId, input.baby?.babyId)
    }
}
