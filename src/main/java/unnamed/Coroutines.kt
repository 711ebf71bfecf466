/*
 * Provides a launch whose context and start can fall back to defaults, plus two flow wrappers. One
 * wrapper is cold and runs its block for each collector. MappedFlow runs an action on each new
 * subscription to a shared flow; when that action is a FlowCollectorBlock, a cached flow's history
 * is replayed before live values arrive.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch

/**
 * In launch, mask 3 ignores both arguments, so both may be null. With mask 0, a null context or
 * start throws NullPointerException.
 */
object CoroutineLauncher {
    /** `scope.launch` with defaults: bit 1 of [mask] means the default context, bit 2 the default start. */
    @JvmStatic
    fun launch(
        scope: CoroutineScope,
        context: CoroutineContext?,
        start: CoroutineStart?,
        block: suspend CoroutineScope.() -> Unit,
        mask: Int
    ): Job = scope.launch(
        if (mask and 1 != 0) EmptyCoroutineContext else context!!,
        if (mask and 2 != 0) CoroutineStart.DEFAULT else start!!,
        block
    )
}

/** A cold flow that runs [block] for each collector. */
class FlowFromBlock(block: suspend FlowCollector<Any?>.() -> Unit, kind: Byte) : Flow<Any?> by flow(block)

/** The shared flow, running [action] for each new subscriber before it gets the shared values. */
class MappedFlow(events: MutableSharedFlow<Any?>, action: FlowCollectorBlock) : Flow<Any?> by events.onSubscription(action)
