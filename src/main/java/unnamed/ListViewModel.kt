/*
 * Fetches the font list and its metadata over HTTP, joins them into FontItems and publishes the
 * filtered, sorted rows as one ListUiState flow for the screen. publish applies the search query,
 * the favourite marks and the shared FilterViewModel's filters and sort to the loaded fonts.
 * FilterViewModel saves categories, languages and sort as protobuf files under filesDir, while
 * ranges and the favourites-only switch live in memory. Favourites are a string set in the
 * settings preferences. Filter, sort and query changes publish only once a load has succeeded.
 */
package unnamed

import android.app.Application
import android.content.Context
import com.galrario.fontpicker.R
import com.galrario.fontpicker.library.data.api.font.data.GoogleFontsObject
import com.galrario.fontpicker.library.data.api.font.data.GoogleFontsResponse
import com.galrario.fontpicker.library.data.api.font.meta.GoogleFontProperty
import com.galrario.fontpicker.library.data.api.font.meta.GoogleFontsMetaData
import com.galrario.fontpicker.library.data.api.font.meta.GoogleMetaDataFontsResponse
import com.galrario.fontpicker.protobuf.SettingsCategory
import com.galrario.fontpicker.protobuf.SettingsItem
import com.galrario.fontpicker.protobuf.SettingsLanguage
import com.galrario.fontpicker.protobuf.SettingsSort
import com.squareup.wire.ProtoAdapter
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/** One font family of the service, with its metadata when the service has some. */
data class FontItem(val font: GoogleFontsObject, val meta: GoogleFontsMetaData?, val favourite: Boolean = false) {
    /** The value that the sort [key] orders by; numbers are padded with zeros, so that they order as text. */
    fun sortValue(key: String): String? = when (key) {
        "popularity" -> meta?.popularity?.toString()?.padStart(9, '0')
        "trending" -> meta?.trending?.toString()?.padStart(9, '0')
        "dateAdded" -> meta?.dateAdded
        else -> font.family
    }

    /** The name of the file of [variant]: the family, the variant and the extension of the service's file. */
    fun fileName(variant: String) = font.family + "-" + variant + "." + font.files.getValue(variant).substringAfterLast('.')

    /** The first of the font's styles whose properties lie in the filter's ranges. */
    fun style(filters: FilterState) = meta?.fontProperties?.properties.orEmpty().entries
        .firstOrNull { (_, style) -> filters.properties.all { (name, range) -> style.value(name) in range } }?.key

    /**
     * Every test must hold. The query is a case-blind substring of the family, and an empty query
     * passes all. favouritesOnly keeps only marked fonts. Chosen categories must hold the font's
     * category, and chosen languages one of its subsets. Set ranges need one style that fits them
     * all, and a style lacking a filtered property never fits.
     */
    fun matches(query: String, filters: FilterState) = font.family.contains(query, ignoreCase = true) &&
        (!filters.favouritesOnly || favourite) &&
        (filters.categories.isEmpty() || font.category in filters.categories) &&
        (filters.languages.isEmpty() || font.subsets.any { it in filters.languages }) &&
        (filters.properties.isEmpty() || style(filters) != null)
}

/** A style property by its name in the metadata: thickness, slant or width. */
fun GoogleFontProperty.value(name: String) = when (name) {
    "thickness" -> thickness
    "slant" -> slant
    else -> width
}

/**
 * One frame of the list screen: the rows after filtering and sorting, whether there are none, the
 * favourites among all loaded fonts, and the filters and sort those rows were built with.
 */
data class ListUiState(
    @JvmField val loading: Boolean = false,
    @JvmField val empty: Boolean = false,
    val items: List<FontItem> = emptyList(),
    val error: String? = null,
    val favourites: List<FontItem> = emptyList(),
    val filters: FilterState = FilterState(),
    val sort: SortState = SortState()
)

/** The chosen categories and languages, and the ranges of style properties that a font must have a style in. */
data class FilterState(
    val categories: Set<String> = emptySet(),
    val languages: Set<String> = emptySet(),
    val properties: Map<String, IntRange> = emptyMap(),
    val favouritesOnly: Boolean = false
) {
    /**
     * Each non-empty set and the switch count once, and each range once: two categories, no
     * languages, favouritesOnly and two ranges give 1 + 0 + 1 + 2 = 4.
     */
    val count get() = listOf(categories.isNotEmpty(), languages.isNotEmpty(), favouritesOnly).count { it } + properties.size
}

