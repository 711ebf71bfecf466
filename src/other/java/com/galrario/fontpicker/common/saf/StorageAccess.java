/*
 * Ties a create-file picker to a lifecycle owner. The constructor starts observing the owner's
 * lifecycle. When callback c runs, the owner must also be a StorageAccessListener: it is kept as
 * the listener, and a launcher is registered on it as a ComponentActivity or Fragment. createFile
 * launches that launcher and sends picker-not-found or security failures to the listener's
 * onError. b unregisters the launcher and stops observing. So c must run before createFile or b,
 * or they throw for a missing launcher.
 */
package com.galrario.fontpicker.common.saf;

import android.content.ActivityNotFoundException;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.o0_2;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.f_2;

import storage.CreateFileCallback;
import storage.CreateFileParam;
import storage.StorageAccessListener;

import runtime.Checks;

public final class StorageAccess implements f_2 {

    public ActivityResultLauncher createFileLauncher;
    public StorageAccessListener listener;

    /**
     * Only observation starts here; no launcher or listener exists until c runs.
     */
    public StorageAccess(LifecycleOwner lifecycleOwner) {
        Checks.checkNotNullParameter(lifecycleOwner, "lifecycleOwner");
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    // Override methods

    @Override
    public final void a(LifecycleOwner lifecycleOwner) {
    }

    @Override
    public final void b(LifecycleOwner lifecycleOwner) {
        ActivityResultLauncher launcher = this.createFileLauncher;
        if (launcher == null) {
            Checks.throwUninitializedPropertyAccessException("createFileLauncher");
            throw null;
        }
        // The launcher is released before observation stops, so after b this instance can no
        // longer launch.
        launcher.unregister();

        lifecycleOwner.getLifecycle().removeObserver(this);
    }

    @Override
    public final void c(LifecycleOwner lifecycleOwner) {
        // The owner doubles as the listener, so an owner without StorageAccessListener fails here
        // rather than at its first error.
        if (!(lifecycleOwner instanceof StorageAccessListener)) {
            throw new RuntimeException(lifecycleOwner + " should implements StorageAccess.Listener");
        }

        this.listener = (StorageAccessListener) lifecycleOwner;
        if (lifecycleOwner instanceof ComponentActivity) {
            // The CreateFileCallback's second argument is 0 for an activity and 1 for a Fragment;
            // both get this object.
            this.createFileLauncher = ((ComponentActivity) lifecycleOwner).registerForActivityResult(new o0_2(1), new CreateFileCallback(this, 0));
        } else if (lifecycleOwner instanceof Fragment) {
            this.createFileLauncher = ((Fragment) lifecycleOwner).registerForActivityResult(new o0_2(1), new CreateFileCallback(this, 1));
        }
    }

    @Override
    public final void e(LifecycleOwner lifecycleOwner) {
    }

    @Override
    public final void f(LifecycleOwner lifecycleOwner) {
    }

    @Override
    public final void g(LifecycleOwner lifecycleOwner) {
    }

    // Access methods

    public final void createFile(CreateFileParam createFileParam) {
        Checks.checkNotNullParameter(createFileParam, "createFileParam");
        try {
            ActivityResultLauncher launcher = this.createFileLauncher;
            if (launcher == null) {
                Checks.throwUninitializedPropertyAccessException("createFileLauncher");
                throw null;
            }
            launcher.launch(createFileParam);
        } catch (Exception ex) {
            // Only a missing file picker or a denied access is reported to the listener
            if (ex instanceof ActivityNotFoundException || ex instanceof SecurityException) {
                StorageAccessListener storageListener = this.listener;
                if (storageListener != null) {
                    storageListener.onError(ex);
                    return;
                } else {
                    Checks.throwUninitializedPropertyAccessException("listener");
                    throw null;
                }
            }
            // Any other exception reaches the caller unchanged.
            throw ex;
        }
    }
}
