/*
 * Launches MainActivity under Robolectric with native graphics and draws its window into a PNG.
 * The configured qualifiers fix the screen size and density, and the decor view is drawn onto a
 * bitmap of that size, compressed and written under target.
 */
package com.fenrevio.projectilephysics

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: the host's part only. Robolectric launches MainActivity, the screen is drawn
 * to target/screenshot.png and the file's path is printed. Run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.window.decorView
        // w360dp-h1400dp at xhdpi (2x) gives a 720 by 2800 pixel window after setup.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshot.png").absoluteFile
        // PNG is lossless, so the quality 100 has no effect, and use closes the stream even if
        // compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
