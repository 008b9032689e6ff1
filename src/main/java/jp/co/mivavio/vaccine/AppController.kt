/*
 * Sets up process-wide state once when the app process starts, before any activity runs. onCreate
 * stores the Application in a static slot, then initializes RealmManager, VaccineSync and the
 * saved baby colors, in that order. The companion object holds the preference file name, the
 * preference keys that activities use with it, and shared DatetimeUtil and VaccineSync instances.
 */
package jp.co.mivavio.vaccine

import android.app.Application

import jp.co.mivavio.vaccine.realm.RealmManager
import jp.co.mivavio.vaccine.realm.VaccineSync
import jp.co.mivavio.vaccine.util.DatetimeUtil
import jp.co.mivavio.vaccine.util.SettingManager

class AppController : Application() {

    companion object {
        /**
         * Stays null until onCreate runs, so getInstance can return null before then.
         */
        private var instance: Application? = null

        @JvmStatic
        fun getInstance(): Application? {
            return instance
        }
        const val CONTACT_MAIL_JP = "support@contact.example"
        /**
         * Name of the SharedPreferences file. MainActivity opens it with MODE_PRIVATE to store the
         * selected baby id.
         */
        const val PREF_NAME = "jp.co.mivavio.vaccine.VaccineData"
        const val PREF_KEY_NOTIFICATION_HOUR = "notification_hour"
        const val PREF_KEY_NOTIFICATION_MINUTE = "notification_minute"
        const val PREF_KEY_LAST_SYNCED_DATE = "last_synced_date"
        /**
         * Base address VaccineSync posts to (ends with "/"); unset means the address in VaccineSync.
         */
        const val PREF_KEY_SERVER_URL = "server_url"
        const val PREF_KEY_SELECTED_BABY_ID = "selected_baby_id"
        const val PREF_KEY_WEEK_START_AT = "week_start_at"
        const val PREF_KEY_ENABLE_GROUP_IDS = "enable_group_ids"
        const val PREF_KEY_BABY_COLOR_PREFIX = "baby_color_"
        const val PREF_KEY_ENABLE_THE_DAY_NOTIFICATION = "enable_the_day_notification" // 当日の通知
        const val PREF_KEY_ENABLE_ONE_DAY_AGO_NOTIFICATION = "enable_one_day_ago_notification" // 1日前の通知
        const val PREF_KEY_ENABLE_ONE_WEEK_AGO_NOTIFICATION = "enable_one_week_ago_notification" // 1週間前の通知

        @JvmStatic
        val datetimeUtil = DatetimeUtil()
        @JvmStatic
        val vaccineSync = VaccineSync()
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned before the init calls below, so getInstance is already non-null while they run.
        instance = this

        // Android runs Application.onCreate before any activity is created, so InitialActivity can
        // query RealmManager.hasAccount right away.
        RealmManager.shared.init(applicationContext)
        VaccineSync.shared().init(applicationContext)
        SettingManager.shared.loadBabyColors(applicationContext)
    }
}
