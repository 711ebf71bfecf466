/*
 * Checks the list screen's loading, empty, error and pull-to-refresh states against a local font
 * service run by FontScreen. Most tests start the screen through the helper. The first test builds
 * HostActivity step by step so it can see the progress indicator before the activity starts. until
 * polls because the list loads and typefaces are fetched in the background.
 */
package com.galrario.fontpicker.ui.screen.list

import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.galrario.fontpicker.FontScreen
import com.galrario.fontpicker.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.HostActivity

@RunWith(RobolectricTestRunner::class)
class ListScreenTest {
    /**
     * lateinit because each test builds the screen its own way; the After method needs every test
     * to assign it.
     */
    private lateinit var screen: FontScreen

    @After
    fun close() = screen.close()

    @Test
    fun opensWithTheIndicatorThenShowsTheHeaderAndOneRowPerFont() {
        screen = FontScreen()
        // Done before the activity is created, ahead of its first load.
        screen.pointAt(screen.service.url)
        val controller = Robolectric.buildActivity(HostActivity::class.java).create()
        screen.activity = controller.get()
        // Right after create, before start, the progress indicator is already visible.
        assertEquals(View.VISIBLE, screen.binding.progress.visibility)
        controller.start().resume().visible()
        screen.until { screen.binding.progress.visibility == View.GONE }
        val preview = screen.context.getString(R.string.preview_text)
        // Rows read as the header, then each family and its preview text joined by a bar.
        assertEquals(listOf(screen.context.getString(R.string.list_header), "Abel | $preview", "Cormorant | $preview", "Space Mono | $preview"),
            screen.rows())
        assertEquals("Font Picker", screen.binding.toolbar.title)
        val list = screen.binding.fontList
        // Once fetched, the typefaces differ from DEFAULT, and the regular file is left in the
        // cache folder.
        screen.until { screen.rows().isNotEmpty() && (1..3).none { list.getChildAt(it).findViewById<TextView>(R.id.preview).typeface == Typeface.DEFAULT } }
        assertEquals(334268L, File(screen.context.cacheDir, "fonts/Cormorant-regular.ttf").length())
    }

    @Test
    fun aServiceWithNoFontsShowsTheEmptyView() {
        // With "[]" as the service's list, only the header row remains beside the empty view.
        screen = FontScreen("[]").start()
        screen.until { screen.binding.emptyView.visibility == View.VISIBLE }
        assertEquals(1, screen.rows().size)
    }

    @Test
    fun anUnreachableServiceShowsTheErrorAndRetryLoadsAgain() {
        screen = FontScreen()
        // A helper whose service is closed straight away gives a URL that nothing listens on, so
        // the first load fails.
        screen.start(FontScreen("[]").apply { close() }.service.url)
        val error = screen.binding.errorView.root
        screen.until { error.visibility == View.VISIBLE }
        // The error message includes the host that could not be reached.
        assertTrue(error.findViewById<TextView>(R.id.error_message).text.contains("127.0.0.1"))
        // Pointing at the live service before retry lets the reload succeed and hide the error.
        screen.pointAt(screen.service.url)
        error.findViewById<View>(R.id.retry_button).performClick()
        screen.until { screen.rows().size == 4 }
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun pullingTheListDownReloadsIt() {
        screen = FontScreen().start()
        screen.until { screen.rows().size == 4 }
        val swipe = screen.binding.swipeRefresh
        val time = SystemClock.uptimeMillis()
        // A down, two moves far downward and an up, all at the same time, form a pull long enough
        // to start a refresh.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 1500f, MotionEvent.ACTION_UP to 1500f)) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0))
        }
        assertTrue(swipe.isRefreshing())
        // The second list request is the reload; the wait also covers the spinner stopping.
        screen.until { screen.service.listRequests.get() == 2 && !swipe.isRefreshing() }
        assertEquals(4, screen.rows().size)
    }
}
