/*
 * Handlers of the list screen. AdapterLoader draws each ListUiState into the binding, the suspend
 * blocks pass a tap or a sheet's picks to ListViewModel, and the listeners cover clicks, pull to
 * refresh, the toolbar menu, the search item and back. Filter clicks change FilterViewModel, and
 * ListViewModel publishes those changes into the state that AdapterLoader collects.
 * downloadFavourites fetches the favourites' files one by one on the fragment's lifecycle scope.
 * showPropertyRanges builds a dialog of number fields and passes back only the ranges that differ
 * from the bounds.
 */
package unnamed

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.Toolbar
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import com.galrario.fontpicker.R
import com.galrario.fontpicker.protobuf.SettingsItem
import com.galrario.fontpicker.ui.screen.list.ListFragment
import com.galrario.sheetselection.SelectionSheet
import io.github.galrario.arpermission.PermissionRequest
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.launch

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
        // A StateFlow's collect does not return, so this runs until its coroutine is cancelled;
        // each state sets every view, whether it changed or not.
        fragment.getViewModel().state.listState.collect { state ->
            val binding = fragment.binding as FragmentListBinding
            // The first load shows the big indicator, later ones the label under the refresh circle.
            binding.progress.show(state.loading && fragment.isFirstLoad)
            binding.refreshLabel.show(state.loading && !fragment.isFirstLoad)
            // An empty list is announced only once loading has stopped, so a refresh that starts
            // from an empty result hides the message until the load ends.
            binding.emptyView.show(state.empty && !state.loading)
            binding.errorView.root.show(state.error != null)
            binding.errorView.root.findViewById<TextView>(R.id.error_message).text = state.error
            // With no filter on, -1 is passed rather than 0: a count of 0 gives -1, and a count of
            // 2 gives 2.
            binding.filterCount.setCount(if (state.filters.count == 0) -1 else state.filters.count)
            binding.resetFiltersContainer.show(state.filters.count > 0)
            binding.downloadFavouriteFonts.show(state.favourites.isNotEmpty())
            adapter.setItems(state.items, state.filters, state.sort)
            // Only a finished state stops the refresh circle and clears isFirstLoad, so from then
            // on loads show the label instead of the big indicator.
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
    /**
     * A tap toggles the font's favourite mark, which toggleFavourite stores and republishes.
     */
    override suspend fun invoke(scope: Any?) = viewModel.toggleFavourite(fontItem)
}

/** What the filter sheets return, by kind: 0 categories, 1 languages, 2 the sort. */
class FilterCollector(private val viewModel: ListViewModel, private val items: List<*>, continuation: Continuation<*>?, private val kind: Byte) :
    suspend (Any?) -> Unit {
    override suspend fun invoke(scope: Any?) {
        // Every picked item must be a SettingsItem or the cast throws; any kind but 0 and 1 sets
        // the sort.
        val picked = items.map { it as SettingsItem }
        when (kind.toInt()) {
            0 -> viewModel.setCategories(picked)
            1 -> viewModel.setLanguages(picked)
            else -> viewModel.setSort(picked)
        }
    }
}

/**
 * Clicks of the list screen, by kind: 0 shows only the favourites or all again, 1 downloads the favourites'
 * files (asking for the storage permission first where the platform wants it), 2 to 4 open the sort, category
 * and language sheets, 5 the property ranges, 6 resets the filters, 7 clears them and the search, 8 retries.
 */
