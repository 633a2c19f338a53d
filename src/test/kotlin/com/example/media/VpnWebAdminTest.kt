package com.example.media

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.media.stubs.PortalStub
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VpnWebAdminTest {
    /**
     * Builds expected text from the string resources, formatting in the same arguments the app
     * uses, so assertions follow the resources rather than copies of them.
     */
    private fun str(id: Int, vararg args: Any) = RuntimeEnvironment.getApplication().getString(id, *args)

    /** Starts [from], clicks [viewId] and starts the activity that click asked for. */
    private fun <T : Activity> open(from: Class<out Activity>, viewId: Int): T {
        // setup() drives the source activity through create, start and resume, so its views exist
        // and are clickable.
        val start = Robolectric.buildActivity(from).setup().get()
        start.findViewById<View>(viewId).performClick()
        // Pops the intent the click recorded; if the click started nothing synchronously, the null
        // fails this non-null assignment.
        val intent: Intent = shadowOf(start).nextStartedActivity
        // The caller's declared type picks T, so a mismatch surfaces as a ClassCastException at
        // the call site.
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    @Test
    fun vpnCreateShowsStatusWithQrAndSharesConfig() {
        // A random 8-character suffix gives a user with no VPN account yet, so the screen must
        // start in its no-account state.
        val name = "vpn" + UUID.randomUUID().toString().take(8)
        TestEnv.stub.addUser(PortalStub.User(name, "pw", null))
        TestEnv.login(name)
        val activity: VpnActivity = open(HubActivity::class.java, R.id.hub_tile_vpn)
        val noAccount = activity.findViewById<View>(R.id.vpn_no_account)
        // Waiting here first ensures the create button belongs to the settled no-account view.
        TestEnv.waitUntil(message = "no account") { noAccount.visibility == View.VISIBLE }

        activity.findViewById<View>(R.id.vpn_create_btn).performClick()
        val hasAccount = activity.findViewById<View>(R.id.vpn_has_account)
        TestEnv.waitUntil(message = "account") { hasAccount.visibility == View.VISIBLE }
        assertEquals("VPN account aangemaakt voor $name", activity.findViewById<TextView>(R.id.vpn_success).text.toString())
        assertEquals(str(R.string.portal_vpn_title), activity.findViewById<MaterialToolbar>(R.id.toolbar).title)
        assertEquals(View.GONE, noAccount.visibility)
        // The info text holds three lines in order: user, assigned address, creation time.
        val info = activity.findViewById<TextView>(R.id.vpn_account_info).text.toString().lines()
        assertEquals(str(R.string.portal_vpn_user, name), info[0])
        // Keeps the assigned 10.8.0.x address so the config can later be checked for the same
        // address with a /32 mask.
        val ip = Regex("10\\.8\\.0\\.\\d+").find(info[1])!!.value
        assertEquals(str(R.string.portal_vpn_ip, ip), info[1])
        // The formatted resource itself becomes the pattern, with the timestamp's digit shape
        // standing in for the date argument.
        assertTrue(info[2], info[2].matches(Regex(str(R.string.portal_vpn_created, "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"))))
        val qr = activity.findViewById<ImageView>(R.id.vpn_qr)
        assertEquals(View.VISIBLE, qr.visibility)
        val bitmap = (qr.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        // Copies the QR image into an ARGB array, the input RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The decoded text is compared with the downloaded config below, proving the QR encodes
        // exactly that config.
        val qrText = QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
            // a generated image: read as a pure barcode, since finder detection misses about 1 in 100
            mapOf(DecodeHintType.PURE_BARCODE to true),
        ).text

        activity.findViewById<View>(R.id.vpn_download_btn).performClick()
        // peekNextStartedActivity does not consume the intent, so nextStartedActivity on the
        // following line still returns it.
        TestEnv.waitUntil(message = "share") { shadowOf(activity).peekNextStartedActivity() != null }
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // Without the read-grant flag, the receiving app could not open the content URI.
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // Reads through the activity's own resolver, so the URI must resolve inside this app.
        val config = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
        // Checks for the WireGuard sections and the same /32 address shown on screen.
        assertTrue(config, config.startsWith("[Interface]") && "Address = $ip/32" in config && "[Peer]" in config)
        assertEquals(config, qrText)
        assertEquals(str(R.string.portal_vpn_downloaded), activity.findViewById<TextView>(R.id.vpn_success).text.toString())
    }

    @Test
    fun webmailLoadsSsoUrlAndClosesWithoutSession() {
        val session = TestEnv.login("tester")
        val activity: WebmailActivity = open(AccountActivity::class.java, R.id.account_open_webmail)
        val webView = activity.findViewById<WebView>(R.id.webmail_view)
        TestEnv.waitUntil(message = "sso url") { shadowOf(webView).lastLoadedUrl != null }
        val url = shadowOf(webView).lastLoadedUrl
        // The WebView must load the SSO endpoint carrying exactly the session id that
        // TestEnv.login stored.
        assertEquals("${TestEnv.stub.baseUrl}/backend/webmail_sso.php?session_id=$session", url)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())

        // without a session the screen closes
        AuthRepository.logout()
        // With no stored session, the activity finishes during setup and reports this through a
        // toast instead of loading anything.
        val closed = Robolectric.buildActivity(WebmailActivity::class.java).setup().get()
        assertTrue(closed.isFinishing)
        assertEquals(str(R.string.portal_webmail_not_ready), ShadowToast.getTextOfLatestToast())
    }

    /**
     * True only once the WebView's last load is exactly the admin URL; an error or prompt state
     * leaves it false.
     */
    private fun dashboardLoaded(activity: AdminPanelActivity): Boolean =
        shadowOf(activity.findViewById<WebView>(R.id.admin_panel_view)).lastLoadedUrl == "${TestEnv.stub.baseUrl}/admin"

    /** The WebView now holds the admin site's session cookie for the admin URL. */
    private fun assertDashboardCookie() {
        val cookie = CookieManager.getInstance().getCookie("${TestEnv.stub.baseUrl}/admin")
        // orEmpty turns a missing cookie into a failed assertion with an empty message instead of
        // a NullPointerException.
        assertTrue(cookie.orEmpty(), cookie.orEmpty().contains("admin_session="))
    }

    @Test
    fun adminPanelWithRememberedPasswordLoadsDashboard() {
        TestEnv.stub
        CookieManager.getInstance().removeAllCookies(null)
        assertTrue(runBlocking { AuthRepository.login("admin", "adminpass", true) } is PortalResult.Success)
        val activity: AdminPanelActivity = open(AccountActivity::class.java, R.id.account_admin_dashboard)
        TestEnv.waitUntil(message = "dashboard") { dashboardLoaded(activity) }
        // No password prompt is expected here.
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertDashboardCookie()
    }

    @Test
    fun adminPanelPromptsRefusesBlankAndWrongPasswordThenLogsIn() {
        CookieManager.getInstance().removeAllCookies(null)
        TestEnv.login("admin")
        val activity: AdminPanelActivity = open(AccountActivity::class.java, R.id.account_admin_dashboard)
        // Idles the looper so the prompt is showing before it is read. Checks that the prompt
        // names the logged-in user, then enters the password and confirms.
        fun submit(password: String): AlertDialog {
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("admin", dialog.findViewById<TextView>(R.id.admin_password_username)!!.text.toString())
            dialog.findViewById<TextInputEditText>(R.id.admin_password_input)!!.setText(password)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            return dialog
        }
        // Whitespace-only input counts as blank: the dialog stays open and shows the
        // required-password error on its layout.
        val blank = submit("  ")
        assertTrue(blank.isShowing)
        assertEquals(str(R.string.admin_panel_password_required), blank.findViewById<TextInputLayout>(R.id.admin_password_layout)!!.error)

        // A wrong password leaves the dashboard unloaded and shows the error and retry views on
        // the activity.
        submit("wrong")
        val error = activity.findViewById<TextView>(R.id.admin_panel_error)
        val retry = activity.findViewById<View>(R.id.admin_panel_retry)
        TestEnv.waitUntil(message = "error") { error.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, retry.visibility)
        assertFalse(dashboardLoaded(activity))

        // Retry raises a new prompt, which submit picks up as the latest dialog.
        retry.performClick()
        submit("adminpass")
        TestEnv.waitUntil(message = "dashboard") { dashboardLoaded(activity) }
        assertEquals(View.GONE, error.visibility)
        assertDashboardCookie()

        // a non-admin is turned away
        TestEnv.login("tester")
        // With the stored session switched to a non-admin, a fresh admin panel finishes during
        // setup and shows the admin-only toast.
        val refused = Robolectric.buildActivity(AdminPanelActivity::class.java).setup().get()
        assertTrue(refused.isFinishing)
        assertEquals(str(R.string.admin_users_only_admin), ShadowToast.getTextOfLatestToast())
    }
}
