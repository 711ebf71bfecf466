/*
 * Hosts the list screen and routes Back, permission results and view model clearing for its
 * fragments.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import com.galrario.fontpicker.ui.screen.list.ListFragment

/** The app's start: it shows the font list and sends Back to its dispatcher. */
class HostActivity : Activity() {
    val viewModelStore = ViewModelStoreRef()
    val resultLaunchers = ArrayList<ResultLauncher>()
    private val backDispatcher = BackDispatcher(this)

    fun getOnBackPressedDispatcher() = backDispatcher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the platform restores the fragment itself, so adding it again would stack
        // a second list.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(android.R.id.content, ListFragment()).commit()
        }
    }

    // With no back callback of its own registered, Back still arrives here at target SDK 34.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() = backDispatcher.onBackPressed()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Iterates over a copy, so a launcher can unregister during its own callback without
        // disturbing the loop.
        if (requestCode == ResultLauncher.REQUEST_CODE) resultLaunchers.toList().forEach { it.onResult(permissions, grantResults) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // View models survive a configuration change and are cleared only when the activity is
        // destroyed for any other reason.
        if (!isChangingConfigurations) viewModelStore.clear()
    }
}