/** The order of the list: name, or the metadata's popularity, trending or date added (newest first). */
data class SortState(val key: String = "name")

class FilterResult(@JvmField val key: Any, @JvmField val items: Any?)

interface FilterResultListener {
    fun onFilterResult(result: FilterResult)
}

interface FontSelectionListener {
    fun onFontSelected(fontItem: FontItem)
}

/** The activity's filters and sort, which its screens share; the choices are kept in the Settings messages. */
class FilterViewModel(private val application: Application) : ViewModelInstance() {
    /**
     * Restored from the saved category and language messages; ranges and favouritesOnly are never
     * saved, so they start empty.
     */
    @JvmField
    val filters = MutableStateFlow(
        FilterState(selected(load(SettingsCategory.ADAPTER)?.settings), selected(load(SettingsLanguage.ADAPTER)?.settings))
    )

    @JvmField
    val sort = MutableStateFlow(SortState(selected(load(SettingsSort.ADAPTER)?.settings).firstOrNull() ?: "name"))

    /**
     * Named after the adapter's .proto source with .pb in its place, e.g. x.proto gives x.pb in
     * filesDir.
     */
    private fun file(adapter: ProtoAdapter<*>) = File(application.filesDir, adapter.sourceFile!!.replace(".proto", ".pb"))

    private fun <M> load(adapter: ProtoAdapter<M>) = file(adapter).takeIf { it.exists() }?.let { adapter.decode(it.readBytes()) }

    private fun <M> save(adapter: ProtoAdapter<M>, message: M) = file(adapter).writeBytes(adapter.encode(message))

    private fun selected(items: List<SettingsItem>?) = items.orEmpty().filter { it.selected }.map { it.value_ }.toSet()

    fun setCategories(items: List<SettingsItem>) {
        // The whole list is saved, selected or not, but only the selected values filter.
        save(SettingsCategory.ADAPTER, SettingsCategory(items))
        filters.value = filters.value.copy(categories = selected(items))
    }

    fun setLanguages(items: List<SettingsItem>) {
        save(SettingsLanguage.ADAPTER, SettingsLanguage(items))
        filters.value = filters.value.copy(languages = selected(items))
    }

    fun setSort(items: List<SettingsItem>) {
        save(SettingsSort.ADAPTER, SettingsSort(items))
        // Only the first selected value counts, so the sort has one key.
        sort.value = SortState(selected(items).firstOrNull() ?: "name")
    }

    fun setProperties(properties: Map<String, IntRange>) {
        filters.value = filters.value.copy(properties = properties)
    }

    fun toggleFavouritesOnly() {
        filters.value = filters.value.copy(favouritesOnly = !filters.value.favouritesOnly)
    }

    /**
     * Saving empty lists clears both saved selections, so the reset holds after a restart; each of
     * the three writes emits a new filters value.
     */
    fun resetFilters() {
        setCategories(emptyList())
        setLanguages(emptyList())
        filters.value = filters.value.copy(properties = emptyMap(), favouritesOnly = false)
    }
}

/** The font list: loads the service's fonts and metadata, and gives what the screen shows. */
class ListViewModel(private val application: Application, private val shared: FilterViewModel) : ViewModelInstance() {
    class State {
        @JvmField
        val listState = MutableStateFlow(ListUiState(loading = true))
    }

    @JvmField
    val state = State()

    private val client = OkHttpClient()
    private val settings = application.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Read once here; later changes go through toggleFavourite, which writes them back.
     */
    private var favourites = settings.getStringSet("favourites", null).orEmpty()
    private var fonts = emptyList<FontItem>()
    private var loaded = false
    private var query = ""

    init {
        refresh()
        // combine emits at once for the current filters and sort and again on each change. Before
        // a load has succeeded these emissions are skipped, and refresh publishes when its load
        // ends.
        scope.launch { combine(shared.filters, shared.sort, ::Pair).collect { if (loaded) publish() } }
    }

