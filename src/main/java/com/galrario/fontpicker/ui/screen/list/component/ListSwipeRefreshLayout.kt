/*
 * Lets a pull-to-refresh start only when both the caller's predicate and the base layout's own
 * check allow it. With no predicate set, only the base check decides.
 */
package com.galrario.fontpicker.ui.screen.list.component

import android.content.Context
import android.util.AttributeSet
import unnamed.RefreshLayoutBase
import unnamed.ValueProducer

/** Pull to refresh that starts a pull only while [setRefreshGestureAllowed]'s predicate holds. */
class ListSwipeRefreshLayout(context: Context, attrs: AttributeSet?) : RefreshLayoutBase(context, attrs) {
    private var gestureAllowed: ValueProducer? = null

    fun setRefreshGestureAllowed(allowed: ValueProducer) {
        gestureAllowed = allowed
    }

    override fun canStartPull() = gestureAllowed?.produce() != false && super.canStartPull()
}
