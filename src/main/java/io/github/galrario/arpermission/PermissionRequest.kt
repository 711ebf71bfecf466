/*
 * Holds the launcher for a multi-permission request and the callbacks for its result. As a
 * lifecycle observer, it unregisters the launcher and detaches itself when its owner is destroyed.
 */
package io.github.galrario.arpermission

import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class PermissionRequest : DefaultLifecycleObserver {

    lateinit var launcher: ActivityResultLauncher<Array<String>>

    var onResult: ((permissionsGranted: List<String>, isMayShowRational: Boolean) -> Unit)? = null
    var onGranted: (() -> Unit)? = null
    var onDenied: ((permissions: List<String>) -> Unit)? = null

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        // launcher is lateinit and must be assigned before the owner is destroyed, or this line
        // throws.
        launcher.unregister()
        lifecycleOwner.lifecycle.removeObserver(this)
    }
}
