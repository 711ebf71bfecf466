/*
 * Describes the rows of a list through adapters that report a count, a view type, and how each row
 * is created and bound. ConcatAdapter stitches child adapters end to end: it maps a global
 * position to a child and an offset, and packs the child's index into the high 16 bits of the view
 * type so createView can route back to that child. Change notices travel upward through onChanged,
 * which each child forwards into its parent. The layout manager is an abstract placer and scroller
 * that reaches the list only through its recyclerView field.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galrario.fontpicker.R

/** The rows of a list: how many, of which type, how each is made and filled. */
abstract class RecyclerAdapter {
    /** Tells the list (or the adapter that holds this one) that the rows changed. */
    @JvmField
    var onChanged: Runnable? = null

    private var mode = 1

    abstract fun getItemCount(): Int

    open fun getItemViewType(position: Int) = 0

    abstract fun createView(parent: ViewGroup, viewType: Int): View

    abstract fun bindView(view: View, position: Int)

    fun notifyDataSetChanged() {
        // With no onChanged set, the notice is dropped and nothing is told.
        onChanged?.run()
    }

    /** When the list may restore its saved position: 1 always, 2 once there are rows, 3 never. */
    fun setMode(mode: Int) {
        this.mode = mode
    }

    /**
     * && binds tighter than ||, so mode 2 allows a restore only while rows exist, mode 1 always
     * allows it, and mode 3 or any other value never does; for example, mode 2 with 0 rows gives
     * false.
     */
    open fun canRestoreState() = mode == 1 || mode == 2 && getItemCount() > 0
}

/** The rows of several adapters, one after the other. */
class ConcatAdapter(vararg adapters: RecyclerAdapter) : RecyclerAdapter() {
    private val adapters = adapters.toList()

    init {
        // Each child's onChanged is overwritten so that a change in any child is raised again as
        // this adapter's change and reaches whoever holds this adapter's onChanged.
        for (adapter in adapters) adapter.onChanged = Runnable { notifyDataSetChanged() }
    }

    /** The adapter that shows [position], and the position within it. */
    private fun locate(position: Int): Pair<Int, Int> {
        // Walks the children while subtracting their counts; for example, with counts [1, 5],
        // position 3 skips the first child (3 ≥ 1), leaves offset 2, and 2 < 5 gives (1, 2).
        var offset = position
        adapters.forEachIndexed { index, adapter ->
            if (offset < adapter.getItemCount()) return index to offset
            offset -= adapter.getItemCount()
        }
        // Reached only when position is negative or at least the total count.
        throw IndexOutOfBoundsException("$position")
    }

    /**
     * Summed afresh on every call, so it always reflects the children's current counts.
     */
    override fun getItemCount() = adapters.sumOf { it.getItemCount() }

    /**
     * For example, child 1 with child type 2 gives 1 shl 16 or 2 = 65538; child types must stay
     * below 65536 or they spill into the index bits.
     */
    override fun getItemViewType(position: Int) = locate(position).let { (index, offset) ->
        index shl 16 or adapters[index].getItemViewType(offset)
    }

    /**
     * Reverses the packing: 65538 shr 16 is child 1, and 65538 and 0xffff is type 2.
     */
    override fun createView(parent: ViewGroup, viewType: Int) = adapters[viewType shr 16].createView(parent, viewType and 0xffff)

    override fun bindView(view: View, position: Int) = locate(position).let { (index, offset) ->
        adapters[index].bindView(view, offset)
    }

    /**
     * Both this adapter's own mode and every child must allow a restore.
     */
    override fun canRestoreState() = super.canRestoreState() && adapters.all { it.canRestoreState() }
}

/** The one row above the fonts. */
class HeaderAdapter : RecyclerAdapter() {
    override fun getItemCount() = 1

    override fun createView(parent: ViewGroup, viewType: Int): View =
        LayoutInflater.from(parent.context).inflate(R.layout.item_header, parent, false)

    override fun bindView(view: View, position: Int) {}
}

/** Places a list's rows and scrolls them. */
abstract class RecyclerLayoutManager {
    @JvmField
    var recyclerView: RecyclerView? = null

    /**
     * Is 0 while no RecyclerView is attached.
     */
    fun getChildCount() = recyclerView?.childCount ?: 0

    abstract fun layoutChildren(adapter: RecyclerAdapter)

    abstract fun scrollBy(dy: Int, adapter: RecyclerAdapter)

    abstract fun canScrollVertically(direction: Int, adapter: RecyclerAdapter): Boolean

    abstract fun scrollToPosition(position: Int)

    abstract fun getFirstPosition(): Int

    companion object {
        @JvmStatic
        fun getPosition(view: View) = (view.layoutParams as RecyclerView.LayoutParams).position
    }
}

abstract class ItemAnimator

/** The list animates no row, so a changed row is always drawn anew in place. */
class DefaultAnimator : ItemAnimator() {
    @JvmField
    var supportsChangeAnimations = true
}
