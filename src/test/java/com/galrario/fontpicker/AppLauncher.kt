package com.galrario.fontpicker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the app under Robolectric against the font service stand-in, prints what the screen shows
 * and writes target/screen.png. Run it with `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() = FontScreen().use { screen ->
        screen.start()
        // The first wait is for the loading indicator to go; the second needs more than one child,
        // because the first row is the header.
        screen.until { screen.binding.progress.visibility == View.GONE }
        screen.until { screen.binding.fontList.childCount > 1 }
        val decor = screen.activity.window.decorView
        // Prints one line per visible view, indented two spaces per level.
        show(decor, "")
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // Draws the decor view into a bitmap the size of the window.
        decor.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${decor.width}x${decor.height} -> target/screen.png")
    }

    private fun show(view: View, indent: String) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Only views with a positive id get a name; views without an id have a negative id and
        // show none.
        val id = if (view.id > 0) " #" + view.resources.getResourceEntryName(view.id) else ""
        // Views with empty text show no quotes at all.
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it), "$indent  ") }
    }
}
