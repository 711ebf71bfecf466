/*
 * Runs one event through DependencyContainer.schedule and checks what EventScheduler hands to
 * storage, then checks that a null transformer is refused. The executor lambda records each
 * Runnable and runs it at once, so the whole path finishes inside schedule and both ran and stored
 * can be checked right after. Fixed clocks make the two event times predictable. The backend
 * lookup answers only for "reports", the shared context's name, so the stored event carries
 * EventBackend's metadata.
 */
package unnamed

import android.os.Build
import com.google.android.datatransport.EventBackend
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransportScheduleTest {
    private val stored = ArrayList<Pair<TransportContextRef, InternalEvent>>()
    private val ran = ArrayList<Runnable>()
    /**
     * The same object is passed twice to EventScheduler below, so both of those roles record into
     * stored.
     */
    private val store = object : EventStorage {
        override fun persist(context: TransportContextRef, event: InternalEvent) {
            stored += context to event
        }
    }
    private val backends = object : BackendLookup {
        override fun get(name: String) = if (name == "reports") EventBackend() else null
    }
    private val scheduler = EventScheduler({ ran += it; it.run() }, backends, WorkSchedulerRef { null }, store, store)
    private val runtime = TransportRuntimeRef(scheduler, { 1700000000000L }, { 4200L })
    private val context = TransportContextRef("reports", null, 0)

    private fun transport(transformer: PayloadTransformer?) =
        DependencyContainer(context, "font_events", PayloadEncoding("text"), transformer, runtime, 'T'.code.toByte())

    @Test
    fun scheduleStoresTheEventAndTellsTheCallback() {
        // Starts non-null so that the later assertNull proves the callback really ran and was
        // given null.
        var told: Exception? = Exception("not told")
        transport { (it as String).toByteArray() }.schedule(TransportEvent("opened", 2, ProductData(7))) { told = it }
        assertTrue(ran.single() is ScheduleTask)
        assertNull(told)
        val (storedContext, event) = stored.single()
        assertEquals(TransportContextRef("reports", null, 2), storedContext)
        assertEquals("font_events", event.transportName)
        assertEquals(PayloadEncoding("text"), event.encodedPayload.encoding)
        assertArrayEquals("opened".toByteArray(), event.encodedPayload.bytes)
        assertEquals(1700000000000L to 4200L, event.eventMillis to event.uptimeMillis)
        assertEquals(7, event.productId)
        // payload-size is 6 because the transformer turns "opened" into its six bytes.
        assertEquals(mapOf("sdk-version" to Build.VERSION.SDK_INT.toString(), "payload-size" to "6"), event.metadata)
    }

    @Test
    fun aNullTransformerIsRefused() {
        val error = assertThrows(NullPointerException::class.java) { transport(null).schedule(TransportEvent("opened", 2, null)) {} }
        assertEquals("Null transformer", error.message)
        // Nothing ran, so the refusal comes before any task reaches the executor.
        assertTrue(ran.isEmpty())
    }
}
