package com.example.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (tools/start.sh), not part of the test suite: starts the portal stand-in, points
 * the host setting at it, launches LoginActivity under Robolectric, prints the texts the screen shows
 * and saves a PNG of it (target/start-login.png, or the path in -Dstart.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class AppStart {
    @Test
    fun start() {
        println("portal stand-in on ${TestEnv.stub.baseUrl} (media.server=${System.getProperty("media.server")})")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        TestEnv.waitUntil(message = "login screen") {
            activity.findViewById<View>(R.id.login_card).isShown ||
                activity.findViewById<View>(R.id.login_version_blocker).isShown
        }
        println("LoginActivity shows:")
        printTexts(activity.window.decorView)

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.png") ?: "target/start-login.png").absoluteFile
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bitmap.width}x${bitmap.height}: $png")
    }

    /** Each shown text (or, when empty, its hint) in layout order. */
    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty().ifBlank { view.hint?.toString().orEmpty() }
            if (text.isNotBlank()) println("  [${view.javaClass.simpleName}] $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
