// The start example (not a test): does the host's part of running the app. Robolectric, through
// HostRunner with the stand-ins, boots MetroApp and MainActivity on a phone-sized screen; the
// screen it shows is drawn (native graphics) into a PNG whose path is printed.
// Run it with: mvn -q test-compile exec:exec   (-Dscreenshot=<file.png> picks the file)
// With -Dmobile=<number> it first goes through the agreement and sign-up as a user does (Google
// sign-in and registration answered by the stand-ins) and shows the main app.
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import com.cyvivan.poster.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.cyvivan.poster.waitForText
import org.junit.Rule
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.HostRunner

object AppHost {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(Request.method(Screen::class.java, "show"))
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(HostRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    class Screen {
        @get:Rule val compose = createAndroidComposeRule<MainActivity>()

        @Test
        fun show() {
            System.getProperty("mobile").orEmpty().takeIf { it.isNotBlank() }?.let { mobile ->
                compose.onNode(isToggleable()).performClick()
                compose.onNodeWithText("Accept & Continue").performClick()
                compose.onNodeWithText("Sign in with Google").performClick()
                compose.waitForText("Signed in as")
                compose.onNodeWithText("Mobile number").performTextInput(mobile)
                compose.onNodeWithText("Finish").performClick()
                compose.waitForText("Home", substring = false)
            }
            compose.waitForIdle()
            val activity = compose.activity
            val view = activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            val out = File(System.getProperty("screenshot", "target/screen.png")).absoluteFile
            out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot of the screen shown: ${out.path}")
        }
    }
}
