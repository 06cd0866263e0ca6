// The start example (not a test): does the host's part of running the app. Robolectric, through
// HostRunner with the stand-ins, boots MetroApp and MainActivity on a phone-sized screen; the
// screen it shows is drawn (native graphics) into a PNG whose path is printed.
// Run it with: mvn -q test-compile exec:exec   (-Dscreenshot=<file.png> picks the file)
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.cyvivan.poster.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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
        @Test
        fun show() {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val view = activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            val out = File(System.getProperty("screenshot", "target/screen.png")).absoluteFile
            out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot of the start screen: ${out.path}")
        }
    }
}
