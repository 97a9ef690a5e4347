/*
 * Registers the app's notification channels on Android 8.0 and later. createChannels first removes
 * the two listed ids if the system still has them, then creates a low-importance channel without
 * badges and a default-importance main channel. Ids, names and descriptions for both new channels
 * come from string resources.
 */
package app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import res.AppStrings

object NotificationChannels {
   // Channels that are deleted before the current ones are created
   private val channelIds = arrayOf(
    "limetaxi_drver_notification_channel_id87",
    "limetaxi_driver_notification_wo_show_badge_channel_id87"
   )

   private fun createMainChannel(context: Context) {
      val channel = NotificationChannel(
       context.getString(AppStrings.main_channel_id),
       context.getString(AppStrings.main_channel_name),
       NotificationManager.IMPORTANCE_DEFAULT
      )
      channel.description = context.getString(AppStrings.main_channel_description)
      val notificationManager = context.getSystemService(NotificationManager::class.java)
      notificationManager.createNotificationChannel(channel)
   }

   private fun createSilentChannel(context: Context) {
      val channel = NotificationChannel(
       context.getString(AppStrings.silent_channel_id),
       context.getString(AppStrings.silent_channel_name),
       NotificationManager.IMPORTANCE_LOW
      )
      channel.description = context.getString(AppStrings.silent_channel_description)
      // Badges are turned off for this channel, and the system keeps this setting from the first
      // time the channel is created.
      channel.setShowBadge(false)
      val notificationManager = context.getSystemService(NotificationManager::class.java)
      notificationManager.createNotificationChannel(channel)
   }

   private fun deleteOldChannels(context: Context) {
      val manager = context.getSystemService(NotificationManager::class.java)
      for (id in channelIds) {
         // The existence check skips ids that are already gone, so repeated calls do no extra
         // work.
         if (manager.getNotificationChannel(id) != null) manager.deleteNotificationChannel(id)
      }
   }

   fun createChannels(context: Context) {
      // NotificationChannel exists only from API 26, so on older devices the whole method does
      // nothing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         deleteOldChannels(context)
         createSilentChannel(context)
         createMainChannel(context)
      }
   }
}
