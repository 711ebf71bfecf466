/*
 * Declares the contracts of a small component container: lookup by type or qualified key, the
 * dependencies a component declares and the events it publishes. It also holds several marker
 * interfaces and holder types. RestrictedEventPublisher enforces a component's declared events
 * before passing them on, and ExceptionHelper builds the error message when it refuses one.
 */
package unnamed

import android.content.SharedPreferences
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext

fun interface InstanceProvider {
    fun get(): Any?
}

/**
 * A lambda converted to this type is also an InstanceProvider.
 */
fun interface InstanceFactory : InstanceProvider

/** Serves components by type or qualified key, as instances, providers, deferred values or sets. */
interface ComponentLookup {
    fun get(type: Class<*>): Any?

    fun get(key: QualifiedKey): Any?

    fun getProvider(type: Class<*>): ComponentProvider?

    fun getProvider(key: QualifiedKey): ComponentProvider?

    fun getDeferred(key: QualifiedKey): DeferredComponent?

    fun setOf(key: QualifiedKey): Set<*>?
}

interface ComponentProvider

interface DeferredComponent

interface EventPublisher {
    fun publish(event: Any)
}

/** Hands [delegate] only the events whose types are in [allowedEvents]. */
class RestrictedEventPublisher(private val allowedEvents: Set<*>, private val delegate: EventPublisher) : EventPublisher {
    override fun publish(event: Any) {
        // The check is on the exact runtime class, so an event whose class only extends a declared
        // type is rejected. Nothing reaches the delegate in that case, because throwFormatted
        // always throws.
        if (!allowedEvents.contains(event.javaClass)) {
            // A class subject is shown by its name, giving a message such as "Attempting to
            // publish an undeclared event a.b.Ping.".
            ExceptionHelper.throwFormatted(event.javaClass, ".", "Attempting to publish an undeclared event ")
        }
        delegate.publish(event)
    }
}

/**
 * Equality covers both the qualifier and the type, so the same type under two qualifiers gives two
 * distinct keys.
 */
data class QualifiedKey(val qualifier: Class<*>?, val type: Class<*>) {
    override fun toString() = if (qualifier == null) type.name else "@${qualifier.name} ${type.name}"

    companion object {
        @JvmStatic
        fun of(type: Class<*>) = QualifiedKey(null, type)
    }
}

/** A dependency of a component: [injection] 0 direct, 1 provider, 2 deferred; [type] 2 marks a set. */
class DependencySpec(val key: QualifiedKey, val type: Int, val injection: Int)

/** What a component declares: the dependencies it may ask for and the event types it publishes. */
class ComponentSpec(val dependencies: Set<DependencySpec>, val publishedEvents: Set<Class<*>>)

object ExceptionHelper {
    /**
     * Subjects that are not classes go through string concatenation, so null shows as "null".
     * Returning Nothing lets a caller treat the call as the end of its branch.
     */
    fun throwFormatted(subject: Any?, suffix: String, prefix: String): Nothing =
        throw IllegalArgumentException(prefix + (if (subject is Class<*>) subject.name else subject) + suffix)
}

interface BackendLookup {
    fun get(name: String): TransportBackend?
}

fun interface WorkSchedulerRef {
    fun get(): Any?
}

interface EventStorage {
    fun persist(context: TransportContextRef, event: InternalEvent)
}

interface TimeProvider

interface InstallationsApi

interface AppInfoSource

interface SessionSettings

interface SessionStore

interface EventReporter

interface ReportSettings

class ValueBox(@JvmField val value: Any?)

data class SessionComponent(
    val timeProvider: TimeProvider,
    val installations: InstallationsApi,
    val appInfo: AppInfoSource,
    val settings: SessionSettings,
    val store: SessionStore
)

data class ReporterComponent(
    val app: AppHandle,
    val installations: InstallationsApi,
    val reporter: EventReporter,
    val settings: ReportSettings,
    val context: CoroutineContext
)

/** A view of an activity's preferences that shares its editor with the other views. */
class PreferenceStore(val preferences: SharedPreferences, val editor: SharedPreferences.Editor)

interface StateSource

class DefaultCallbacks {
    companion object {
        @JvmField
        val INSTANCE = DefaultCallbacks()
    }
}

class EmptyListeners {
    companion object {
        @JvmField
        val INSTANCE = emptyList<Any>()
    }
}
