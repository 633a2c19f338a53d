package com.example.media

import android.os.Looper
import com.example.media.stubs.FakeAndroidKeyStore
import com.example.media.stubs.PortalStub
import org.robolectric.Shadows.shadowOf

/** One portal stand-in per test JVM, the host setting pointed at it, and main-looper waiting. */
object TestEnv {
    /** Server-bound waits allow for the shared Dovecot's login stalls (seen up to ~20 s while others' logins fail). */
    const val SERVER_WAIT = 60_000L

    val stub: PortalStub by lazy {
        FakeAndroidKeyStore.install()
        PortalStub().start().also { System.setProperty("media.server", it.baseUrl) }
    }

    /** Logs [username] in on the stand-in and stores the session as the login screen does. */
    fun login(username: String = "tester"): String {
        val session = stub.newSession(username)
        val user = stub.users.getValue(username)
        AuthRepository.storeSession(
            session,
            PortalUser(user.username, user.email, "$username@portal.example", user.admin, true),
        )
        return session
    }

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 15_000, message: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $message")
            Thread.sleep(20)
        }
    }
}
