/*
 * Sends the device's Firebase messaging token to the movie request repository, but only when a
 * non-blank session id exists. Token retrieval is bridged from a Firebase task into a suspend
 * call.
 */
package com.example.media

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.messaging.FirebaseMessaging

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

object PushRegistrar {

    /**
     * Registers the FCM token with the movie API when a session exists.
     */
    suspend fun registerToken(activity: AppCompatActivity) {
        val session = AuthRepository.sessionId()?.trim().orEmpty()
        if (session.isEmpty()) return
        try {
            // A failed token task resumes with null, so registration quietly stops; other
            // exceptions are swallowed too.
            val token = fetchFcmToken() ?: return
            MovieRequestRepository.registerPushToken(session, token)
        } catch (_: Exception) {
            // best-effort
        }
    }

    private suspend fun fetchFcmToken(): String? =
        suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    cont.resume(if (task.isSuccessful) task.result else null)
                }
        }
}
