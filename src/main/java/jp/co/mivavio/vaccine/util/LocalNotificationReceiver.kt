/*
 * Turns a fired alarm broadcast into a visible notification. It reads the title, text and id from
 * the "title", "text" and "notification_id" extras that NotificationManager's register methods put
 * on each alarm. It posts the notification on NotificationManager.channelId, which readyChannel
 * creates on Android O and later.
 */
package jp.co.mivavio.vaccine.util

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import jp.co.mivavio.vaccine.InitialActivity
import jp.co.mivavio.vaccine.R

class LocalNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        context ?: return
        // A tap opens the app at its launcher, which routes to the setup or the main screen.
        val pendingIntent = PendingIntent.getActivity(context, 0, Intent(context, InitialActivity::class.java), 0)

        val builder = NotificationCompat.Builder(context, NotificationManager.channelId)
            .setSmallIcon(R.drawable.menu_baby_icon)
            .setContentTitle(intent?.getStringExtra( "title"))
            .setContentText(intent?.getStringExtra("text"))
            .setCategory(Notification.CATEGORY_EVENT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        // A missing id falls back to 0, which registration never hands out because its ids start
        // at 1. Posting under the alarm's own id means a second notify with that id replaces the
        // notification already shown.
        val notificationId = intent?.getIntExtra("notification_id", 0) ?: 0
        Log.d("NotificationReceiver", "on receive : $notificationId")
        NotificationManagerCompat.from(context).also {
            it.notify(notificationId, builder.build())
        }
    }

}
