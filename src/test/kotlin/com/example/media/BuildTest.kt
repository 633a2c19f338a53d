/*
 * Checks that VpnActivity started without a session still inflates its layout, with the toolbar
 * found, and then finishes, and that two resource ids map to their package-qualified names.
 */
package com.example.media

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    @Test
    fun vpnScreenWithoutSessionInflatesItsLayoutAndFinishes() {
        TestEnv.stub
        // Logging out right before the build makes the activity start with no session, the case
        // under test.
        AuthRepository.logout()
        val controller = Robolectric.buildActivity(VpnActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(activity.findViewById<View>(R.id.toolbar) != null)
        assertTrue(activity.isFinishing)
        // the packaged resource table keeps R.java's ids
        val res = RuntimeEnvironment.getApplication().resources
        assertEquals("com.example.media:layout/activity_vpn", res.getResourceName(R.layout.activity_vpn))
        assertEquals("com.example.media:style/Theme.Media.AlertDialog", res.getResourceName(R.style.Theme_Media_AlertDialog))
    }
}
