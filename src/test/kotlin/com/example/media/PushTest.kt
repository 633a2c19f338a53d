/*
 * Feeds RemoteMessage bundles and new tokens straight into MediaFirebaseMessagingService. It
 * checks the notifications posted through NotificationManager and the tokens that reach the stub's
 * pushTokens map. Messages carrying gcm.n.* keys post a notification whose channel and tap target
 * follow the type key, while data-only messages post nothing. Token registration depends on
 * whether AuthRepository holds a session.
 */
package com.example.media

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.example.media.stubs.PortalStub
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MediaFirebaseMessagingService and PushRegistrar, driven as FCM would drive them. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val stub = TestEnv.stub
    /**
     * JUnit creates a new test instance per test, so each test gets its own created service.
     */
    private val service = Robolectric.buildService(MediaFirebaseMessagingService::class.java).create().get()
    private val notifications
        get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Every pair becomes a string extra in the Bundle the RemoteMessage wraps.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun mailMessageBecomesNotificationOpeningMail() {
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Nieuwe mail", "gcm.n.body" to "Van Piet", "type" to "mail"))
        // single() also asserts that exactly one notification was posted.
        val n = notifications.single()
        assertEquals("email", n.channelId)
        assertEquals("Nieuwe mail", n.title())
        assertEquals("Van Piet", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MailActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun appUpdateCarriesInstallActionAndDataOnlyShowsNothing() {
        // A message with only data keys posts no notification.
        service.onMessageReceived(message("type" to "mail", "subject" to "zonder melding"))
        assertEquals(0, notifications.size)

        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.body" to "Versie 9 staat klaar", "type" to "app_update", "download_url" to "/downloads/media-9.apk"))
        val n = notifications.single()
        assertEquals("app_updates", n.channelId)
        assertEquals(service.getString(R.string.app_name), n.title())
        // The relative download_url is resolved against stub.baseUrl. Both the tap intent and the
        // install action open that URL with ACTION_VIEW.
        val url = "${stub.baseUrl}/downloads/media-9.apk"
        assertEquals(url, shadowOf(n.contentIntent).savedIntent.dataString)
        val action = n.actions.single()
        assertEquals(service.getString(R.string.app_update_notification_action), action.title.toString())
        val install = shadowOf(action.actionIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(url, install.dataString)

        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.body" to "Je film is toegevoegd", "type" to "movie_request", "movie_id" to "7"))
        // A movie_request message goes to the movie_requests channel, and tapping it opens
        // MyRequestsActivity.
        val movie = notifications.first { it.channelId == "movie_requests" }
        assertEquals(MyRequestsActivity::class.java.name, shadowOf(movie.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun newTokenIsRegisteredOnlyWithSession() {
        // After logout the first token arrives with no session.
        AuthRepository.logout()
        service.onNewToken("token-without-session")

        val name = "push${System.nanoTime()}"
        stub.addUser(PortalStub.User(name, "secret12", null))
        TestEnv.login(name)
        service.onNewToken("token-$name")
        TestEnv.waitUntil(message = "token stored") { stub.pushTokens[name] == "token-$name" }
        // The session-less token was never stored under any user.
        assertFalse("token-without-session" in stub.pushTokens.values)
    }
}
