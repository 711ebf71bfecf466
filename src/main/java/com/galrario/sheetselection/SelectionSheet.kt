/*
 * Builds and shows a dialog that lists the options as single-choice or multiple-choice rows. The
 * adapter and the OK button share one local list, and each tap replaces it with an updated copy.
 * Confirming therefore hands over what the rows showed at that moment, while Cancel closes the
 * dialog without calling the listener.
 */
package com.galrario.sheetselection

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.galrario.fontpicker.R
import com.galrario.fontpicker.protobuf.SettingsItem
import unnamed.FilterResult
import unnamed.FilterResultListener
import unnamed.RecyclerAdapter

/** A sheet of options to pick one of ([single]) or several; confirming gives [listener] the options, picked ones marked. */
object SelectionSheet {
    fun show(
        context: Context,
        title: Int,
        key: String,
        options: List<SettingsItem>,
        single: Boolean,
        label: (String) -> String,
        listener: FilterResultListener
    ): AlertDialog {
        var items = options
        val list = EmptyRecyclerView(context, null)
        list.setLayoutManager(LinearLayoutManager(context))
        list.setAdapter(object : RecyclerAdapter() {
            override fun getItemCount() = items.size

            override fun createView(parent: ViewGroup, viewType: Int): View = LayoutInflater.from(context).inflate(
                if (single) android.R.layout.simple_list_item_single_choice else android.R.layout.simple_list_item_multiple_choice,
                parent, false
            )

            override fun bindView(view: View, position: Int) {
                val row = view as CheckedTextView
                row.text = label(items[position].value_)
                row.isChecked = items[position].selected
                row.setOnClickListener {
                    // With single choice, the tapped row becomes selected and every other row is
                    // cleared, so tapping the already selected row keeps it selected. With
                    // multiple choice, only the tapped row flips. For example, single choice with
                    // [A on, B off] becomes [A off, B on] after tapping B.
                    items = items.mapIndexed { index, item ->
                        if (index == position) item.copy(selected = single || !item.selected) else if (single) item.copy(selected = false) else item
                    }
                    // Every row is rebound, because in single mode rows other than the tapped one
                    // change too.
                    notifyDataSetChanged()
                }
            }
        })
        val empty = TextView(context)
        empty.setText(R.string.no_options)
        list.setEmptyView(empty)
        // This is checked only once, since taps map the list to one of the same size and it can
        // never become empty later.
        list.setEmptyState(items.isEmpty())
        val content = FrameLayout(context)
        content.addView(list)
        content.addView(empty)
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setView(content)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener.onFilterResult(FilterResult(key, items)) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