class ClickListener(private val fragment: ListFragment, private val kind: Byte) : View.OnClickListener {
    override fun onClick(view: View) {
        val viewModel = fragment.getViewModel()
        val shared = Helpers.sharedViewModel(fragment.requireActivity())
        val context = fragment.requireContext()
        val filters = shared.filters.value
        when (kind.toInt()) {
            0 -> shared.toggleFavouritesOnly()
            // Below Android 10 (Q) a missing write permission is asked for first; from Q on, or
            // once the permission is granted, the download starts at once.
            1 -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ) {
                // The request is linked both ways before launch: it holds the launcher, the
                // launcher holds it, and it follows the fragment's lifecycle. On this path only
                // onGranted starts the download.
                val request = PermissionRequest()
                request.launcher = fragment.activityResultLauncher
                request.onGranted = { downloadFavourites(fragment) }
                fragment.activityResultLauncher.request = request
                fragment.lifecycle.addObserver(request)
                fragment.activityResultLauncher.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            } else {
                downloadFavourites(fragment)
            }
            // sortKeys gives only name, popularity, trending and dateAdded, all keys of
            // SORT_LABELS, so getValue finds a label; the current key is the one marked selected.
            2 -> SelectionSheet.show(context, R.string.sort, "SORT_FILTER", viewModel.sortKeys.map { SettingsItem(it, it == shared.sort.value.key) },
                true, { context.getString(SORT_LABELS.getValue(it)) }, fragment)
            3 -> SelectionSheet.show(context, R.string.category, "CATEGORY_FILTER",
                viewModel.categories.map { SettingsItem(it, it in filters.categories) }, false, { it }, fragment)
            4 -> SelectionSheet.show(context, R.string.language, "LANGUAGE_FILTER",
                viewModel.languages.map { SettingsItem(it, it in filters.languages) }, false, { it }, fragment)
            // The setter itself is passed, so the dialog's OK writes its ranges straight into the
            // shared filters, replacing any set before.
            5 -> showPropertyRanges(context, viewModel.propertyBounds, filters.properties, shared::setProperties)
            6 -> shared.resetFilters()
            7 -> {
                // Unlike 6, this also collapses the search, and the collapse listener then clears
                // the query.
                shared.resetFilters()
                (fragment.binding as FragmentListBinding).toolbar.collapseActionView()
            }
            8 -> viewModel.refresh()
        }
    }

    companion object {
        private val SORT_LABELS = mapOf("name" to R.string.sort_name, "popularity" to R.string.sort_popularity,
            "trending" to R.string.sort_trending, "dateAdded" to R.string.sort_date_added)
    }
}

/**
 * Downloads every file of each favourite font into Documents/Fonts, the button telling how far it got; then opens
 * the folder, or says where the files are when no app can open it.
 */
private fun downloadFavourites(fragment: ListFragment) {
    val context = fragment.requireContext()
    val button = (fragment.binding as FragmentListBinding).downloadFavouriteFonts
    // The fragment's lazy value serves here as the container that runs each download and reports
    // its final status.
    val downloads = fragment.lazyDelegate.getValue() as DependencyContainer
    val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Fonts")
    // One url and target file per file of each favourite, e.g. family Serif with variant italic
    // and a url ending .ttf gives Documents/Fonts/Serif-italic.ttf; the list is fixed here, so
    // favourites toggled during the run are not added.
    val files = fragment.getViewModel().state.listState.value.favourites.flatMap { item ->
        item.font.files.map { (variant, url) -> url to File(folder, item.fileName(variant)) }
    }
    folder.mkdirs()
    // The button stays disabled until every file has been tried, so a second tap cannot start an
    // overlapping run.
    button.isEnabled = false
    fragment.lifecycleScope.launch {
        // Files go one at a time in list order; count tallies those whose final status is not
        // DownloadCompleted, and the button shows the position, e.g. 2 of 5.
        val failed = files.withIndex().count { (index, file) ->
            button.text = context.getString(R.string.downloading, index + 1, files.size)
            val id = file.second.path.hashCode().toLong()
            downloads.finalStatus(id, downloads.download(id, file.first, file.second.path)) !is DownloadCompleted
        }
        button.setText(R.string.download_favourites)
        button.isEnabled = true
        // Zero failures report the number of files; otherwise the message gives the number that
        // failed, e.g. 1 of 5 failing reports 1.
        val outcome = if (failed == 0) context.getString(R.string.downloaded, files.size) else context.getString(R.string.download_failed, failed)
        val opened = fragment.tryStartActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(ListFragment.fontsFolderUri, DocumentsContract.Document.MIME_TYPE_DIR)
        )
        // When no app accepts the folder intent, the toast adds the folder's path.
        Toast.makeText(context, if (opened) outcome else outcome + " " + context.getString(R.string.files_are_in, folder.path), Toast.LENGTH_LONG).show()
    }
}

