/*
 * Schedules the app's reminder alarms and removes them again. registerNotification is the entry
 * point: it cancels every earlier alarm, makes sure the channel exists, schedules reminders for
 * upcoming vaccine events, and then schedules birthday reminders. The last id used by the event
 * pass is handed to the birthday pass, so ids run on without gaps. Each alarm fires a broadcast to
 * LocalNotificationReceiver carrying its title, text and id. The same number serves as the
 * PendingIntent request code, the notification id and the slot that clearAllNotifications cancels.
 * Reminder times come from the hour and minute stored in the shared preferences.
 */
package jp.co.mivavio.vaccine.util

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationManagerCompat

import java.util.GregorianCalendar

import jp.co.mivavio.vaccine.realm.Baby
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.RealmManager

class NotificationManager {

    companion object {

        /**
         * The same id must be used to create the channel here and to post in
         * LocalNotificationReceiver. From Android O on, a notification posted on a channel that
         * was never created is not shown.
         */
        val channelId = "PiyoLogVaccineNotification"

        fun registerNotification(context: Context) {
            // Clearing comes first. With flags 0, getBroadcast returns an existing PendingIntent
            // for the same request code together with its old extras, so the old ones are
            // cancelled before new ones with fresh titles and texts are made.
            clearAllNotifications(context)

            // Notification channels exist only from Android O, and readyChannel uses
            // NotificationChannel, which older versions lack.
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
                readyChannel(context)
            }
            // cnt is the highest id the event pass used, or 0 when it scheduled nothing, so the
            // birthday ids start right after it.
            val cnt = registerEventNotifications(context)
            registerBirthdayNotifications(context, cnt)
        }

        /**
         * Creating a channel whose id already exists keeps the importance it already has; the
         * system updates only its name and description.
         */
        fun readyChannel(context: Context) {
            val name = "ぴよログ予防接種"
            val descriptionText = "予防接種の予定の通知です"
            val importance = android.app.NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, name, importance).apply {
                description = descriptionText
            }
            val notificationManager: android.app.NotificationManager? =
                context.getSystemService(android.app.NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }

        /**
         * Returns the number of event alarms scheduled, which is also the last id used, because
         * each alarm takes cnt right after it is incremented. The three toggles default to on and
         * the reminder time defaults to 9:00.
         */
        private fun registerEventNotifications(context: Context) : Int {
            val prefs =
                context.getSharedPreferences("jp.co.mivavio.vaccine.VaccineData", Context.MODE_PRIVATE) ?: return 0
            val theDayNotification = prefs.getBoolean("enable_the_day_notification", true)
            val oneDayAgoNotification = prefs.getBoolean("enable_one_day_ago_notification", true)
            val oneWeekAgoNotification = prefs.getBoolean("enable_one_week_ago_notification", true)
            val hour = prefs.getInt("notification_hour", 9)
            val minute = prefs.getInt("notification_minute", 0)

            // Only events not marked deleted are considered. A missing preferences file or Realm
            // means no alarms are set and the method returns 0.
            val events = RealmManager.shared.getRealm(context)?.where(BabyEvent::class.java)?.equalTo("deleted", false)?.findAll() ?: return 0
            val now = GregorianCalendar.getInstance()
            var cnt = 0
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            for (event in events) {
                // The check runs before each event, once the previous one is finished (a skipped
                // past reminder included), and one event can add up to three alarms, so this
                // method can return as much as 53.
                if (cnt > 50) break
                // 設定されたワクチンの日付のみ
                if (event.vaccine()?.done ?: false) continue

                // One calendar is reused for all three reminders, so each block resets the date,
                // hour and minute before shifting the date.
                val cal = GregorianCalendar.getInstance()
                if (theDayNotification) {
                    cal.time = event.eventDate
                    cal.set(GregorianCalendar.HOUR_OF_DAY, hour)
                    cal.set(GregorianCalendar.MINUTE, minute)
                    // A past reminder ends the work for the whole event, not just this block,
                    // because the later blocks are one day and one week earlier and would be past
                    // too. Example: for an event on 10 June at 9:00 and now 5 June, the day-of and
                    // day-before alarms are set, and the week-before alarm (3 June) is skipped.
                    if (cal.compareTo(now) < 0) continue
                    cnt += 1
                    val intent = Intent(context, LocalNotificationReceiver::class.java)
                    intent.putExtra("title", event.baby.nickname)
                    intent.putExtra("text", "本日、予防接種の予定があります")
                    intent.putExtra("notification_id", cnt)
                    // The request code equals the notification id. Distinct codes keep the alarms
                    // apart, since Intents that differ only in their extras match the same
                    // PendingIntent.
                    val pendingIntent = PendingIntent.getBroadcast(context, cnt, intent, 0)
                    am.setExact(AlarmManager.RTC_WAKEUP , cal.timeInMillis, pendingIntent)
                }
                if (oneDayAgoNotification) {
                    cal.time = event.eventDate
                    cal.set(GregorianCalendar.HOUR_OF_DAY, hour)
                    cal.set(GregorianCalendar.MINUTE, minute)
                    // The date is shifted after the time is set, so the hour is kept. Subtracting
                    // one DATE crosses month and year ends, so 1 March becomes 28 or 29 February.
                    cal.add(GregorianCalendar.DATE, -1)
                    if (cal.compareTo(now) < 0) continue
                    cnt += 1
                    val intent = Intent(context, LocalNotificationReceiver::class.java)
                    intent.putExtra("title", event.baby.nickname)
                    intent.putExtra("text", "明日、予防接種の予定があります")
                    intent.putExtra("notification_id", cnt)
                    val pendingIntent = PendingIntent.getBroadcast(context, cnt, intent, 0)
                    am.setExact(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pendingIntent)
                }
                if (oneWeekAgoNotification) {
                    cal.time = event.eventDate
                    cal.set(GregorianCalendar.HOUR_OF_DAY, hour)
                    cal.set(GregorianCalendar.MINUTE, minute)
                    cal.add(GregorianCalendar.DATE, -7)
                    if (cal.compareTo(now) < 0) continue
                    cnt += 1
                    val intent = Intent(context, LocalNotificationReceiver::class.java)
                    intent.putExtra("title", event.baby.nickname)
                    intent.putExtra("text", "来週、予防接種の予定があります")
                    intent.putExtra("notification_id", cnt)
                    val pendingIntent = PendingIntent.getBroadcast(context, cnt, intent, 0)
                    am.setExact(AlarmManager.RTC_WAKEUP , cal.timeInMillis, pendingIntent)
                }
            }
            return cnt
        }

