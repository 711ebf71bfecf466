/*
 * Provides the view-model machinery. A store keeps one model per key, and a provider returns the
 * stored model or has a factory make and store one. Every model owns a coroutine scope that clear
 * cancels, and clear runs when a model is replaced in the store or when the store is cleared.
 * StateCell holds a value in a StateFlow and accepts either unconditional sets or compare-and-set
 * updates.
 */
package unnamed

import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow

/** A value made on first use; see DependencyContainer kind 12. */
interface LazyValue {
    fun getValue(): Any?
}

fun interface ValueProducer {
    fun produce(): Any?
}

/** The view models of one owner, by key; cleared when the owner goes for good. */
class ViewModelStoreRef {
    private val models = HashMap<String, ViewModelInstance>()

    operator fun get(key: String) = models[key]

    operator fun set(key: String, model: ViewModelInstance) {
        // put returns the model previously under the key, and that model is cleared so its work
        // stops.
        models.put(key, model)?.clear()
    }

    fun clear() {
        // Each model is cleared before the map is emptied, so no model's scope keeps running.
        models.values.forEach { it.clear() }
        models.clear()
    }
}

fun interface ViewModelFactoryRef {
    fun create(modelClass: KClass<*>, extras: CreationExtrasRef): ViewModelInstance
}

/** What a factory may use to make a model: the owner's application, when it has one. */
class CreationExtrasRef(@JvmField val application: android.app.Application?)

/**
 * A key holds one model whatever class is asked for; modelClass reaches the factory only when the
 * key is empty.
 */
class ViewModelProviderImpl(
    private val store: ViewModelStoreRef,
    private val factory: ViewModelFactoryRef,
    private val extras: CreationExtrasRef
) {
    /** The model stored under [key], made by the factory and stored when there is none. */
    fun get(modelClass: KClass<*>, key: String): ViewModelInstance =
        store[key] ?: factory.create(modelClass, extras).also { store[key] = it }
}

/** Base of the app's view models; [clear] cancels the work started in its [scope]. */
open class ViewModelInstance {
    /**
     * With SupervisorJob, one failing coroutine does not cancel its siblings, and Main.immediate
     * runs work at once when the caller is already on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun clear() {
        // After clear, the scope is cancelled and any new launch in it is cancelled straight away.
        scope.cancel()
    }
}

/** A state holder that a saved-state map (DependencyContainer kind 9) pushes its values to. */
class StateCell(initial: Any?) {
    /**
     * As a StateFlow, it passes on a new value only when it differs from the current one.
     */
    val flow = MutableStateFlow(initial)

    /** Sets [newValue] ([CommonUtils.NULL_VALUE] for null) when [expected] is null or the current value. */
    fun updateState(expected: Any?, newValue: Any): Boolean {
        // CommonUtils.NULL_VALUE stands for null, because newValue itself cannot be null.
        val value = if (newValue === CommonUtils.NULL_VALUE) null else newValue
        // With a null expected, the value is set unconditionally and the result is true; otherwise
        // compareAndSet sets it only when the current value equals expected, for example current
        // "a", expected "a", new "b" gives true.
        if (expected == null) flow.value = value else return flow.compareAndSet(expected, value)
        return true
    }
}

class SavedStateSource(owner: DependencyContainer, kind: Byte)
