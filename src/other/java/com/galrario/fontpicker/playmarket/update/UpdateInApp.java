/*
 * Checks for and starts in-app updates for a ComponentActivity. The constructor gets an
 * UpdateManager from a component that all instances share, then attaches itself to the activity.
 * Callbacks a and c each request fresh update info and handle it on the main executor through an
 * UpdateInfoHandler. c also registers this object for install state updates, and b undoes that and
 * stops observing. startUpdateFlow records the update type and launches the update intent under
 * request code 1338. It launches at most once per UpdateInfo.
 */
package com.galrario.fontpicker.playmarket.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.appcompat.widget.h4_2;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.f_2;

import appupdate.UpdateComponentHolder;
import appupdate.UpdateManager;
import appupdate.UpdateOptions;

import providers.UpdateManagerProvider;

import helpers.Holder;

import listeners.InstallStateListener;

import modules.ContextModule;

import java.util.Objects;

import functions.Callback;

import runtime.Checks;

import tasks.DefaultExecutors;
import tasks.PendingTask;
import tasks.PendingTaskImpl;

public final class UpdateInApp implements InstallStateListener, f_2 {

    /**
     * Fixed at 1338, so the update flow's result returns to the activity under this code.
     */
    public final int requestCode;
    /**
     * The update type of the last startUpdateFlow call, recorded even when no flow launches.
     */
    public int resultCode;
    public final UpdateManager appUpdateManager;
    public final Callback updateCallback;

    public UpdateInApp(androidx.activity.ComponentActivity activity, Callback callback) {
        Checks.checkNotNullParameter(activity, "activity");
        this.requestCode = 1338;
        this.updateCallback = callback;

        h4_2 component;
        // The update component is built once and shared between instances
        synchronized (UpdateComponentHolder.class) {
            if (UpdateComponentHolder.instance == null) {
                Holder holder = new Holder((UpdateComponentHolder) null);
                Context applicationContext = activity.getApplicationContext();
                // The activity itself is used only when getApplicationContext returns null.
                ContextModule module = new ContextModule(applicationContext == null ? activity : applicationContext);
                holder.value = module;
                UpdateComponentHolder.instance = new h4_2(module);
            }
            component = UpdateComponentHolder.instance;
        }
        // Every instance takes its manager from the shared component's provider; a null manager
        // fails the check below.
        UpdateManager create = (UpdateManager) ((UpdateManagerProvider) component.g).get();
        Checks.checkNotNullExpressionValue(create, "create(activity)");
        this.appUpdateManager = create;
        activity.t_3.a(this);
    }

    @Override
    public final void b(LifecycleOwner lifecycleOwner) {
        // Undoes c: observation stops first, then the registry drops this listener while the
        // manager is locked, as in c.
        lifecycleOwner.getLifecycle().removeObserver(this);
        UpdateManager manager = this.appUpdateManager;
        synchronized (manager) {
            manager.listenerRegistry.unregister(this);
        }
    }

    @Override
    public final void c(LifecycleOwner lifecycleOwner) {
        androidx.activity.ComponentActivity activity = (androidx.activity.ComponentActivity) lifecycleOwner;
        // A new info request is made each time c runs; its handler is built with flag 1 and its
        // adapter with flag 2.
        PendingTask task = this.appUpdateManager.requestUpdateInfo();
        callbacks.UpdateInfoHandler listener = new callbacks.UpdateInfoHandler(this, activity, 1);
        adapters.SuccessListenerAdapter onSuccess = new adapters.SuccessListenerAdapter(listener, 2);
        PendingTaskImpl taskImpl = (PendingTaskImpl) task;
        Objects.requireNonNull(taskImpl);
        taskImpl.addOnSuccessListener(DefaultExecutors.MAIN, onSuccess);

        UpdateManager manager = this.appUpdateManager;
        synchronized (manager) {
            // Registered after the request is queued; install state updates reach this object
            // until b unregisters it.
            manager.listenerRegistry.register(this);
        }
    }

    @Override
    public final void a(LifecycleOwner lifecycleOwner) {
        androidx.activity.ComponentActivity activity = (androidx.activity.ComponentActivity) lifecycleOwner;
        // Same request as c but with handler flag 0 and adapter flag 1, and without install-state
        // registration.
        PendingTask task = this.appUpdateManager.requestUpdateInfo();
        callbacks.UpdateInfoHandler listener = new callbacks.UpdateInfoHandler(this, activity, 0);
        adapters.SuccessListenerAdapter onSuccess = new adapters.SuccessListenerAdapter(listener, 1);
        PendingTaskImpl taskImpl = (PendingTaskImpl) task;
        Objects.requireNonNull(taskImpl);
        taskImpl.addOnSuccessListener(DefaultExecutors.MAIN, onSuccess);
    }

    @Override
    public final void g(LifecycleOwner lifecycleOwner) {
    }

    @Override
    public final void e(LifecycleOwner lifecycleOwner) {
    }

    @Override
    public final void f(LifecycleOwner lifecycleOwner) {
    }

    public static final void startUpdateFlow(UpdateInApp updateInApp, androidx.activity.ComponentActivity activity, appupdate.UpdateInfo appUpdateInfo, int updateType) {
        // Set first, so it reflects the requested type even when the checks below return early.
        updateInApp.resultCode = updateType;
        try {
            UpdateManager appUpdateManager = updateInApp.appUpdateManager;
            int requestCode = updateInApp.requestCode;
            appUpdateManager.getClass();
            UpdateOptions options = UpdateOptions.forType(updateType);
            if (activity != null) {
                Holder holder = new Holder(activity);
                // No launch if the info is missing, has no intent for these options, or has
                // already started a flow.
                if (appUpdateInfo == null || appUpdateInfo.getUpdateIntent(options) == null || appUpdateInfo.flowStarted) {
                    return;
                }
                // Marked before sending, so a SendIntentException, which is swallowed below, still
                // leaves this info marked as started.
                appUpdateInfo.flowStarted = true;

                IntentSender intentSender = appUpdateInfo.getUpdateIntent(
                        options).getIntentSender();
                Activity activity2 = (Activity) holder.value;
                Intent intent = null;
                int requestCode2 = requestCode;
                int flagsMask = 0;
                int flagsValues = 0;
                int extraFlags = 0;
                Bundle activityOptions = null;
                // The result comes back under requestCode with no fill-in intent, no flags and no
                // options.
                activity2.startIntentSenderForResult(intentSender, requestCode2, intent, flagsMask, flagsValues, extraFlags, activityOptions);
            }
        } catch (IntentSender.SendIntentException ignored) {
        }
    }
}
