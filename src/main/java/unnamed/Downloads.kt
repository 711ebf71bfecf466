/*
 * Models a download's status and holds the suspend bodies that the download manager and its cached
 * flows run. Statuses travel as whole id-to-status maps on a shared flow, and finalStatus and
 * StatusForIdBlock each pick one id out of them. A cached flow keeps its state in a
 * DependencyContainer: firstSlot is a StateLock, secondSlot a shared flow of indexed values,
 * thirdSlot the flow downstream collects and fourthSlot the job that feeds it. Kind 2 records and
 * shares values, FlowCollectorBlock replays them to new subscribers, and kind 1 merges both until
 * CompletionHandler's null.
 */
package unnamed

import java.io.File
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

sealed class DownloadStatus

class DownloadPending private constructor() : DownloadStatus() {
    companion object {
        @JvmField
        val INSTANCE = DownloadPending()
    }
}

data class DownloadProgress(val progress: Float) : DownloadStatus()

data class DownloadCompleted(val file: File) : DownloadStatus()

data class DownloadFailed(val exception: Exception) : DownloadStatus()

class DownloadCancelled private constructor() : DownloadStatus() {
    companion object {
        @JvmField
        val INSTANCE = DownloadCancelled()
    }
}

/**
 * The final status of download [id], from the [statuses] that download returned for it. download posts Pending
 * to the status map before it returns, so a final status posted before [statuses] is collected is read there.
 */
suspend fun DependencyContainer.finalStatus(id: Long, statuses: Flow<Any?>): Any? = channelFlow {
    // The collector starts undispatched, so it subscribes to statuses before the next line reads
    // the map. A status posted in between then arrives through the flow instead of being missed.
    launch(start = CoroutineStart.UNDISPATCHED) { statuses.collect { send(it) } }
    // An id that is not in the map sends null, which is not final, so the wait goes on through the
    // flow. Once first matches, the channelFlow and this collector are cancelled.
    send((fifthSlot as Map<*, *>)[id])
}.first { it is DownloadCompleted || it is DownloadFailed || it is DownloadCancelled }

class DownloadException(message: String, kind: Byte) : IOException(message)

class TransferException(message: String, kind: Byte) : IOException(message)

class ActiveDownload(val job: Job, url: String, path: String)

/** Launch block of a download: runs the transfer of [id]. */
class DownloadBlock(
    private val owner: DependencyContainer,
    private val id: Long,
    private val request: RequestModel,
    private val path: String,
    continuation: Continuation<*>?
) : suspend (Any?) -> Unit {
    override suspend fun invoke(scope: Any?) = owner.downloadAndWrite(id, request, path)
}

/** Flow body: the statuses that [events] carries for one download id. */
class StatusForIdBlock(private val events: MutableSharedFlow<Any?>, continuation: Continuation<*>?, private val id: Long) :
    suspend (Any?) -> Unit {
    override suspend fun invoke(collector: Any?) {
        // Each post carries the whole map, so the same status is emitted again whenever another
        // download changes. A map without this id is skipped.
        events.collect { statuses ->
            val status = (statuses as Map<Long, DownloadStatus>)[id]
            if (status != null) (collector as FlowCollector<Any?>).emit(status)
        }
    }
}

/** What a cached flow (DependencyContainer kind 0) has seen, and the lock that orders it with its subscribers. */
class StateLock {
    val mutex = Mutex()
    val history = ArrayList<Any?>()
}

/** Subscription action of a cached flow: the values seen so far go first, each with its index. */
class FlowCollectorBlock(kind: Byte, continuation: Continuation<*>?, private val owner: DependencyContainer) :
    suspend (Any?) -> Unit {
    override suspend fun invoke(collector: Any?) {
        val state = owner.firstSlot as StateLock
        // The lock is held while replaying, so kind 2 cannot add and emit a value midway. Each
        // value then arrives in the replay, live afterwards, or both.
        state.mutex.withLock {
            state.history.forEachIndexed { index, value -> (collector as FlowCollector<Any?>).emit(IndexedValue(index, value)) }
        }
    }
}

/** Completion of a cached flow's upstream: the end marker (null) tells its downstream flows to finish. */
class CompletionHandler(private val owner: DependencyContainer, kind: Byte) : (Throwable?) -> Unit {
    /**
     * tryEmit is used because this callback cannot suspend. The null is the marker at which kind
     * 1's takeWhile stops.
     */
    override fun invoke(cause: Throwable?) {
        (owner.secondSlot as MutableSharedFlow<Any?>).tryEmit(null)
    }
}

/**
 * Suspend blocks of the download manager and the cached flow, by kind: 16 posts a copy of the status map
 * to the status flow; 2 collects a cached flow's source once, recording and sharing each value; 1 is a
 * cached flow's downstream body, which starts the source and passes each value on once.
 */
class SuspendBlock private constructor(
    private val first: Any?,
    private val second: Any?,
    private val kind: Byte
) : suspend (Any?) -> Unit {
    constructor(first: Any?, second: Any?, continuation: Continuation<*>?, kind: Byte) : this(first, second, kind)

    constructor(kind: Byte, continuation: Continuation<*>?, owner: Any?) : this(owner, null, kind)

    override suspend fun invoke(receiver: Any?) {
        when (kind.toInt()) {
            16 -> {
                val statuses = second as MutableMap<Long, DownloadStatus>
                // Copied under the map's lock, so collectors get a snapshot that later posts do
                // not change.
                val copy = synchronized(statuses) { HashMap(statuses) }
                ((first as DependencyContainer).secondSlot as MutableSharedFlow<Any?>).emit(copy)
            }
            2 -> {
                val owner = second as DependencyContainer
                val state = owner.firstSlot as StateLock
                (first as Flow<Any?>).collect { value ->
                    state.mutex.withLock {
                        // Appending and emitting under one lock makes history.size - 1 this
                        // value's index, so the third value ever seen goes out as index 2.
                        state.history.add(value)
                        (owner.secondSlot as MutableSharedFlow<Any?>).emit(IndexedValue(state.history.size - 1, value))
                    }
                }
            }
            else -> {
                // Starting the job lets the source collection run. start on a job that has already
                // started does nothing, so every downstream collector can call it.
                val owner = first as DependencyContainer
                (owner.fourthSlot as Job).start()
                var last = -1
                (owner.thirdSlot as Flow<Any?>).takeWhile { it != null }.collect {
                    val indexed = it as IndexedValue<Any?>
                    // Drops repeats where the replay and live values overlap. If value 3 was both
                    // buffered live and replayed, indices 0 to 3 pass during the replay and the
                    // live copy fails 3 > 3.
                    if (indexed.index > last) {
                        last = indexed.index
                        (receiver as FlowCollector<Any?>).emit(indexed.value)
                    }
                }
            }
        }
    }
}
