package com.galrario.fontpicker

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.fonts.FontService
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.FragmentListBinding
import unnamed.HostActivity

/** The app as its user starts it, with the font service stand-in serving [catalogue] (a test resource or a JSON array). */
class FontScreen(catalogue: String = "catalogue.json") : AutoCloseable {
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
        pointAt(url)
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        return this
    }

    val binding get() = (activity.fragmentManager.fragments.single() as unnamed.BaseFragment<*>).binding as FragmentListBinding

    /** Runs the main looper until [condition] holds. */
    fun until(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("The screen never got there")
    }

    /** The texts of the list's rows, each row's texts joined by " | ". */
    fun rows(): List<String> {
        val list = binding.fontList
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        return (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" | ") }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    override fun close() = service.close()
}
