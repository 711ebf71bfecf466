/*
 * Builds the search pipeline from SearchView text to the view model. SearchTextSource feeds each
 * text change into a callbackFlow that is wrapped by BufferedFlow. FlowTransform debounces it
 * using SearchDebounce's 300 ms, FlowMapper trims it, and FlowEmitter runs SearchCollector on each
 * query. LaunchBlock collects the whole chain, so nothing flows until it runs, typically in
 * ScopeProvider's lifecycle scope. Failure and ResultUtils pull the exception out of a failed
 * result.
 */
package unnamed

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.galrario.fontpicker.ui.screen.list.ListFragment
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

object ScopeProvider {
    /** Runs on the main thread and ends when [owner]'s lifecycle is destroyed. */
    @JvmStatic
    fun lifecycleScope(owner: LifecycleOwner) = owner.lifecycleScope
}

/** A flow of what [block] sends from its producer scope until it closes, buffered as given. */
class BufferedFlow(block: suspend (Any?) -> Unit, context: CoroutineContext, capacity: Int, overflow: BufferOverflow) :
    Flow<Any?> by callbackFlow<Any?>(block).buffer(capacity, overflow).flowOn(context)

/** Kind 1: sends each text of [source]'s field until the flow is closed. */
class SearchTextSource(kind: Byte, continuation: Continuation<*>?, private val source: Any?) : suspend (Any?) -> Unit {
    /**
     * Runs as the callbackFlow producer; scope is the flow's ProducerScope.
     */
    override suspend fun invoke(scope: Any?) {
        val producer = scope as ProducerScope<Any?>
        val searchView = source as SearchView
        // Replaces any query listener already set on the SearchView.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves a submit to the SearchView's default handling; only text
            // changes are sent.
            override fun onQueryTextSubmit(query: String) = false

            override fun onQueryTextChange(newText: String): Boolean {
                // trySend does not suspend; when the buffer is full, what happens follows the
                // overflow policy given to BufferedFlow.
                producer.trySend(newText)
                return true
            }
        })
        // Suspends until the flow is closed or its collector is cancelled, then detaches the
        // listener so the SearchView no longer points at a dead channel.
        producer.awaitClose { searchView.setOnQueryTextListener(null) }
    }
}

/** Kind 6: how long a search text must stay unchanged before it is searched, in milliseconds. */
class SearchDebounce(kind: Byte) : (Any?) -> Long {
    /**
     * The same 300 ms for every text.
     */
    override fun invoke(text: Any?) = 300L
}

/**
 * Only a text left unchanged for the timeout passes; for example, "a" then "ab" typed 100 ms apart
 * yields only "ab".
 */
@OptIn(FlowPreview::class)
class FlowTransform(timeout: SearchDebounce, upstream: BufferedFlow, continuation: Continuation<*>?) :
    Flow<Any?> by upstream.debounce(timeout)

/** Kind 3: the search text as the query, without surrounding spaces. */
class FlowMapper(upstream: Flow<Any?>, kind: Byte) : Flow<Any?> by upstream.map({ it.toString().trim() })

/** Kind 2: runs [action] for each value before passing it on. */
class FlowEmitter(upstream: Flow<Any?>, action: SearchCollector, kind: Byte) : Flow<Any?> by upstream.onEach(action)

/** Kind 0: gives the search query to the list's view model. */
class SearchCollector(private val fragment: ListFragment, continuation: Continuation<*>?, kind: Byte) : suspend (Any?) -> Unit {
    // The cast relies on FlowMapper having turned every value into a trimmed String.
    override suspend fun invoke(query: Any?) = fragment.getViewModel().search(query as String)
}

/** Kind 5: collects [flow] until it ends. */
class LaunchBlock(kind: Byte, continuation: Continuation<*>?, private val flow: Flow<*>) : suspend (Any?) -> Unit {
    /**
     * A terminal collect with no action; each value's work is done upstream in FlowEmitter's
     * onEach.
     */
    override suspend fun invoke(scope: Any?) = flow.collect()
}

class Failure(@JvmField val exception: Throwable)

object ResultUtils {
    @JvmStatic
    fun exceptionOrNull(result: Any?) = (result as? Failure)?.exception
}
