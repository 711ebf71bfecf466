package com.galrario.fontpicker

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import com.google.fonts.FontService
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.FragmentListBinding
import unnamed.HostActivity

/** The app as its user starts it, with the font service stand-in serving [catalogue] (a test resource or a JSON array). */
class FontScreen(catalogue: String = "catalogue.json") : AutoCloseable {
    /**
     * The folder is located through catalogue.json, and any other catalogue name is read from that
     * same folder.
     */
    private val folder = File(javaClass.getResource("/fontservice/catalogue.json")!!.toURI()).parentFile
    val service = FontService(
        Json.parseToJsonElement(if (catalogue.startsWith("[")) catalogue else File(folder, catalogue).readText()) as JsonArray, folder
    )
    val context: Context = RuntimeEnvironment.getApplication()
    lateinit var activity: HostActivity

    fun pointAt(url: String) =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("font_service_url", url).commit()

    /** Starts the app; [url] is where the font service setting points. */
    fun start(url: String = service.url): FontScreen {
        // The setting is written before the activity is built, because the app reads the address
        // while starting.
        pointAt(url)
        // setup takes the activity through create, start and resume before returning it.
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        return this
    }

    /**
     * single() throws unless exactly one fragment is attached.
     */
    val binding get() = (activity.fragmentManager.fragments.single() as unnamed.BaseFragment<*>).binding as FragmentListBinding

    /** Runs the main looper, its clock going on, until [condition] holds. */
    fun until(condition: () -> Boolean) {
        // Up to 1000 rounds, each advancing looper time by 10 ms and then sleeping 10 ms of real
        // time so other threads can progress; that gives about 10 s of looper time before failing.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("The screen never got there")
    }

    /** The rows' first texts, without the header. */
    val families get() = rows().drop(1).map { it.substringBefore(" | ") }

    /** Picks the options with these [labels] in the open sheet or dialog, and confirms it. */
    fun pick(vararg labels: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        for (label in labels) {
            // Waits until the option has been drawn, since the dialog's list may fill in later.
            until { views(dialog.window!!.decorView).any { it is CheckedTextView && it.text == label } }
            views(dialog.window!!.decorView).first { it is CheckedTextView && it.text == label }.performClick()
            // A condition that is already true still advances the looper one 10 ms step, letting
            // the click's handlers run.
            until { true }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { true }
    }

    /**
     * Depth-first, with the root first and then each child's subtree in order.
     */
    fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** The texts of the list's rows, each row's texts joined by " | ". */
    fun rows(): List<String> {
        val list = binding.fontList
        // Measures and lays out the list at 480 by 2000 so its rows exist even when no real frame
        // has been drawn.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        // Each row's TextViews are joined in tree order, including the header row.
        return (0 until list.childCount).map { row -> views(list.getChildAt(row)).filterIsInstance<TextView>().joinToString(" | ") { it.text } }
    }

    override fun close() = service.close()

    companion object {
        /** The text that [view] draws; "" when it draws text of no size. */
        fun drawnText(view: View): String {
            var text = ""
            view.draw(object : Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)) {
                override fun drawText(drawn: String, x: Float, y: Float, paint: Paint) {
                    // The last drawText call wins, and a call whose paint has text size 0 counts
                    // as no text.
                    text = if (paint.textSize == 0f) "" else drawn
                }
            })
            return text
        }
    }
}
