/*
 * Checks the list screen's search, sort, category, language and thickness filters through the
 * FontScreen helper. Each filter button opens a dialog; pick chooses entries there and confirms.
 * until then polls until the family list matches, since the list refreshes in the background. The
 * filter count badge and the reset container follow how many filters are active. Sort and category
 * choices are also checked to survive a restart of the activity.
 */
package com.galrario.fontpicker.ui.screen.list

import android.view.View
import android.widget.CheckedTextView
import android.widget.EditText
import com.galrario.fontpicker.FontScreen
import com.galrario.fontpicker.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ListFiltersTest {
    private val screen = FontScreen().start()

    init {
        screen.until { screen.rows().size == 4 }
    }

    @After
    fun close() = screen.close()

    /**
     * Opens the toolbar search, waits for its action view to expand and types into its only
     * EditText; no submit is needed for the list to filter.
     */
    private fun search(text: String) {
        screen.binding.toolbar.findViewById<View>(R.id.search).performClick()
        screen.until { screen.isSearchOpen() }
        screen.views(screen.binding.toolbar).filterIsInstance<EditText>().single().setText(text)
    }

    private fun FontScreen.isSearchOpen() = binding.toolbar.menu.findItem(R.id.search).isActionViewExpanded

    @Test
    fun searchKeepsTheFamiliesWithTheTextAndClosingItShowsAllAgain() {
        // Upper-case CORM still keeps Cormorant, so matching ignores case.
        search("CORM")
        screen.until { screen.families == listOf("Cormorant") }
        val menu = screen.binding.toolbar.menu
        // While search is open, the clear cache and preview text items are hidden.
        assertFalse(menu.findItem(R.id.clear_cache).isVisible || menu.findItem(R.id.custom_preview_text).isVisible)
        // The first back press only closes search and brings the menu items back; only the second
        // finishes the activity.
        screen.activity.onBackPressed()
        screen.until { screen.families.size == 3 }
        assertTrue(menu.findItem(R.id.clear_cache).isVisible && menu.findItem(R.id.custom_preview_text).isVisible)
        assertFalse(screen.isSearchOpen() || screen.activity.isFinishing)
        screen.activity.onBackPressed()
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun sortAndCategoryChoicesApplyAndAreRestoredWhenTheAppStartsAgain() {
        screen.binding.sortFilter.performClick()
        // Waits until the sort dialog shows Name checked, the choice in force before picking.
        screen.until { screen.views(ShadowDialog.getLatestDialog().window!!.decorView).any { it is CheckedTextView && it.isChecked && it.text == "Name" } }
        screen.pick("Popularity")
        // With Popularity sort each family gets a dot and a number, and rows are ordered by that
        // number ascending: 3, 12, 25.
        screen.until { screen.families == listOf("Cormorant · 3", "Abel · 12", "Space Mono · 25") }
        screen.binding.categoryFilter.performClick()
        // Two categories are picked; Abel drops out since it is in neither.
        screen.pick("serif", "monospace")
        screen.until { screen.families == listOf("Cormorant · 3", "Space Mono · 25") }
        // Finishing and starting again checks that the choices are stored beyond the activity.
        screen.activity.finish()
        screen.start()
        screen.until { screen.families == listOf("Cormorant · 3", "Space Mono · 25") }
    }

    @Test
    fun filtersAreCountedAndResetFiltersClearsThem() {
        screen.binding.languageFilter.performClick()
        screen.pick("cyrillic")
        screen.until { screen.families == listOf("Cormorant") }
        screen.binding.propFilter.performClick()
        // The thickness dialog's first two fields start at 3 and 7; setting the first to 6 adds a
        // second active filter after cyrillic.
        val thickness = screen.views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>()
        assertEquals(listOf("3", "7"), thickness.take(2).map { it.text.toString() })
        thickness[0].setText("6")
        screen.pick()
        screen.until { screen.binding.resetFiltersContainer.visibility == View.VISIBLE }
        assertEquals(listOf("Cormorant"), screen.families)
        // The badge counts active filters: language and thickness make 2.
        assertEquals("2", FontScreen.drawnText(screen.binding.filterCount))
        screen.binding.resetFilters.performClick()
        screen.until { screen.families.size == 3 && screen.binding.resetFiltersContainer.visibility == View.GONE }
    }

    @Test
    fun clearFiltersInTheEmptyViewBringsTheRowsBack() {
        screen.binding.propFilter.performClick()
        // Setting the first thickness field to 8 and then searching mono leaves no rows, so the
        // empty view shows.
        screen.views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>()[0].setText("8")
        screen.pick()
        search("mono")
        screen.until { screen.binding.emptyView.visibility == View.VISIBLE }
        // Clear filters in the empty view also closes the search, not only the dialog filters.
        screen.binding.clearFiltersButton.performClick()
        screen.until { screen.families.size == 3 }
        assertFalse(screen.isSearchOpen())
    }
}