/** A dialog with a lowest and a highest value for each style property; a range narrower than [bounds] filters. */
private fun showPropertyRanges(context: Context, bounds: Map<String, IntRange>, current: Map<String, IntRange>, apply: (Map<String, IntRange>) -> Unit) {
    val form = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    // For each bounded property, a row of its name and two signed number fields; the map keeps
    // both fields under the property's name for the OK handler.
    val fields = bounds.mapValues { (name, range) ->
        val row = LinearLayout(context)
        row.addView(TextView(context).apply { text = name })
        val chosen = current[name] ?: range
        val ends = listOf(chosen.first, chosen.last).map { value ->
            EditText(context).apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                setText(value.toString())
                row.addView(this)
            }
        }
        form.addView(row)
        ends
    }
    AlertDialog.Builder(context).setTitle(R.string.properties).setView(form)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            val ranges = fields.mapValues { (name, ends) ->
                val range = bounds.getValue(name)
                (ends[0].text.toString().toIntOrNull() ?: range.first)..(ends[1].text.toString().toIntOrNull() ?: range.last)
            }
            // An empty or unreadable field falls back to that end of the bound, and a range equal
            // to the bound is dropped: with bounds 100..900, fields 300 and 900 keep 300..900,
            // while 100 and 900 keep nothing.
            apply(ranges.filter { (name, range) -> range != bounds[name] })
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/** The list's pull to refresh, and the toolbar's menu. */
class ListActionHandler(private val fragment: ListFragment) :
    RefreshLayoutBase.OnChildScrollUpCallback, RefreshLayoutBase.OnRefreshListener, Toolbar.OnMenuItemClickListener {
    /**
     * Pull to refresh may start only while the list is at its top.
     */
    override fun canChildScrollUp(parent: RefreshLayoutBase, child: View?) = !fragment.isListAtTop()

    override fun onRefresh() = fragment.getViewModel().refresh()

    /** clear_cache deletes the previews' font files; custom_preview_text asks for the text of every preview. */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val context = fragment.requireContext()
        val list = (fragment.binding as FragmentListBinding).fontList
        when (item.itemId) {
            R.id.clear_cache -> {
                PreviewContext.clearCache(context)
                list.requestLayout()
            }
            R.id.custom_preview_text -> {
                val field = EditText(context)
                field.setText(PreviewContext(context).text)
                AlertDialog.Builder(context).setTitle(R.string.custom_preview_text).setView(field)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        PreviewContext.setText(context, field.text.toString())
                        list.requestLayout()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            else -> return false
        }
        return true
    }
}

/** While the search is open, the other menu actions hide; closing it clears the query. */
class SearchExpandListener(private val clearCache: MenuItem, private val customPreviewText: MenuItem, private val fragment: ListFragment) :
    MenuItem.OnActionExpandListener {
    /**
     * Returning true lets the search expand; isSearchExpanded is the flag that BackCallback reads.
     */
    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        clearCache.isVisible = false
        customPreviewText.isVisible = false
        fragment.isSearchExpanded = true
        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        clearCache.isVisible = true
        customPreviewText.isVisible = true
        fragment.isSearchExpanded = false
        (item.actionView as SearchView).setQuery("", false)
        return true
    }
}

/** Kind 26: a tapped row selects its font. */
class ItemClickListener(private val fragment: ListFragment, kind: Byte) {
    fun onItemClick(fontItem: FontItem) = fragment.onFontSelected(fontItem)
}

/** Back closes an open search first, and otherwise leaves the screen. */
class BackCallback(private val fragment: ListFragment) {
    fun handleOnBackPressed() {
        // isSearchExpanded follows SearchExpandListener, so the first back collapses the search
        // and the next one finishes the activity.
        if (fragment.isSearchExpanded) {
            (fragment.binding as FragmentListBinding).toolbar.collapseActionView()
        } else {
            fragment.requireActivity().finish()
        }
    }
}
