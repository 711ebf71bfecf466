/*
 * Registers a create-file activity-result launcher on a Fragment and passes each non-null
 * resulting Uri to the owner as a Listener. The constructor subscribes to the owner's lifecycle.
 * onCreate checks that the owner implements Listener, then registers the launcher, so
 * createFileLauncher is usable only after onCreate. onDestroy unregisters the launcher and stops
 * observing.
 */
package com.galrario.fontpicker.data.saf

import android.net.Uri

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import contract.CreateFileContract
import contract.CreateFileInput

@Suppress("MemberVisibilityCanBePrivate")
class StorageAccessFrameworkInteractor(owner: LifecycleOwner) : DefaultLifecycleObserver {

    var listener: Listener? = null

    /**
     * Unassigned until onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var createFileLauncher: ActivityResultLauncher<CreateFileInput>

    init {
        (owner as Fragment).lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        if (owner !is Listener)
            throw RuntimeException("$owner should implements StorageAccessFrameworkInteractor.Listener")
        listener = owner

        if (owner is ComponentActivity) {
            throw NotImplementedError("StorageAccessFrameworkInteractor is not supported with Activity")
        } else if (owner is Fragment) {
            // Null results are dropped; only a non-null Uri reaches onFileCreated.
            createFileLauncher = owner.registerForActivityResult(CreateFileContract()) { uri ->
                if (uri != null) listener?.onFileCreated(uri)
            }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        createFileLauncher.unregister()
        owner.lifecycle.removeObserver(this)
    }

    interface Listener {
        fun onError(throwable: Throwable)
        fun onFileCreated(uri: Uri)
    }
}
