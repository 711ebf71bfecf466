/*
 * Checks two small library pieces under Robolectric. The generated data-binding mapper must depend
 * on exactly one other mapper, the base adapters one. A permission request added as a lifecycle
 * observer must unregister its launcher once when its owner is destroyed.
 */
package com.galrario.fontpicker.misc

import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.galrario.fontpicker.DataBinderMapperImpl
import io.github.galrario.arpermission.PermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmallPiecesTest {
    @Test
    fun dataBinderMapperListsTheBaseAdaptersMapper() {
        val dependencies = DataBinderMapperImpl().collectDependencies()
        // single() throws when the list is empty or holds more than one entry, so this also
        // asserts there is exactly one dependency.
        assertTrue(dependencies.single() is androidx.databinding.library.baseAdapters.DataBinderMapperImpl)
    }

    @Test
    fun permissionRequestReleasesItsLauncherWhenItsOwnerIsDestroyed() {
        var unregistered = 0
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this)
        }
        val request = PermissionRequest()
        request.launcher = object : ActivityResultLauncher<Array<String>>() {
            override fun unregister() {
                unregistered++
            }
        }
        owner.lifecycle.addObserver(request)
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // A second ON_DESTROY must not unregister again, so the count has to stay at one.
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        assertEquals(1, unregistered)
    }
}
