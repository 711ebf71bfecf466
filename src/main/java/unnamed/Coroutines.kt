package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch

typealias CoroutineScopeRef = CoroutineScope
typealias ScopeOwner = CoroutineScope
typealias StartMode = CoroutineStart
typealias OverflowStrategy = BufferOverflow
typealias SharedEventFlow = MutableSharedFlow<Any?>
typealias ResultFlow = Flow<Any?>

/** What a full flow buffer does with a new value; the same names as kotlinx's BufferOverflow. */
enum class BufferOverflow {
    SUSPEND;

    fun toChannelOverflow() = kotlinx.coroutines.channels.BufferOverflow.valueOf(name)
}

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

object DispatcherRegistry {
    @JvmField
    val DEFAULT = Dispatchers.Default
}

class IoDispatcher {
    companion object {
        @JvmField
        val INSTANCE = Dispatchers.IO
    }
}

object SupervisorJobs {
    fun create() = SupervisorJob()
}

object JobUtils {
    fun combine(first: CoroutineContext, second: CoroutineContext) = first + second

    fun ensureActive(context: CoroutineContext) = context.ensureActive()
}

object ScopeFactory {
    fun scopeOf(context: CoroutineContext) = CoroutineScope(context)
}

object SharedFlows {
    fun create(replay: Int, extraBufferCapacity: Int, overflow: OverflowStrategy): SharedEventFlow =
        MutableSharedFlow(replay, extraBufferCapacity, overflow.toChannelOverflow())
}

/** A cold flow that runs [block] for each collector. */
class FlowFromBlock(block: suspend FlowCollector<Any?>.() -> Unit, kind: Byte) : Flow<Any?> by flow(block)

/** The shared flow, running [action] for each new subscriber before it gets the shared values. */
class MappedFlow(events: SharedEventFlow, action: FlowCollectorBlock) : Flow<Any?> by events.onSubscription(action)

class EmptyFlow {
    companion object {
        @JvmField
        val INSTANCE: ResultFlow = emptyFlow()
    }
}
