package jp.co.mivavio.vaccine.util

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import jp.co.mivavio.vaccine.AppTestBase
import jp.co.mivavio.vaccine.InitialActivity
import jp.co.mivavio.vaccine.MainActivity
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.realm.VaccineType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class ReminderTest : AppTestBase() {

    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)

    private fun day(offset: Int, hour: Int = 0) = Calendar.getInstance().apply {
        add(Calendar.DATE, offset); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    private fun Calendar.number() = get(Calendar.YEAR) * 10000 + (get(Calendar.MONTH) + 1) * 100 + get(Calendar.DATE)

    @Test
    fun onStopSchedulesRemindersAtTheReminderHourAndTheFiredOneIsPosted() {
        val birth = day(-5)
        val baby = guestBaby(birthday = birth.number())
        // Booked at 14:00 in ten days; the reminder hour is 9:00 (Calendar.HOUR would give 21:00).
        vaccineEvent(baby, VaccineGroup(VaccineType.HIB, 0), day(10).number(), done = false, hour = 14)
        vaccineEvent(baby, VaccineGroup(VaccineType.BCG, 0), day(5).number(), done = true)
        prefs.edit().putInt("notification_hour", 9).putInt("notification_minute", 0).commit()

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()

        val byTime = alarms.associateBy { it.triggerAtMs }
        val doseAt = listOf(10, 9, 3).map { day(it, 9).timeInMillis }
        val birthdayAt = listOf(1, 11, 12, 18).map { (birth.clone() as Calendar).apply { add(Calendar.MONTH, it); set(Calendar.HOUR_OF_DAY, 9) }.timeInMillis }
        // Three reminders for the booked dose, none for the done one; 11 monthly + 1 year + 18 months.
        assertEquals(3 + 13, alarms.size)
        assertTrue(byTime.keys.containsAll(doseAt + birthdayAt))

        val fired = shadowOf(byTime.getValue(doseAt[0]).operation).savedIntent
        LocalNotificationReceiver().onReceive(app, fired)
        val posted = notifications.allNotifications.single()
        assertEquals("はな", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("本日、予防接種の予定があります", posted.extras.getString(Notification.EXTRA_TEXT))
        // Tapping it opens the app at its launcher.
        posted.contentIntent.send()
        assertEquals(InitialActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)

        // Back on screen, shown reminders are cleared; the week-before switch off drops that alarm.
        controller.restart()
        assertEquals(0, notifications.allNotifications.size)
        prefs.edit().putBoolean("enable_one_week_ago_notification", false).commit()
        controller.pause().stop()
        assertEquals(2 + 13, alarms.size)
        assertTrue(day(3, 9).timeInMillis !in alarms.map { it.triggerAtMs })
    }

    @Test
    fun babyWithoutBirthdayStillGetsDoseRemindersOnStop() {
        val baby = guestBaby(birthday = 0)
        vaccineEvent(baby, VaccineGroup(VaccineType.HIB, 0), day(10).number(), done = false)

        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()

        assertEquals(listOf(10, 9, 3).map { day(it, 9).timeInMillis }.toSet(), alarms.map { it.triggerAtMs }.toSet())
    }
}
