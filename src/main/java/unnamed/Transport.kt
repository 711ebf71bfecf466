/*
 * Describes how an event is handed to a transport backend. An event is dated by the runtime's
 * clocks, and EventBuilder checks that its required fields are set before producing an
 * InternalEvent. ScheduleTask, run on the scheduler's executor, looks up the context's backend by
 * name. It lets that backend decorate the event, persists the decorated event, and reports success
 * or a missing backend through the ScheduleCallback.
 */
package unnamed

import java.util.concurrent.Executor

/** An event that an app hands to a transport: its payload, priority and the product it concerns. */
class TransportEvent(val payload: Any?, val priority: Int, val productData: ProductData?)

class ProductData(val productId: Int?)

/** Where events go: a backend, its extras, and the priority of the events sent there. */
data class TransportContextRef(val backendName: String, val extras: ByteArray?, val priority: Int) {
    /**
     * The copy keeps backendName and extras and changes only the priority.
     */
    fun withPriority(priority: Int) = copy(priority = priority)
}

fun interface PayloadTransformer {
    fun apply(payload: Any?): Any?
}

fun interface ScheduleCallback {
    /** Null when the event was scheduled, else why it was not. */
    fun onSchedule(error: Exception?)
}

fun interface Clock {
    fun getTime(): Long
}

data class PayloadEncoding(val name: String)

class EncodedPayload(val encoding: PayloadEncoding, val bytes: ByteArray)

data class InternalEvent(
    val transportName: String,
    val code: Int?,
    val encodedPayload: EncodedPayload,
    val eventMillis: Long,
    val uptimeMillis: Long,
    val metadata: Map<String, String>,
    val productId: Int?
)

class EventBuilder {
    var metadata: MutableMap<String, String>? = null
    var eventMillis: Long? = null
    var uptimeMillis: Long? = null
    var transportName: String? = null
    var encodedPayload: EncodedPayload? = null
    var code: Int? = null
    var productId: Int? = null

    fun build(): InternalEvent {
        // Collects the names of the required properties that are still null; code and productId
        // may stay null.
        val missing = listOf("transportName" to transportName, "encodedPayload" to encodedPayload, "eventMillis" to eventMillis,
            "uptimeMillis" to uptimeMillis, "metadata" to metadata).filter { it.second == null }
        // For example, with transportName and metadata unset, the message is "Missing required
        // properties: transportName metadata".
        if (missing.isNotEmpty()) throw IllegalStateException("Missing required properties:" + missing.joinToString("") { " " + it.first })
        // The !! assertions cannot throw here, because every required value was checked just
        // above.
        return InternalEvent(transportName!!, code, encodedPayload!!, eventMillis!!, uptimeMillis!!, metadata!!, productId)
    }
}

/** A backend that events go to; it adds to each event what its uploads carry. */
interface TransportBackend {
    fun decorate(event: InternalEvent): InternalEvent
}

data class EventScheduler(
    val executor: Executor,
    val backends: BackendLookup,
    val workScheduler: WorkSchedulerRef,
    val eventStore: EventStorage,
    val guard: EventStorage
)

/** The transport: the scheduler its events go to, and the clocks that date them. */
class TransportRuntimeRef(val scheduler: EventScheduler, val eventClock: Clock, val uptimeClock: Clock)

class ScheduleTask(
    private val scheduler: EventScheduler,
    private val context: TransportContextRef,
    private val callback: ScheduleCallback,
    private val event: InternalEvent,
    kind: Byte
) : Runnable {
    override fun run() {
        // The backend is found by the context's name, not by any field of the event.
        val backend = scheduler.backends.get(context.backendName)
        if (backend == null) {
            // An unregistered backend is reported through the callback rather than thrown, and
            // nothing is stored.
            callback.onSchedule(IllegalArgumentException("Transport backend '${context.backendName}' is not registered"))
            return
        }
        // What is persisted is the backend's decorated event, and the success callback follows the
        // store; if persist throws, the callback is never called.
        scheduler.eventStore.persist(context, backend.decorate(event))
        callback.onSchedule(null)
    }
}