    /** Loads the list anew; the rows shown stay until it ends. */
    fun refresh() {
        // Keeps the rows and clears the error, so the old list stays under the refresh label.
        state.listState.value = state.listState.value.copy(loading = true, error = null)
        scope.launch {
            fonts = try {
                withContext(Dispatchers.IO) { load() }
            } catch (e: Exception) {
                // A failure replaces the whole state, emptying rows and favourites and ending
                // loading; fonts keeps the last good list, and loaded is false until a load
                // succeeds.
                loaded = false
                state.listState.value = ListUiState(error = e.message ?: e.toString())
                return@launch
            }
            loaded = true
            state.listState.value = state.listState.value.copy(loading = false)
            publish()
        }
    }

    private suspend fun fetch(path: String): String {
        val builder = DependencyContainer()
        builder.url(serviceUrl(application) + path)
        return (HttpCalls.await(HttpCall(client, RequestModel(builder))) as HttpResponse).use {
            // Any status but 200 fails with IOException, which refresh shows as the error; use
            // closes the response once the body is read.
            if (it.code != 200) throw IOException("The font service answered ${it.code}")
            it.body.string()
        }
    }

    private suspend fun load(): List<FontItem> {
        // The font list, then the metadata, one request after the other; a missing list counts as
        // empty.
        val list = json.decodeFromString<GoogleFontsResponse>(fetch("webfonts")).items.orEmpty()
        val metadata = json.decodeFromString<GoogleMetaDataFontsResponse>(fetch("metadata/fonts")).fontsMetaData.orEmpty()
            .associateBy { it.familyName }
        return list.map { FontItem(it, metadata[it.family]) }
    }

    private fun publish() {
        val filters = shared.filters.value
        val sort = shared.sort.value
        val order = compareBy<FontItem, String?>(nullsLast()) { it.sortValue(sort.key) }
        // Marks come from the current favourites on each publish, so a toggle needs no reload.
        val marked = fonts.map { it.copy(favourite = it.font.family in favourites) }
        // dateAdded reverses the order so the newest dates come first; every other key sorts
        // ascending.
        val items = marked.filter { it.matches(query, filters) }.sortedWith(if (sort.key == "dateAdded") order.reversed() else order)
        // favourites is drawn from all loaded fonts, not the filtered rows, so favourites hidden
        // by filters still count for the download.
        state.listState.value = state.listState.value.copy(
            items = items, empty = items.isEmpty(), favourites = marked.filter { it.favourite }, filters = filters, sort = sort
        )
    }

    /** Marks the font as a favourite, or unmarks it; the marks are kept in the settings. */
    fun toggleFavourite(fontItem: FontItem) {
        val family = fontItem.font.family
        // Adding or removing builds a new set, so the set handed to the preferences is never
        // changed in place.
        favourites = if (family in favourites) favourites - family else favourites + family
        settings.edit().putStringSet("favourites", favourites).apply()
        publish()
    }

    fun setCategories(items: List<SettingsItem>) = shared.setCategories(items)

    fun setLanguages(items: List<SettingsItem>) = shared.setLanguages(items)

    fun setSort(items: List<SettingsItem>) = shared.setSort(items)

    fun search(query: String) {
        // Before the first load the query is only stored; the publish after loading applies it.
        this.query = query
        if (loaded) publish()
    }

    val categories get() = fonts.map { it.font.category }.distinct().sorted()

    val languages get() = fonts.flatMap { it.font.subsets }.distinct().sorted()

    /** Name, and each order of the metadata that some font has a value for. */
    val sortKeys get() = listOf("name") + listOf("popularity", "trending", "dateAdded").filter { key -> fonts.any { it.sortValue(key) != null } }

    /** Each style property of the fonts, from its lowest value to its highest. */
    val propertyBounds get() = listOf("thickness", "slant", "width").associateWith { name ->
        fonts.flatMap { it.meta?.fontProperties?.properties.orEmpty().values.mapNotNull { style -> style.value(name) } }
    }.filterValues { it.isNotEmpty() }.mapValues { (_, values) -> values.min()..values.max() }

    companion object {
        /**
         * Unknown fields are skipped, and with explicitNulls off a missing field of a nullable
         * property decodes as null.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }

        /** The font service's address: the setting "font_service_url", else the app's default. */
        @JvmStatic
        fun serviceUrl(context: Context): String = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("font_service_url", null) ?: context.getString(R.string.font_service_url)
    }
}
