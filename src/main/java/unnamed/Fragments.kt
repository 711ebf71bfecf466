/*
 * Supplies the fragment base for the app's screens, the list screen's view binding, and the
 * activity-side handling of permission requests and Back. BaseFragment drives two lifecycles by
 * hand from the platform callbacks: its own, and one for its view that lives from onCreateView to
 * onDestroyView. The ResultLaunchers listed in a fragment's observers are tied to the activity on
 * attach, and the activity then hands them permission results. BackDispatcher keeps each Back
 * callback only until its owner's lifecycle is destroyed.
 */
package unnamed

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.insets.ProtectionLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.galrario.fontpicker.ui.screen.list.component.BadgeView
import com.galrario.fontpicker.ui.screen.list.component.BoundedRecyclerView
import com.galrario.fontpicker.ui.screen.list.component.ListSwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.progressindicator.CircularProgressIndicator
import io.github.galrario.arpermission.PermissionRequest

interface ViewBinding {
    fun getRoot(): View
}

/**
 * A screen of the host activity: its view comes from [createBinding], and it has a lifecycle, a lifecycle
 * of its view (from the binding's creation to its destruction) and its own view models.
 */
abstract class BaseFragment<T> : Fragment(), LifecycleOwner {
    @JvmField
    var binding: ViewBinding? = null

    /** Registered with the activity when the fragment attaches. */
    @JvmField
    val observers = ArrayList<ResultLauncher>()

    val viewModelStore = ViewModelStoreRef()
    private val registry = LifecycleRegistry(this)
    private var viewLifecycleOwner: ViewLifecycleOwner? = null

    private class ViewLifecycleOwner : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this)
    }

    override val lifecycle: Lifecycle get() = registry

    abstract fun createBinding(inflater: LayoutInflater, parent: ViewGroup?): ViewBinding

    /**
     * The cast fails unless the host is a HostActivity.
     */
    fun requireActivity() = activity as HostActivity

    fun requireContext(): Context = context!!

    /**
     * Throws outside the span from onCreateView to onDestroyView, when there is no view owner.
     */
    fun getViewLifecycleOwner(): LifecycleOwner = viewLifecycleOwner!!

    /**
     * The view owner, when there is one, gets the same event right after the fragment's own
     * lifecycle.
     */
    private fun dispatch(event: Lifecycle.Event) {
        registry.handleLifecycleEvent(event)
        viewLifecycleOwner?.lifecycle?.handleLifecycleEvent(event)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration needs the activity, which is known only from attach onward. launch relies
        // on this having happened.
        observers.forEach { it.register(requireActivity()) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the fragment's own lifecycle is created here. The view lifecycle is created later,
        // in onCreateView, with its own ON_CREATE.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Each view gets a fresh owner, so observers tied to an old view do not carry over to the
        // recreated one.
        viewLifecycleOwner = ViewLifecycleOwner().apply { lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE) }
        return createBinding(inflater, container).also { binding = it }.getRoot()
    }

    override fun onStart() {
        super.onStart()
        // Start and resume go out after super, while pause and stop go out before it, so observers
        // see the fragment running only between those calls.
        dispatch(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        dispatch(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        dispatch(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        dispatch(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroyView() {
        // Observers of the view lifecycle see ON_DESTROY while binding is still set. After this,
        // getViewLifecycleOwner and binding are unavailable until the next onCreateView.
        viewLifecycleOwner?.lifecycle?.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        viewLifecycleOwner = null
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // View models live until the fragment itself is destroyed, not merely its view.
        viewModelStore.clear()
        super.onDestroy()
    }
}

class FragmentListBinding(
    @JvmField val rootLayout: ProtectionLayout,
    @JvmField val appbar: AppBarLayout,
    @JvmField val categoryFilter: Chip,
    @JvmField val clearFiltersButton: MaterialButton,
    @JvmField val downloadFavouriteFonts: MaterialButton,
    @JvmField val emptyView: LinearLayout,
    @JvmField val errorView: ErrorBinding,
    @JvmField val favouriteFilter: MaterialButton,
    @JvmField val filterCount: BadgeView,
    @JvmField val fontList: BoundedRecyclerView,
    @JvmField val languageFilter: Chip,
    @JvmField val protectionLayout: ProtectionLayout,
    @JvmField val progress: CircularProgressIndicator,
    @JvmField val propFilter: Chip,
    @JvmField val refreshLabel: TextView,
    @JvmField val resetFilters: MaterialButton,
    @JvmField val resetFiltersContainer: FrameLayout,
    @JvmField val sortFilter: Chip,
    @JvmField val swipeRefresh: ListSwipeRefreshLayout,
    @JvmField val toolbar: MaterialToolbar
) : ViewBinding {
    override fun getRoot(): View = rootLayout
}

/** Kind 24: the error view's binding: its root and its retry button. */
class ErrorBinding(@JvmField val root: View, @JvmField val retryButton: View, kind: Byte) : ViewBinding {
    override fun getRoot() = root
}

object ViewBinder {
    @JvmStatic
    fun findRequiredView(root: View, id: Int): View? = root.findViewById(id)
}

/**
 * Asks the activity that it is registered with for permissions, and tells its [request] whether they were all
 * granted.
 */
class ResultLauncher : ActivityResultLauncher<Array<String>>() {
    @JvmField
    var request: PermissionRequest? = null
    private var activity: HostActivity? = null

    fun register(activity: HostActivity) {
        this.activity = activity
        activity.resultLaunchers.add(this)
    }

    /**
     * register must have run first, or activity is null and this throws. Results come back through
     * the activity's onRequestPermissionsResult with REQUEST_CODE.
     */
    fun launch(permissions: Array<String>) = activity!!.requestPermissions(permissions, REQUEST_CODE)

    fun onResult(permissions: Array<String>, results: IntArray) {
        // Pairs each permission with the result at the same index. For example, [CAMERA,
        // RECORD_AUDIO] with [GRANTED, DENIED] gives a denied list of [RECORD_AUDIO], which goes
        // to onDenied. A request where all are granted, or an empty one, calls onGranted.
        val denied = permissions.filterIndexed { index, _ -> results[index] != PackageManager.PERMISSION_GRANTED }
        if (denied.isEmpty()) request?.onGranted?.invoke() else request?.onDenied?.invoke(denied)
    }

    override fun unregister() {
        activity?.resultLaunchers?.remove(this)
    }

    companion object {
        /**
         * Every launcher shares this code, so the activity passes each result to all registered
         * launchers.
         */
        const val REQUEST_CODE = 1
    }
}

/** Sends Back to the newest callback, or finishes the activity when there is none. */
class BackDispatcher(private val activity: Activity) {
    private val callbacks = ArrayList<BackCallback>()

    /** The callback stays until [owner] is destroyed. */
    fun addCallback(owner: LifecycleOwner, callback: BackCallback) {
        // A callback added later takes precedence over earlier ones for as long as it stays.
        callbacks.add(callback)
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) callbacks.remove(callback)
        })
    }

    fun onBackPressed() {
        // Only the newest callback sees Back. Earlier callbacks get it only once the newer ones
        // are removed.
        callbacks.lastOrNull()?.handleOnBackPressed() ?: activity.finish()
    }
}
