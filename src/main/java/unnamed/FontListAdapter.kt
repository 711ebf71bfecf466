/*
 * Shows each font as a row whose preview is drawn in that font, loading font files on demand.
 * PreviewContext maps a row's style to one of the font's files and returns its typeface when the
 * file is cached. Otherwise it starts one download per URL through downloads shared per
 * application context. When that download completes, the adapter rebinds every row so the
 * now-cached file is used.
 */
package unnamed

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galrario.fontpicker.R
import java.io.File
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** The previews: their text, and each font's typeface once its file is in the app's cache. */
class PreviewContext(private val context: Context) {
    /** The user's text, else the default one. */
    val text: String get() = settings(context).getString("preview_text", null) ?: context.getString(R.string.preview_text)

    private val folder = File(context.cacheDir, "fonts")
    private val fetches = fetches(context)
    private val downloads = fetches.downloads

    /**
     * The typeface of [item] in the metadata's [style] (such as "700" or "400i"; the regular one when null) when its
     * file is cached; else null, and [onReady] runs once the file is fetched.
     */
    fun typeface(item: FontItem, style: String?, onReady: () -> Unit): Typeface? {
        // Maps the metadata's style to a file key: null or "400" gives "regular", "400i" gives
        // "italic", "700i" gives "700italic" and "700" stays "700".
        val wanted = when (style) {
            null, "400" -> "regular"
            "400i" -> "italic"
            else -> style.replace("i", "italic")
        }
        // When that style has no file, the font's first file is used instead. A font with no files
        // gets no typeface.
        val variant = wanted.takeIf { it in item.font.files } ?: item.font.files.keys.firstOrNull() ?: return null
        val url = item.font.files.getValue(variant)
        val file = File(folder, item.fileName(variant))
        // While the URL is still being fetched, the file at this path is not read, even if it
        // already exists.
        if (file.exists() && url !in fetches.urls) return Typeface.createFromFile(file)
        // add returns false when this URL is already being fetched, so only one download starts
        // and only the first caller's onReady runs.
        if (fetches.urls.add(url)) {
            folder.mkdirs()
            val id = file.path.hashCode().toLong()
            val statuses = downloads.download(id, url, file.path)
            // The main scope with an undispatched start begins waiting at once, and onReady runs
            // on the main thread.
            mainScope.launch(start = CoroutineStart.UNDISPATCHED) {
                val end = downloads.finalStatus(id, statuses)
                // The URL is removed whatever the outcome, so a failed or cancelled fetch is tried
                // again on the next bind. Only a completed fetch calls onReady.
                fetches.urls.remove(url)
                if (end is DownloadCompleted) onReady()
            }
        }
        return null
    }

    /** An application's downloads, and the URLs of the previews' files being fetched. */
    private class Fetches {
        val downloads = DependencyContainer(OkHttpClient())
        val urls = HashSet<String>()
    }

    companion object {
        private val mainScope = CoroutineScope(Dispatchers.Main.immediate)
        /**
         * Weak keys let an application context's entry go once nothing else refers to it. The lock
         * covers concurrent first use.
         */
        private val applications = WeakHashMap<Context, Fetches>()

        private fun fetches(context: Context) = synchronized(applications) {
            applications.getOrPut(context.applicationContext) { Fetches() }
        }

        /** The app's downloads, shared by the previews and the favourites. */
        @JvmStatic
        fun downloads(context: Context) = fetches(context).downloads

        private fun settings(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

        /** Deletes the previews' font files; each is fetched again when its preview next shows. */
        fun clearCache(context: Context) = File(context.cacheDir, "fonts").deleteRecursively()

        /** A blank [text] brings the default text back. */
        fun setText(context: Context, text: String) = settings(context).edit()
            .putString("preview_text", text.takeIf { it.isNotBlank() }).apply()
    }
}

/** The font rows: each shows the family and the preview text in that font, in a style inside the property filter. */
class FontListAdapter(
    private val previewContext: PreviewContext,
    private var filterState: FilterState,
    private var sortState: SortState,
    private val itemClickListener: ItemClickListener
) : RecyclerAdapter() {
    private var items = emptyList<FontItem>()

    fun setItems(items: List<FontItem>, filterState: FilterState, sortState: SortState) {
        this.items = items
        this.filterState = filterState
        this.sortState = sortState
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun createView(parent: ViewGroup, viewType: Int): View =
        LayoutInflater.from(parent.context).inflate(R.layout.item_font, parent, false)

    override fun bindView(view: View, position: Int) {
        val item = items[position]
        // Sorted by the metadata, a row also shows the value that it is sorted by.
        val sortedBy = if (sortState.key == "name") null else item.sortValue(sortState.key)?.trimStart('0')
        val family = if (item.favourite) "★ " + item.font.family else item.font.family
        // listOfNotNull drops a missing sort value, so a row sorted by name shows only the family.
        // A favourite with sort value "0042" shows as "★ Family · 42".
        view.findViewById<TextView>(R.id.family_name).text = listOfNotNull(family, sortedBy).joinToString(" · ")
        val preview = view.findViewById<TextView>(R.id.preview)
        preview.text = previewContext.text
        // The default typeface shows until the file is cached. The callback rebinds all rows once
        // the download completes.
        preview.typeface = previewContext.typeface(item, item.style(filterState)) { notifyDataSetChanged() } ?: Typeface.DEFAULT
        view.setOnClickListener { itemClickListener.onItemClick(item) }
    }
}
