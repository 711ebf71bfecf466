/*
 * Exercises DependencyContainer in each of its roles, each picked by the constructor used: a lazy
 * ViewModel holder, an HTTP request builder, saved state, a lookup limited to declared keys,
 * component factories and a cached flow. Tests reach its fields through firstSlot to fifthSlot.
 * What those fields hold changes with the role, so the casts follow the role under test. Refused
 * arguments are checked by their exact IllegalArgumentException message.
 */
package unnamed

import android.content.ContextWrapper
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DependencyContainerRolesTest {
    /**
     * A nested class has a canonical name, which the default key is built from; the local class
     * below has none.
     */
    class Model : ViewModelInstance()

    /**
     * Runs call, requires an IllegalArgumentException from it and compares its message exactly.
     */
    private fun assertRefused(message: String, call: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java, call).message)

    @Test
    fun lazyViewModelIsMadeOnceUnderItsDefaultKey() {
        val store = ViewModelStoreRef()
        var produced = 0
        /**
         * Each lambda counts its call, so produced shows how often the store, factory and extras
         * are fetched.
         */
        fun holder(type: Class<*>) = DependencyContainer(type.kotlin,
            { produced++; store },
            { produced++; ViewModelFactoryRef { modelClass, _ -> modelClass.java.newInstance() as ViewModelInstance } },
            { produced++; CreationExtrasRef(null) })
        val lazyModel = holder(Model::class.java)
        val model = lazyModel.getValue()
        assertTrue(model is Model)
        assertSame(model, lazyModel.getValue())
        /**
         * Three fetches in all, even after two getValue calls, so the model is built once and then
         * reused.
         */
        assertEquals(3, produced)
        /**
         * The key is the default key prefix, a colon and the class's canonical name.
         */
        assertSame(model, store["androidx.lifecycle.ViewModelProvider.DefaultKey:unnamed.DependencyContainerRolesTest.Model"])
        class Local : ViewModelInstance()
        /**
         * A local class has no canonical name, so no key can be made and the class is refused.
         */
        assertRefused("Local and anonymous classes can not be ViewModels") { holder(Local::class.java).getValue() }
    }

    @Test
    fun requestBuilderCollectsWhatRequestModelCarries() {
        val builder = DependencyContainer()
        // ws and wss schemes are rewritten to http and https, as OkHttp's request builder does.
        builder.url("wss://fonts.test/socket")
        assertEquals("https://fonts.test/socket", (builder.firstSlot as HttpUrl).toString())
        builder.url("ws://fonts.test/")
        // header replaces earlier values for the same name, so only 2 is left at the end.
        builder.header("X-Token", "1")
        builder.header("X-Token", "2")
        // A name with a space and a value with a control character are both rejected.
        assertThrows(IllegalArgumentException::class.java) { builder.header("Bad Name", "3") }
        assertThrows(IllegalArgumentException::class.java) { builder.header("X-Token", "bad\u0001") }
        // POST needs a body, GET may not have one, and an empty method is refused.
        assertRefused("method POST must have a request body.") { builder.method("POST", null) }
        val body = "a=1".toRequestBody()
        assertRefused("method GET must not have a request body.") { builder.method("GET", body) }
        assertRefused("method.isEmpty() == true") { builder.method("", null) }
        // The refused calls left the method at its default, GET.
        assertEquals("GET", builder.secondSlot)
        builder.method("PUT", body)
        // The built request carries the last URL, method and header value, and the very same body
        // object.
        val request = RequestModel(builder).request!!
        assertEquals("http://fonts.test/", request.url.toString())
        assertEquals("PUT", request.method)
        assertEquals(listOf("2"), request.headers.values("X-Token"))
        assertSame(body, request.body)
    }

    @Test
    fun savedStateSetPushesTheValueToItsStateCell() {
        // The map given holds the saved values; thirdSlot holds the state cells by key.
        val state = DependencyContainer(mapOf("kept" to 1))
        val cell = StateCell("old")
        (state.thirdSlot as MutableMap<String, Any?>)["query"] = cell
        // set stores the value and also pushes it into the cell for that key, null included.
        state.set("serif", "query")
        assertEquals("serif", cell.flow.value)
        state.set(null, "query")
        assertEquals(null, cell.flow.value)
        // Null stays as an entry rather than removing the key, and other keys are kept.
        assertEquals(mapOf("kept" to 1, "query" to null), state.firstSlot)
    }

    @Test
    fun restrictedLookupServesOnlyDeclaredKeys() {
        val asked = ArrayList<Any>()
        val published = ArrayList<Any>()
        // The delegate records each key it is asked for. For EventPublisher it gives back a
        // publisher that records events; for any other key it returns a text value.
        val delegate = object : ComponentLookup {
            override fun get(type: Class<*>): Any? = get(QualifiedKey.of(type))
            override fun get(key: QualifiedKey): Any = asked.add(key).let {
                if (key.type == EventPublisher::class.java) object : EventPublisher {
                    override fun publish(event: Any) { published.add(event) }
                } else "value of $key"
            }
            override fun getProvider(type: Class<*>) = getProvider(QualifiedKey.of(type))
            override fun getProvider(key: QualifiedKey) = object : ComponentProvider {}.also { asked.add(key) }
            override fun getDeferred(key: QualifiedKey) = null
            override fun setOf(key: QualifiedKey) = null
        }
        val string = QualifiedKey.of(String::class.java)
        // Declared: String as a dependency and Int as the only event type that may be published.
        val lookup = DependencyContainer(ComponentSpec(setOf(DependencySpec(string, 0, 0)), setOf(Int::class.javaObjectType)), delegate)
        assertEquals("value of java.lang.String", lookup.get(String::class.java))
        // EventPublisher is served although it is not among the declared dependencies, and its
        // publisher checks each event's type against the declared event types.
        val publisher = lookup.get(EventPublisher::class.java) as EventPublisher
        publisher.publish(7)
        assertEquals(listOf<Any>(7), published)
        assertRefused("Attempting to publish an undeclared event java.lang.String.") { publisher.publish("7") }
        val long = QualifiedKey.of(Long::class.java)
        // Each undeclared request is refused before it reaches the delegate, with its kind named
        // in the message.
        assertRefused("Attempting to request an undeclared dependency long.") { lookup.get(Long::class.java) }
        assertRefused("Attempting to request an undeclared dependency Provider<java.lang.String>.") { lookup.getProvider(string) }
        assertRefused("Attempting to request an undeclared dependency Deferred<long>.") { lookup.getDeferred(long) }
        assertRefused("Attempting to request an undeclared dependency Set<long>.") { lookup.setOf(long) }
        // Only the String and the publisher lookups reached the delegate, in that order.
        assertEquals(listOf(string, QualifiedKey.of(EventPublisher::class.java)), asked)
    }

    @Test
    fun factoriesBuildTheirComponentsFromWhatTheirSlotsProvide() {
        // Runs each task on the calling thread.
        val executor = Executor { it.run() }
        val backends = object : BackendLookup {
            override fun get(name: String) = null
        }
        val store = object : EventStorage {
            override fun persist(context: TransportContextRef, event: InternalEvent) {}
        }
        val work = WorkSchedulerRef { null }
        // With these five providers and 1 as the last argument, get builds an EventScheduler from
        // what each provider gives.
        val scheduler = DependencyContainer(InstanceProvider { executor }, InstanceProvider { backends }, WorkSchedulerRef { work },
            InstanceProvider { store }, InstanceProvider { store }, 1)
        // Equality with a directly built scheduler shows each provided value landed in its own
        // place.
        assertEquals(EventScheduler(executor, backends, work, store, store), scheduler.get())
        val time = object : TimeProvider {}
        val installations = object : InstallationsApi {}
        val appInfo = object : AppInfoSource {}
        val settings = object : SessionSettings {}
        val sessions = object : SessionStore {}
        val session = DependencyContainer(InstanceFactory { time }, InstanceFactory { installations }, InstanceFactory { appInfo },
            InstanceFactory { settings }, InstanceFactory { sessions }, 6)
        // With 6 as the last argument, the five factories give a SessionComponent built from their
        // values in order.
        assertEquals(SessionComponent(time, installations, appInfo, settings, sessions), session.get())
        val app = AppHandle(ContextWrapper(null), "1")
        val reporter = object : EventReporter {}
        val reportSettings = object : ReportSettings {}
        val reporting = DependencyContainer(ValueBox(app), InstanceFactory { installations }, InstanceFactory { reporter },
            InstanceFactory { reportSettings }, InstanceFactory { Dispatchers.IO }, 10)
        assertEquals(ReporterComponent(app, installations, reporter, reportSettings, Dispatchers.IO), reporting.get())
    }

    @Test
    fun cachedFlowCollectsItsSourceOnceAndLazily() = runBlocking {
        var collections = 0
        // The source counts its collections, so the test can see when and how often it runs.
        val cached = DependencyContainer(flow { collections++; emit("a"); emit("b") }, CoroutineScope(Dispatchers.Default))
        val downstream = cached.fifthSlot as Flow<Any?>
        // Building the cached flow does not collect the source yet.
        assertEquals(0, collections)
        assertEquals(listOf("a", "b"), downstream.toList())
        assertEquals(listOf("a", "b"), downstream.toList())
        // Two downstream collections but one source collection: the second reads the cached
        // values.
        assertEquals(1, collections)
    }
}
