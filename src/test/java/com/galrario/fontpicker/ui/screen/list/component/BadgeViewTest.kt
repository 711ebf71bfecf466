/*
 * Inflates the list fragment layout under the app theme to test its filter count badge by reading
 * what it draws. It draws nothing at first, the number itself for 5, 99+ for 120, and nothing
 * again for -1.
 */
package com.galrario.fontpicker.ui.screen.list.component

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import com.galrario.fontpicker.FontScreen.Companion.drawnText
import com.galrario.fontpicker.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BadgeViewTest {
    @Test
    fun showsTheCountCappedAtItsMaximumAndNothingForMinusOne() {
        val layout = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
            .inflate(R.layout.fragment_list, null)
        val badge = layout.findViewById<BadgeView>(R.id.filter_count)!!
        // Gives the badge a 40 by 40 size, since no parent lays it out here.
        badge.layout(0, 0, 40, 40)
        assertEquals("", drawnText(badge))
        badge.setCount(5)
        assertEquals("5", drawnText(badge))
        badge.setCount(120)
        assertEquals("99+", drawnText(badge))
        badge.setCount(-1)
        assertEquals("", drawnText(badge))
    }
}
