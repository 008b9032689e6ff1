package jp.co.mivavio.vaccine.setup

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import jp.co.mivavio.vaccine.AppController
import jp.co.mivavio.vaccine.AppTestBase
import jp.co.mivavio.vaccine.MainActivity
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.realm.Baby
import jp.co.mivavio.vaccine.realm.LinkInfo
import jp.co.mivavio.vaccine.realm.SexType
import linkserver.SyncServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SetupTest : AppTestBase() {

    private fun setup() = Robolectric.buildActivity(SetupActivity::class.java).setup().get()

    private fun count(type: Class<out io.realm.RealmObject>) = realm.where(type).count()

    @Test
    fun guestSetupRegistersOneBabyAndOpensMain() {
        val setup = setup()
        setup.findViewById<Button>(R.id.guest_login_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = setup.supportFragmentManager.findFragmentByTag("guest_login") as DialogFragment
        dialog.dialog!!.findViewById<Button>(R.id.ok_button).performClick()
        val register = shadowOf(setup).nextStartedActivityForResult.also { shadowOf(setup).clearNextStartedActivities() }
        assertEquals(SetupBabyActivity::class.java.name, register.intent.component!!.className)

        val baby = Robolectric.buildActivity(SetupBabyActivity::class.java, register.intent).setup().get()
        val registerButton = baby.findViewById<Button>(R.id.register_button)
        registerButton.performClick()
        assertEquals("ニックネームを入力してください", ShadowToast.getTextOfLatestToast())
        assertEquals(0L, count(LinkInfo::class.java) + count(Baby::class.java))

        baby.findViewById<EditText>(R.id.nickname_edit_text).setText("はな")
        baby.findViewById<Button>(R.id.woman_radio_button).performClick()
        val birth = baby.findViewById<Button>(R.id.birth_button)
        fun pick(y: Int, m: Int, d: Int) {
            birth.performClick()
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            picker.updateDate(y, m - 1, d)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        pick(2024, 5, 10)
        assertTrue(birth.text.contains("2024"))
        baby.findViewById<Button>(R.id.reset_button).performClick()
        assertEquals("設定なし", birth.text)
        pick(2023, 11, 3)
        registerButton.performClick()

        assertTrue(realm.where(LinkInfo::class.java).findFirst()!!.isGuest)
        val stored = realm.where(Baby::class.java).findAll().single()
        assertEquals(listOf("guest-1", "はな", SexType.WOMAN, 20231103), listOf(stored.babyId, stored.nickname, stored.sex, stored.birthday))
        assertEquals(Activity.RESULT_OK, shadowOf(baby).resultCode)
        assertTrue(baby.isFinishing)

        shadowOf(setup).receiveResult(register.intent, Activity.RESULT_OK, null)
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        assertTrue(setup.isFinishing)
    }

    private fun linkResult(token: String) = Intent()
        .putExtra("piyolog_id", "user-1").putExtra("link_id", "link-1").putExtra("link_token", token)

    private fun startLink(setup: SetupActivity, server: String, token: String) {
        prefs.edit().putString(AppController.PREF_KEY_SERVER_URL, server).commit()
        setup.findViewById<Button>(R.id.login_with_piyolog_button).performClick()
        val link = shadowOf(setup).nextStartedActivityForResult.also { shadowOf(setup).clearNextStartedActivities() }
        assertEquals(ComponentName("jp.co.mivavio.piyolog", "jp.co.mivavio.piyolog.OpenLinkActivity"), link.intent.component)
        assertEquals(1863, link.requestCode)
        shadowOf(setup).receiveResult(link.intent, Activity.RESULT_OK, linkResult(token))
    }

    private val seed = """{"link_id":"link-1","link_token":"token-1","user_id":"user-1",
        "babies":[{"baby_id":"b1","nickname":"Hana","birthday":20240510,"sex":1},
                  {"baby_id":"b2","nickname":"Sora","birthday":20220301,"sex":0}],
        "events":[{"event_id":"e1","baby_id":"b1","date":20240710,"time":"10:00","datetime":"20240710 10:00",
                   "datetime2":1720573200000,"memo":"","left_time":0,"right_time":0,"amount":0,"value":0,
                   "image_url":"","type":29,"meta":""}]}"""

    @Test
    fun loginLinksWithCompanionAppAndLoadsTheLinksBabies() {
        val server = SyncServerStandIn(0).seed(seed).start()
        try {
            val setup = setup()
            startLink(setup, server.url, "token-1")
            val main = await { shadowOf(setup).nextStartedActivity }
            assertEquals(MainActivity::class.java.name, main.component!!.className)
            val info = realm.where(LinkInfo::class.java).findAll().single()
            assertEquals(listOf("user-1", "link-1", "token-1"), listOf(info.userId, info.linkId, info.linkToken))
            val babies = realm.where(Baby::class.java).sort("babyId").findAll()
            assertEquals(listOf("Hana", "Sora"), babies.map { it.nickname })
            assertEquals(listOf("e1"), babies[0].events.map { it.eventId })
        } finally {
            server.stop()
        }
    }

    @Test
    fun failedLinkAndServerErrorShowToastsAndStoreNothing() {
        val server = SyncServerStandIn(0).seed(seed).start()
        val setup = setup()
        try {
            startLink(setup, server.url, "wrong-token")
            await { ShadowToast.getTextOfLatestToast()?.takeIf { it == "リンクに失敗しました" } }
        } finally {
            server.stop()
        }
        startLink(setup, server.url, "token-1")
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == "通信エラー" } }
        assertEquals(0L, count(LinkInfo::class.java) + count(Baby::class.java))
        assertNull(shadowOf(setup).nextStartedActivity)

        // A link with nothing on it, and a reply with an event lacking its baby: both fail and keep nothing.
        val empty = SyncServerStandIn(0).seed("""{"link_id":"link-1","link_token":"token-1","user_id":"user-1"}""").start()
        val broken = SyncServerStandIn(0).seed(seed.replace("\"baby_id\":\"b1\",\"date\"", "\"date\"")).start()
        try {
            for (stub in listOf(empty, broken)) {
                ShadowToast.reset()
                startLink(setup, stub.url, "token-1")
                await { ShadowToast.getTextOfLatestToast()?.takeIf { it == "リンクに失敗しました" } }
                assertEquals(0L, count(LinkInfo::class.java) + count(Baby::class.java))
            }
        } finally {
            empty.stop()
            broken.stop()
        }

        // Without the companion app installed, the login button shows a message.
        shadowOf(setup.application).checkActivities(true)
        setup.findViewById<Button>(R.id.login_with_piyolog_button).performClick()
        assertEquals(setup.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storePageAndContactMail() {
        val setup = setup()
        setup.findViewById<Button>(R.id.open_piyolog_button).performClick()
        val market = shadowOf(setup).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals(Uri.parse("market://details?id=jp.co.mivavio.piyolog"), market.data)

        setup.findViewById<Button>(R.id.contact_button).performClick()
        val mail = shadowOf(setup).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:"), mail.selector!!.data)
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.size)
        assertEquals(setup.getString(R.string.contact_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("${setup.getString(R.string.app_name)} V1.0.0\nNo User ID"))

        // With no store or mail app installed, both buttons show a message instead.
        shadowOf(setup.application).checkActivities(true)
        for (id in listOf(R.id.open_piyolog_button, R.id.contact_button)) {
            ShadowToast.reset()
            setup.findViewById<Button>(id).performClick()
            assertEquals(setup.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast())
        }
    }
}
