package unnamed

import android.app.Application
import android.content.Context
import com.galrario.fontpicker.R
import com.galrario.fontpicker.library.data.api.font.data.GoogleFontsObject
import com.galrario.fontpicker.library.data.api.font.data.GoogleFontsResponse
import com.galrario.fontpicker.library.data.api.font.meta.GoogleFontsMetaData
import com.galrario.fontpicker.library.data.api.font.meta.GoogleMetaDataFontsResponse
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** One font family of the service, with its metadata when the service has some. */
data class FontItem(val font: GoogleFontsObject, val meta: GoogleFontsMetaData?)

data class ListUiState(
    @JvmField val loading: Boolean = false,
    @JvmField val empty: Boolean = false,
    val items: List<FontItem> = emptyList(),
    val error: String? = null
)

data class FilterState(val categories: Set<String> = emptySet())

data class SortState(val key: String = "name")

class FilterResult(@JvmField val key: Any, @JvmField val items: Any?)

interface FilterResultListener {
    fun onFilterResult(result: FilterResult)
}

interface FontSelectionListener {
    fun onFontSelected(fontItem: FontItem)
}

/** The activity's filters and sort, which its screens share. */
class FilterViewModel(application: Application) : ViewModelInstance() {
    @JvmField
    val filters = MutableStateFlow(FilterState())

    @JvmField
    val sort = MutableStateFlow(SortState())
}

/** The font list: loads the service's fonts and metadata, and gives what the screen shows. */
class ListViewModel(private val application: Application, private val shared: FilterViewModel) : ViewModelInstance() {
    class State {
        @JvmField
        val listState = MutableStateFlow(ListUiState(loading = true))
    }

    @JvmField
    val state = State()

    private val client = HttpClient()
    private var fonts = emptyList<FontItem>()

    init {
        refresh()
    }

    /** Loads the list anew; the rows shown stay until it ends. */
    fun refresh() {
        state.listState.value = state.listState.value.copy(loading = true, error = null)
        scope.launch {
            fonts = try {
                withContext(Dispatchers.IO) { load() }
            } catch (e: Exception) {
                state.listState.value = ListUiState(error = e.message ?: e.toString())
                return@launch
            }
            publish()
        }
    }

    private suspend fun fetch(path: String): String {
        val builder = DependencyContainer()
        builder.url(serviceUrl(application) + path)
        return (FlowSupport.await(HttpCall(client, RequestModel(builder))) as HttpResponse).use {
            if (it.code != 200) throw IOException("The font service answered ${it.code}")
            it.body.string()
        }
    }

    private suspend fun load(): List<FontItem> {
        val list = json.decodeFromString<GoogleFontsResponse>(fetch("webfonts")).items.orEmpty()
        val metadata = json.decodeFromString<GoogleMetaDataFontsResponse>(fetch("metadata/fonts")).fontsMetaData.orEmpty()
            .associateBy { it.familyName }
        return list.map { FontItem(it, metadata[it.family]) }
    }

    private fun publish() {
        val items = fonts.sortedBy { it.font.family }
        state.listState.value = ListUiState(items = items, empty = items.isEmpty())
    }

    fun search(query: String) {}

    companion object {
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
