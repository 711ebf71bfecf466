// Stand-in for AndroidX's LifecycleRegistry (lifecycle-runtime is an AAR): it holds an owner's state and tells
// each observer of every event, through lifecycle-common's own Lifecycling adapters.
package androidx.lifecycle

class LifecycleRegistry(private val owner: LifecycleOwner) : Lifecycle() {
    private val observers = LinkedHashMap<LifecycleObserver, LifecycleEventObserver>()

    override var currentState = State.INITIALIZED
        private set

    /** A late observer is first brought up to the current state, as the real registry does. */
    override fun addObserver(observer: LifecycleObserver) {
        val target = Lifecycling.lifecycleEventObserver(observer)
        observers[observer] = target
        var state = State.INITIALIZED
        while (state < currentState) {
            val event = Event.upFrom(state)!!
            target.onStateChanged(owner, event)
            state = event.targetState
        }
    }

    override fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    fun handleLifecycleEvent(event: Event) {
        // An event whose target state is already current still reaches every observer here; the
        // real registry ignores it.
        currentState = event.targetState
        for ((observer, target) in observers.entries.toList()) {
            if (observers.containsKey(observer)) target.onStateChanged(owner, event)
        }
    }
}
