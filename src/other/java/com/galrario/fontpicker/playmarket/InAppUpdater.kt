/*
 * Responds to an activity's lifecycle callbacks by querying a shared update component and,
 * depending on the status it reports, restarting a flow or telling the caller a download finished.
 * A single component is built under a lock and then reused by every instance. onDownloaded is
 * called from two places, a status query in c and the state event in g.
 */
package com.galrario.fontpicker.playmarket

import androidx.activity.ComponentActivity
import androidx.lifecycle.c_2
import androidx.lifecycle.d_2
import androidx.lifecycle.n_2
import com.google.android.play.core.install.InstallState
import f4.b_2
import f4.i_2
import g4.x0_2
import j4.a_2
import q4.e_2
import s7.g_2

class InAppUpdater(
    activity: ComponentActivity,
    private val updateRequestCode: Int = 1338,
    private val onDownloaded: (() -> Unit) -> Unit
) : a_2, d_2 {

    // The update component is created once and shared
    private val appUpdateManager: b_2 = synchronized(f4.d_2::class.java) {
        // The null check runs inside the lock, so concurrent constructors build at most one
        // component. It uses the application context, falling back to the activity when that is
        // null.
        if (f4.d_2.a == null) {
            f4.d_2.a = x0_2(i_2(activity.applicationContext ?: activity, 0))
        }
        f4.d_2.a
    }.t.a() as b_2

    /**
     * Overwritten by each status-query callback.
     */
    private var lastInstallStatus: Int = 0

    init {
        activity.q.a(this)
    }

    override fun a(owner: n_2) {
        val activity = owner as ComponentActivity
        // Of all the statuses, only 2 starts the flow here, with mode 1 and the given request
        // code.
        appUpdateManager.d().c(e_2.a) { result ->
            lastInstallStatus = result.c()
            if (result.c() == 2) {
                appUpdateManager.e(
                    result,
                    1,
                    activity,
                    updateRequestCode
                )
            }
        }
    }

    override fun b(owner: n_2) {
        // Passes this to both owner.a().c and appUpdateManager.a. appUpdateManager.b receives it
        // in c.
        owner.a().c(this)
        appUpdateManager.a(this)
    }

    override fun c(owner: n_2) {
        val activity = owner as ComponentActivity
        // Unlike the other query, status 11 (downloaded, as in g) hands a callback to onDownloaded
        // here, and status 3 also restarts the flow alongside 2.
        appUpdateManager.d().c(e_2.a) { result ->
            lastInstallStatus = result.c()
            if (result.c() == 11) {
                onDownloaded(g_2(this))
            } else if (result.c() == 2 || result.c() == 3) {
                appUpdateManager.e(
                    result,
                    1,
                    activity,
                    updateRequestCode
                )
            }
        }
        // Runs on every call to c, straight after the query is started.
        appUpdateManager.b(this)
    }

    override fun e(owner: n_2) {
        // e, f and h each forward this and owner to a static c_2 helper.
        c_2.c(this, owner)
    }

    override fun f(owner: n_2) {
        c_2.e(this, owner)
    }

    override fun g(state: Any) {
        // A state that is not an InstallState throws ClassCastException. Each status-11 event
        // calls onDownloaded again, with a new g_2.
        if ((state as InstallState).c() == 11) {
            onDownloaded(g_2(this))
        }
    }

    override fun h(owner: n_2) {
        c_2.f(this, owner)
    }
}
