/*
 * Lazy values and the producers behind the list screen's view models. A LazyDelegate runs its
 * ValueProducer on the first getValue and keeps the result. OwnerProvider yields the fragment, and
 * ViewModelStoreProvider reads that owner's store or creation extras. ListLambda builds the list
 * model's factory, the preview downloads or the refresh check. Helpers fetches the activity-wide
 * FilterViewModel that is handed to every ListViewModel.
 */
package unnamed

import com.galrario.fontpicker.ui.screen.list.ListFragment
import kotlinx.coroutines.CoroutineScope

/** A value made by its initializer on first use and kept; with [LazyThreadSafetyMode.NONE] nothing is locked. */
class LazyDelegate(private var initializer: ValueProducer?) : LazyValue {
    private var value: Any? = null

    override fun getValue(): Any? {
        // The initializer, not the value, marks first use, so a null result is kept too; if
        // produce throws, the initializer stays and the next call tries again.
        initializer?.let {
            value = it.produce()
            initializer = null
        }
        return value
    }
}

object LazyFactory {
    @JvmStatic
    fun lazy(mode: LazyThreadSafetyMode, initializer: ValueProducer) = LazyDelegate(initializer)
}

/** Owner producers of a fragment's view models: kind 6 gives the fragment, kind 7 asks the producer it holds. */
class OwnerProvider(private val captured: Any?, private val kind: Byte) : ValueProducer {
    /**
     * Any kind but 6 asks the provider it holds, so a chain of providers ends at a kind-6 one,
     * which returns what it captured.
     */
    override fun produce(): Any? = if (kind.toInt() == 6) captured else (captured as OwnerProvider).produce()
}

/** From the owner that [owner] gives: kind 6 its view model store, kind 7 its creation extras. */
class ViewModelStoreProvider(private val owner: LazyDelegate, private val kind: Byte) : ValueProducer {
    override fun produce(): Any {
        val fragment = owner.getValue() as BaseFragment<*>
        return if (kind.toInt() == 6) fragment.viewModelStore else CreationExtrasRef(fragment.activity?.application)
    }
}

/**
 * The list screen's lambdas by kind: 1 the factory of its view model, 2 the downloads of the favourites' files,
 * 0 whether a pull may start (neither loading nor empty).
 */
class ListLambda(private val fragment: ListFragment, private val kind: Byte) : ValueProducer {
    override fun produce(): Any = when (kind.toInt()) {
        // The filters come from the activity's store under one fixed key, so every list model of
        // that activity works on the same FilterViewModel.
        1 -> ViewModelFactoryRef { _, extras -> ListViewModel(extras.application!!, Helpers.sharedViewModel(fragment.requireActivity())) }
        2 -> PreviewContext.downloads(fragment.requireContext())
        else -> !fragment.isLoadingOrEmpty()
    }
}

object Helpers {
    @JvmStatic
    fun listOf(element: Any?) = kotlin.collections.listOf(element)

    /** The activity's view model of the filters and the sort, shared by its screens. */
    @JvmStatic
    fun sharedViewModel(activity: HostActivity) = ViewModelProviderImpl(
        activity.viewModelStore,
        { _, extras -> FilterViewModel(extras.application!!) },
        CreationExtrasRef(activity.application)
    ).get(FilterViewModel::class, "androidx.lifecycle.ViewModelProvider.DefaultKey:" + FilterViewModel::class.java.name) as FilterViewModel

    @JvmStatic
    fun viewModelScope(model: ViewModelInstance): CoroutineScope = model.scope
}
