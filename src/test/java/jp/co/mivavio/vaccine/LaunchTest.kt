/*
 * Checks where the launcher activity sends the user. With no account it goes to setup. With a
 * stored account it goes to the main screen, after marking the influenza update and starting a
 * sync against a local server. A second test checks that baby colours come from the companion
 * content provider and decide the main screen's theme. Each test starts from the empty store that
 * AppTestBase prepares.
 */
package jp.co.mivavio.vaccine

import android.util.TypedValue
import companion.BabyColorProviderStandIn
import jp.co.mivavio.vaccine.realm.Baby
import jp.co.mivavio.vaccine.realm.BabyColor
import jp.co.mivavio.vaccine.realm.LinkInfo
import jp.co.mivavio.vaccine.setup.SetupActivity
import jp.co.mivavio.vaccine.util.SettingManager
import linkserver.SyncServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTestBase() {

    /**
     * Builds InitialActivity, checks that it finished itself, and returns the class name of the
     * activity it started.
     */
    private fun launch(): String {
        val launcher = Robolectric.buildActivity(InitialActivity::class.java).setup().get()
        assertTrue(launcher.isFinishing)
        return shadowOf(launcher).nextStartedActivity.component!!.className
    }

    @Test
    fun launcherRoutesNewUserToSetupAndAccountToMainAfterInfluenzaAndSync() {
        assertEquals(SetupActivity::class.java.name, launch())

        // The seeded link id, token and user id match the LinkInfo stored below, so the sync can
        // bring in baby b1.
        val server = SyncServerStandIn(0).seed("""{"link_id":"link-1","link_token":"token-1","user_id":"user-1",
            "babies":[{"baby_id":"b1","nickname":"Hana","birthday":20240510,"sex":1}]}""").start()
        try {
            // commit writes synchronously, so the server URL is in place before the launcher reads
            // it.
            prefs.edit().putString(AppController.PREF_KEY_SERVER_URL, server.url).commit()
            // An account that has not seen the server's data yet (minor version 0).
            val info = LinkInfo().apply { userId = "user-1"; linkId = "link-1"; linkToken = "token-1"; minorVersion = 0 }
            realm.beginTransaction()
            realm.copyToRealm(info)
            realm.commitTransaction()

            assertEquals(MainActivity::class.java.name, launch())
            assertTrue(prefs.all.keys.any { it.startsWith("update_for_influenza_") })
            // The sync answers on another thread, so the test polls until the baby appears in the
            // store.
            await { realm.where(Baby::class.java).findFirst() }
            assertEquals(1, info.minorVersion)
        } finally {
            server.stop()
        }
    }

    @Test
    fun babyColoursComeFromCompanionProviderAndPickMainTheme() {
        Robolectric.buildContentProvider(BabyColorProviderStandIn::class.java).create(BabyColorProviderStandIn.AUTHORITY)
        BabyColorProviderStandIn.clear()
        // Only b-blue gets colour 1 from the provider. b-plain gets nothing and so stays DEFAULT.
        BabyColorProviderStandIn.putBaby("b-blue", 1)
        val plain = guestBaby(babyId = "b-plain")
        val blue = guestBaby(babyId = "b-blue")
        // Copies the provider's colours into the preferences that getBabyColor reads.
        SettingManager.shared.loadBabyColors(app)
        assertEquals(BabyColor.DEFAULT, plain.getBabyColor(app))
        assertEquals(BabyColor.BLUE, blue.getBabyColor(app))

        prefs.edit().putString(AppController.PREF_KEY_SELECTED_BABY_ID, "b-blue").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The selected baby's theme has to be applied before the content is made, so colorPrimary
        // resolves to the blue colour.
        val primary = TypedValue().also { main.theme.resolveAttribute(R.attr.colorPrimary, it, true) }
        assertEquals(main.getColor(R.color.baby_color_blue), primary.data)
    }
}
