/*
 * Drives the font list screen through the FontScreen helper to check favourites, the favourites
 * filter, downloading the marked fonts, clearing the font cache and the custom preview text. Each
 * test waits until the list shows its header plus three font rows. It then acts through row clicks
 * or toolbar menu items and polls with until for the result, since loading and typeface fetching
 * finish in the background. Marked families show a star before their name in the families list.
 */
package com.galrario.fontpicker.ui.screen.list

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Typeface
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galrario.fontpicker.FontScreen
import com.galrario.fontpicker.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FavouritesAndMenuTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own screen, and the After
     * method closes it.
     */
    private val screen = FontScreen().start()

    init {
        // The four rows are the header and the three font rows that the tests below tap and read.
        screen.until { screen.rows().size == 4 }
    }

    @After
    fun close() = screen.close()

    /**
     * Searches children from index 1 on because child 0 is the header; first() throws if no row
     * shows the given family name.
     */
    private fun tap(family: String) {
        val list = screen.binding.fontList
        (1 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.family_name).text == family }.performClick()
    }

    /**
     * Takes the preview text views of children 1 to 3, the three font rows below the header.
     */
    private fun previews() = screen.rows().let { (1..3).map { screen.binding.fontList.getChildAt(it).findViewById<TextView>(R.id.preview) } }

    @Test
    fun tappingARowMarksItsFontAndTheMarksAreKept() {
        tap("Abel")
        // Tapping marks Abel, which then shows with a star before its name.
        screen.until { screen.families == listOf("★ Abel", "Cormorant", "Space Mono") }
        // Finishing and starting the activity again checks that the marks outlive the activity.
        screen.activity.finish()
        screen.start()
        screen.until { screen.families == listOf("★ Abel", "Cormorant", "Space Mono") }
        tap("★ Abel")
        // Tapping the starred row unmarks it, so the star goes.
        screen.until { screen.families.first() == "Abel" }
    }

    @Test
    fun favouriteFilterShowsOnlyTheMarkedFontsUntilTappedAgain() {
        tap("Cormorant")
        // The filter toggles: the first click keeps only marked families, the second shows all
        // three again.
        screen.binding.favouriteFilter.performClick()
        screen.until { screen.families == listOf("★ Cormorant") }
        screen.binding.favouriteFilter.performClick()
        screen.until { screen.families.size == 3 }
    }

    @Test
    fun downloadingTheFavouritesSavesTheirFilesAndOpensTheFolder() {
        // The download button stays hidden while no font is marked.
        assertEquals(View.GONE, screen.binding.downloadFavouriteFonts.visibility)
        tap("Cormorant")
        screen.until { screen.binding.downloadFavouriteFonts.visibility == View.VISIBLE }
        // With checkActivities(true), starting an activity that no installed app handles throws,
        // as on a device. The first click comes before any folder viewer is registered and ends in
        // the download toast.
        shadowOf(screen.activity.application).checkActivities(true)
        screen.binding.downloadFavouriteFonts.performClick()
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Fonts")
        screen.until { ShadowToast.getTextOfLatestToast() == "Downloaded 2 font files. The files are in ${folder.path}." }
        // One family gives two files, its regular and 700 weights, with the byte sizes of the
        // files served in the test.
        assertEquals(334268L, File(folder, "Cormorant-regular.ttf").length())
        assertEquals(254960L, File(folder, "Cormorant-700.ttf").length())
        val openFolder = Intent(Intent.ACTION_VIEW).setDataAndType(ListFragment.fontsFolderUri, DocumentsContract.Document.MIME_TYPE_DIR)
        // Registering a handler for the folder intent lets the second click open the folder; the
        // test waits until that intent is the next one started.
        shadowOf(screen.activity.packageManager).addResolveInfoForIntent(openFolder,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "files"; name = "files.Browser" } })
        screen.binding.downloadFavouriteFonts.performClick()
        screen.until { shadowOf(screen.activity).peekNextStartedActivity()?.data == ListFragment.fontsFolderUri }
    }

    @Test
    fun clearCacheShowsTheDefaultTypefaceUntilTheFilesAreFetchedAgain() {
        // Waits for all three previews to get their fetched typefaces first, so any return to
        // DEFAULT after the clear is caused by it.
        screen.until { previews().none { it.typeface == Typeface.DEFAULT } }
        screen.binding.toolbar.menu.performIdentifierAction(R.id.clear_cache, 0)
        // Right after the menu action the cached file is gone and the previews already show
        // DEFAULT, before the files are fetched again.
        assertFalse(File(screen.context.cacheDir, "fonts/Abel-regular.ttf").exists())
        assertEquals(listOf(Typeface.DEFAULT, Typeface.DEFAULT, Typeface.DEFAULT), previews().map { it.typeface })
        screen.until { previews().none { it.typeface == Typeface.DEFAULT } }
    }

    @Test
    fun customPreviewTextShowsInEveryPreviewAndABlankOneKeepsTheDefault() {
        // Each pair is what is typed and what the previews then show; a blank entry of only spaces
        // leaves the default preview text string.
        for ((typed, shown) in listOf("Hello fonts" to "Hello fonts", "  " to screen.context.getString(R.string.preview_text))) {
            screen.binding.toolbar.menu.performIdentifierAction(R.id.custom_preview_text, 0)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The dialog's EditText is found by walking its decor view; single() throws if there
            // is none or more than one.
            screen.views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(typed)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            screen.until { previews().all { it.text == shown } }
        }
    }
}