        /**
         * lastNotificationId is the last id used by the event alarms. Each birthday alarm takes the
         * next number.
         */
        private fun registerBirthdayNotifications(context: Context, lastNotificationId: Int) {
            // identifier is incremented before each use, so the first birthday alarm gets
            // lastNotificationId + 1.
            var identifier = lastNotificationId
            val prefs =
                context.getSharedPreferences("jp.co.mivavio.vaccine.VaccineData", Context.MODE_PRIVATE) ?: return
            val hour = prefs.getInt("notification_hour", 9)
            val minute = prefs.getInt("notification_minute", 0)

            val babies = RealmManager.shared.getRealm(context)?.where(Baby::class.java)?.equalTo("deleted", false)?.findAll() ?: return
            val now = GregorianCalendar.getInstance()
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            for (baby in babies) {
                // A baby with no birthday (0) has no birthday reminders.
                if (baby.birthdayDate == null) continue
                // 生後12カ月まで
                val cal = GregorianCalendar.getInstance()
                // Covers months 1 through 11 after birth, and each past month is skipped on its
                // own. Example: for a baby born on 15 January and checked on 20 June, alarms are
                // set for 15 July through 15 December, followed by the 1-year and 18-month
                // reminders.
                for (i in 1..11) {
                    cal.time = baby.birthdayDate
                    cal.set(GregorianCalendar.HOUR_OF_DAY, hour)
                    cal.set(GregorianCalendar.MINUTE, minute)
                    // Adding months pins the day to the end of a shorter month, so a birthday on
                    // 31 January gives 28 or 29 February for i = 1.
                    cal.add(GregorianCalendar.MONTH, i)
                    if (cal.compareTo(now) < 0) continue
                    identifier += 1
                    val intent = Intent(context, LocalNotificationReceiver::class.java)
                    intent.putExtra("title", baby.nickname)
                    intent.putExtra("text", "生後${i}か月になりました。予防接種のスケジュールを確認しましょう")
                    intent.putExtra("notification_id", identifier)
                    val pendingIntent = PendingIntent.getBroadcast(context, identifier, intent, 0)
                    am.setExact(AlarmManager.RTC_WAKEUP , cal.timeInMillis, pendingIntent)
                    // The limit is checked only after an alarm is set, so the highest id is 100,
                    // the top of the range that clearAllNotifications cancels. Returning here also
                    // skips all remaining babies.
                    if (identifier > 99) return
                }
                cal.time = baby.birthdayDate
                cal.set(GregorianCalendar.HOUR_OF_DAY, hour)
                cal.set(GregorianCalendar.MINUTE, minute)
                cal.add(GregorianCalendar.YEAR, 1)
                // The 1-year and 18-month reminders use if instead of continue, so a past
                // milestone skips only itself and the next one is still checked.
                if (cal.compareTo(now) > 0) {
                    identifier += 1
                    val intent = Intent(context, LocalNotificationReceiver::class.java)
                    intent.putExtra("title", baby.nickname)
                    intent.putExtra("text", "1歳になりました。予防接種のスケジュールを確認しましょう")
                    intent.putExtra("notification_id", identifier)
                    val pendingIntent = PendingIntent.getBroadcast(context, identifier, intent, 0)
                    am.setExact(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pendingIntent)
                    if (identifier > 99) return
                }
                cal.time = baby.birthdayDate
                cal.set(GregorianCalendar.HOUR_OF_DAY, hour)
                cal.set(GregorianCalendar.MINUTE, minute)
                cal.add(GregorianCalendar.MONTH, 18)
                if (cal.compareTo(now) > 0) {
                    identifier += 1
                    val intent = Intent(context, LocalNotificationReceiver::class.java)
                    intent.putExtra("title", baby.nickname)
                    intent.putExtra("text", "1歳半になりました。予防接種のスケジュールを確認しましょう")
                    intent.putExtra("notification_id", identifier)
                    val pendingIntent = PendingIntent.getBroadcast(context, identifier, intent, 0)
                    am.setExact(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pendingIntent)
                    if (identifier > 99) return
                }
            }
        }

        private fun clearAllNotifications(context: Context) {
            // Request codes 0 through 100 cover every id the register methods can hand out: at
            // most 53 for events and at most 100 for birthdays. This Intent carries no extras, yet
            // it matches the scheduled ones because PendingIntent matching ignores extras.
            for (i in 0..100) {
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, LocalNotificationReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(context, i, intent, 0)
                // Cancelling the PendingIntent itself, and not only the alarm, stops getBroadcast
                // from returning it with stale extras during the next registration.
                pendingIntent.cancel()
                am.cancel(pendingIntent)
            }
        }

        /**
         * Removes notifications already on screen. Scheduled alarms remain and will still post
         * later.
         */
        fun clear(context: Context) {
            NotificationManagerCompat.from(context).let {
                it.cancelAll()
            }
        }
    }

}
