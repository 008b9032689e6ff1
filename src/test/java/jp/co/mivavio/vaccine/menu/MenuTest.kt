/*
 * Walks through the main screen's menu tab in a single test. It covers choosing the selected baby,
 * the add-baby button before and after linking, the order screen, the reminder time and its three
 * switches, and the general items that open the store, mail and web pages. Local helpers find each
 * menu ListView, click a position through its shadow and run the main looper, so each step sees
 * the results of the one before. The order of the steps matters: the mail check needs the user id
 * set midway, and the baby choice comes first.
 */
package jp.co.mivavio.vaccine.menu

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.google.android.material.tabs.TabLayout
import jp.co.mivavio.vaccine.AppController
import jp.co.mivavio.vaccine.AppTestBase
import jp.co.mivavio.vaccine.MainActivity
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.WebViewActivity
import jp.co.mivavio.vaccine.list.EditVaccineOrderActivity
import jp.co.mivavio.vaccine.realm.LinkInfo
import jp.co.mivavio.vaccine.realm.RealmManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MenuTest : AppTestBase() {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun menuChoosesBabyAddBabyOrderRemindersAndOpensStoreMailAndPages() {
        guestBaby()
        guestBaby("たろう", 20230101, "guest-2")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (main.findViewById<TabLayout>(R.id.tab_layout).getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        idle()
        fun list(id: Int) = main.findViewById<ListView>(id)
        fun click(id: Int, position: Int) {
            shadowOf(list(id)).performItemClick(position)
            idle()
        }

        // Choose the baby: the check mark moves and the selection is stored.
        fun checked() = (0 until 2).map { list(R.id.select_baby_list_view).getChildAt(it).findViewById<View>(R.id.check_mark).visibility }
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), checked())
        click(R.id.select_baby_list_view, 1)
        // getBaby now returns the baby chosen in the list.
        assertEquals("guest-2", RealmManager.shared.getBaby(app)!!.babyId)
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), checked())

        // Adding a baby is done in the companion app; a guest must link first.
        val addBaby = main.findViewById<View>(R.id.add_baby_button)
        addBaby.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("連携が必要"))
        // Once the stored LinkInfo has a user id, the add-baby button shows a different message.
        realm.beginTransaction()
        realm.where(LinkInfo::class.java).findFirst()!!.userId = "user-1"
        realm.commitTransaction()
        addBaby.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("子供の追加は"))

        click(R.id.setting_list_view, 0)
        // nextStartedActivity removes the intent it returns, so each later check sees only what
        // the next click started.
        assertEquals(EditVaccineOrderActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Reminder time and the three reminder switches, shown in the rows and stored for the alarms.
        fun subtitle(position: Int) = list(R.id.notification_list_view).getChildAt(position).findViewById<TextView>(android.R.id.text2).text.toString()
        // The first notification row opens a time picker; the chosen hour is stored under the
        // notification hour key, which the test reads with 9 as the fallback.
        click(R.id.notification_list_view, 0)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(7, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        assertEquals("7:30", subtitle(0))
        assertEquals(7, prefs.getInt(AppController.PREF_KEY_NOTIFICATION_HOUR, 9))
        val switches = listOf(AppController.PREF_KEY_ENABLE_THE_DAY_NOTIFICATION,
            AppController.PREF_KEY_ENABLE_ONE_DAY_AGO_NOTIFICATION, AppController.PREF_KEY_ENABLE_ONE_WEEK_AGO_NOTIFICATION)
        for ((i, key) in switches.withIndex()) {
            assertEquals("通知する", subtitle(i + 1))
            click(R.id.notification_list_view, i + 1)
            val dialog = (main.supportFragmentManager.findFragmentByTag("SetupNotificationDialog") as DialogFragment).dialog as AlertDialog
            // Position 1 of the dialog's list is the off choice. The key is then read with true as
            // the fallback, so a missing value would fail the check.
            dialog.listView.performItemClick(null, 1, 1)   // 通知しない
            idle()
            assertEquals("通知しない", subtitle(i + 1))
            assertFalse(prefs.getBoolean(key, true))
        }

        click(R.id.general_list_view, 0)
        val review = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, review.action)
        // The store intent points at this app's package.
        assertEquals(Uri.parse("market://details?id=jp.co.mivavio.vaccine"), review.data)

        click(R.id.general_list_view, 1)
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mailto: selector limits the send action to mail apps, and the body carries the user
        // id linked earlier.
        assertEquals(Uri.parse("mailto:"), mail.selector!!.data)
        assertArrayEquals(arrayOf("support@vendor.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("User ID:user-1"))

        // Terms, supervision and privacy open in the web view screen with their titles.
        for ((position, title) in listOf(2 to "利用規約", 3 to "監修", 4 to "プライバシーポリシー")) {
            click(R.id.general_list_view, position)
            val page = shadowOf(main).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, page.component!!.className)
            // Each page intent is replayed into a real WebViewActivity to check its toolbar title
            // and that the web view loaded the url extra.
            val web = Robolectric.buildActivity(WebViewActivity::class.java, page).setup().get()
            assertEquals(title, web.findViewById<Toolbar>(R.id.top_bar).title.toString())
            assertEquals(page.getStringExtra("url"), shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
            assertTrue(page.getStringExtra("url")!!.startsWith("https://"))
        }

        // With no store or mail app installed, review and contact show a message instead.
        shadowOf(main.application).checkActivities(true)
        for (position in 0..1) {
            // Cleared first so the check cannot pass on an earlier toast.
            ShadowToast.reset()
            click(R.id.general_list_view, position)
            assertEquals(main.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast())
        }
    }
}
