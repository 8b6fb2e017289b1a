/*
 * Launches the app, lets the hub advertise and waits with host.idle(1). It then prints the class
 * and texts of the screen in front and saves its drawn window as target/start.png. The native
 * graphics mode lets the window draw real pixels into the bitmap.
 */
package ins.app.dotproject

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import peripherals.Peripherals

/** Starts the app in its host: the README's start command runs this, the test command does not. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val host = Host()
        host.launch()
        Peripherals.advertise()
        host.idle(1)
        // Uses the activity that the start screen opened, or the start screen itself when none was
        // opened.
        val activity = host.follow() ?: host.activity
        println("Showing: ${activity.javaClass.name}")
        host.texts().forEach { println("  $it") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window drawn to target/start.png")
    }
}
