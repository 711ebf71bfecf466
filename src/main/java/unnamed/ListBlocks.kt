package unnamed

import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toolbar
import com.galrario.fontpicker.R
import com.galrario.fontpicker.ui.screen.list.ListFragment
import kotlin.coroutines.Continuation

private fun View.show(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** Kind 4: shows each state of the list on the screen while its view lives. */
class AdapterLoader(
    private val fragment: ListFragment,
    private val adapter: FontListAdapter,
    continuation: Continuation<*>?,
    kind: Byte
) : suspend (Any?) -> Unit {
    override suspend fun invoke(scope: Any?) {
        fragment.getViewModel().state.listState.collect { state ->
            val binding = fragment.binding as FragmentListBinding
            // The first load shows the big indicator, later ones the label under the refresh circle.
            binding.progress.show(state.loading && fragment.isFirstLoad)
            binding.refreshLabel.show(state.loading && !fragment.isFirstLoad)
            binding.emptyView.show(state.empty && !state.loading)
            binding.errorView.first.show(state.error != null)
            binding.errorView.first.findViewById<TextView>(R.id.error_message).text = state.error
            adapter.setItems(state.items)
            if (!state.loading) {
                binding.swipeRefresh.setRefreshing(false)
                fragment.isFirstLoad = false
            }
        }
    }
}

/** Kind 19: the font the user tapped. */
class SelectFont(private val viewModel: ListViewModel, private val fontItem: FontItem, continuation: Continuation<*>?, kind: Byte) :
    suspend (Any?) -> Unit {
    override suspend fun invoke(scope: Any?) {}
}

/** What the filter sheets return, by kind: 0 categories, 1 languages, 2 the sort. */
class FilterCollector(private val viewModel: ListViewModel, private val items: List<*>, continuation: Continuation<*>?, kind: Byte) :
    suspend (Any?) -> Unit {
    override suspend fun invoke(scope: Any?) {}
}

/** Clicks of the list screen, by kind: 8 the error view's retry. */
class ClickListener(private val fragment: ListFragment, private val kind: Byte) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind.toInt()) {
            8 -> fragment.getViewModel().refresh()
        }
    }
}

/** The list's pull to refresh, and the toolbar's menu. */
class ListActionHandler(private val fragment: ListFragment) :
    RefreshLayoutBase.OnChildScrollUpCallback, RefreshLayoutBase.OnRefreshListener, Toolbar.OnMenuItemClickListener {
    override fun canChildScrollUp(parent: RefreshLayoutBase, child: View?) = !fragment.isListAtTop()

    override fun onRefresh() = fragment.getViewModel().refresh()

    override fun onMenuItemClick(item: MenuItem) = false
}

class SearchExpandListener(private val clearCache: MenuItem, private val customPreviewText: MenuItem, private val fragment: ListFragment) :
    MenuItem.OnActionExpandListener {
    override fun onMenuItemActionExpand(item: MenuItem) = true

    override fun onMenuItemActionCollapse(item: MenuItem) = true
}

/** Kind 26: a tapped row selects its font. */
class ItemClickListener(private val fragment: ListFragment, kind: Byte) {
    fun onItemClick(fontItem: FontItem) = fragment.onFontSelected(fontItem)
}

class BackCallback(private val fragment: ListFragment) {
    fun handleOnBackPressed() = fragment.requireActivity().finish()
}
