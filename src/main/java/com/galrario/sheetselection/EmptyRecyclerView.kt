/*
 * A RecyclerView that switches visibility with a separately registered placeholder view. Callers
 * pass the placeholder to setEmptyView, then report emptiness through setEmptyState. Until a
 * placeholder is set, only the list's own visibility changes.
 */
package com.galrario.sheetselection

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.RecyclerView

internal class EmptyRecyclerView(
    context: Context,
    attrs: AttributeSet?
) : RecyclerView(context, attrs) {

    private var emptyView: View? = null

    fun setEmptyState(isEmpty: Boolean) {
        if (isEmpty) {
            // INVISIBLE keeps the list's layout space while the placeholder is shown.
            visibility = INVISIBLE
            emptyView?.visibility = VISIBLE
        } else {
            visibility = VISIBLE
            emptyView?.visibility = GONE
        }
    }

    fun setEmptyView(emptyView: View) {
        this.emptyView = emptyView
    }
}
