/*
 * Receives push messages and turns them into notifications. Each message picks a channel and a tap
 * target from its "type" data field: app updates open the download URL, mail opens MailActivity,
 * and anything else opens MyRequestsActivity. App-update notifications also carry an install
 * action. When the push token changes, it is sent to MovieRequestRepository, but only if
 * AuthRepository has a session, and the call runs in the service's own coroutine scope.
 */
package com.example.media

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MediaFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed token registration from cancelling later ones, and
     * Dispatchers.IO keeps the call off the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title ?: getString(R.string.app_name)
        // A message with no notification body, such as a data-only push, is dropped with no
        // notification shown.
        val body = message.notification?.body ?: return
        showNotification(title, body, message.data)
    }

    override fun onNewToken(token: String) {
        val sessionId = AuthRepository.sessionId()?.trim().orEmpty()
        // With no session or a blank token, nothing is registered. The token is not stored for
        // later.
        if (sessionId.isEmpty() || token.isBlank()) return
        serviceScope.launch {
            MovieRequestRepository.registerPushToken(sessionId, token)
        }
    }

    private fun showNotification(title: String, body: String, data: Map<String, String>) {
        val type = data["type"].orEmpty()
        // Any type other than "app_update" or "mail", including a missing one, falls through to
        // the movie_requests channel.
        val isAppUpdate = type == "app_update"
        val isMail = type == "mail"
        val channelId = when {
            isAppUpdate -> "app_updates"
            isMail -> "email"
            else -> "movie_requests"
        }
        val manager = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26, so older devices post straight to the
        // builder's channel id. Mail gets high importance and all other channels get default
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = when {
                isAppUpdate -> getString(R.string.app_update_notification_channel)
                isMail -> getString(R.string.mail_notification_channel)
                else -> "Filmverzoekjes"
            }
            val importance = if (isMail) {
                NotificationManager.IMPORTANCE_HIGH
            } else {
                NotificationManager.IMPORTANCE_DEFAULT
            }
            manager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    channelName,
                    importance,
                )
            )
        }
        // Resolved for every message, but the URL is used only on the app-update paths.
        val downloadUrl = AppUpdateHelper.resolveDownloadUrl(data["download_url"])
        val movieId = data["movie_id"]?.toIntOrNull()
        val openIntent = when {
            isAppUpdate -> Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
            isMail -> Intent(this, MailActivity::class.java)
            movieId != null && movieId > 0 -> Intent(this, MyRequestsActivity::class.java)
            else -> Intent(this, MyRequestsActivity::class.java)
        }.apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The app-update intent starts an outside viewer from a service context, so it needs a
            // new task.
            if (isAppUpdate) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val pending = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pending)
            .setAutoCancel(true)
        if (isAppUpdate) {
            val installIntent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Request code 1 differs from the content intent's 0. This keeps the install action a
            // separate PendingIntent even when its intent matches the content intent on app
            // updates.
            val installPending = PendingIntent.getActivity(
                this,
                1,
                installIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            notification.addAction(
                0,
                getString(R.string.app_update_notification_action),
                installPending,
            )
        }
        // Taking the time modulo Int.MAX_VALUE keeps the id within Int range, so toInt cannot
        // wrap. Each notification normally gets a fresh id and stacks instead of replacing the
        // previous one.
        manager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification.build())
    }
}
