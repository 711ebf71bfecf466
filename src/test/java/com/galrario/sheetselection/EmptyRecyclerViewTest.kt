/*
 * Checks that EmptyRecyclerView switches visibility against the view set as its empty view. In the
 * empty state the list is INVISIBLE, so it keeps its place in the layout, and the empty view is
 * VISIBLE. Otherwise the list is VISIBLE and the empty view is GONE.
 */
package com.galrario.sheetselection

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EmptyRecyclerViewTest {
    @Test
    fun swapsTheListAndItsEmptyView() {
        val context = RuntimeEnvironment.getApplication()
        val list = EmptyRecyclerView(context, null)
        val empty = View(context)
        list.setEmptyView(empty)
        list.setEmptyState(true)
        assertEquals(View.INVISIBLE, list.visibility)
        assertEquals(View.VISIBLE, empty.visibility)
        list.setEmptyState(false)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, empty.visibility)
    }
}
