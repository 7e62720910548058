package taldelin.wedmingo

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import taldelin.wedmingo.view.auth.AuthActivity
import java.io.File

/**
 * The start (not part of the test run): boots the app from its launcher, lets the main looper
 * settle, prints the screen shown and saves it as a PNG. See README, "Start".
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTestBase() {
    @Test
    fun start() {
        val activity = start(AuthActivity::class.java)
        val screen = activity.window.decorView
        println("Shown: ${activity.javaClass.name}")
        texts(screen).filter { it.isNotBlank() }.forEach { println("  text: $it") }
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        val file = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
