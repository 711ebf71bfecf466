package com.galrario.fontpicker.ui.screen.list.component

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/** The font list. */
class BoundedRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs)
