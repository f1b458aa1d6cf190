/*
 * Activity lifecycle callbacks that pause, restart or release the PromoVideoManager's player when
 * the activity holding the manager's view changes state. Pause and resume also match the activity
 * that is the manager's context, but release checks only for the view. Nothing happens while
 * playerState is null.
 */
package com.galvotor.proguard;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class FloatingViewLifecycle implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityDestroyed(Activity activity) {
        PromoVideoManager inst = PromoVideoManager.getInstance();
        FloatingView presenter = inst.playerState;
        if(presenter != null && activity.findViewById(inst.view.getId()) != null) {
            presenter.release();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PromoVideoManager inst = PromoVideoManager.getInstance();
        FloatingView presenter = inst.playerState;
        if(presenter == null) return;
        if(activity.findViewById(inst.view.getId()) != null) {
            presenter.pause();
        } else {
            // This is an identity comparison: the activity must be the very object stored as the
            // manager's context.
            if(inst.context == activity) {
                presenter.pause();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        PromoVideoManager inst = PromoVideoManager.getInstance();
        FloatingView presenter = inst.playerState;
        if(presenter == null) return;
        if(activity.findViewById(inst.view.getId()) != null) {
            PlayerState state = presenter.getState();
            // Only a PAUSED or IDLE player is started; a player in any other state is left alone.
            if(state == PlayerState.PAUSED || state == PlayerState.IDLE) {
                presenter.start();
            }
        } else {
            if(inst.context == activity) {
                PlayerState state = presenter.getState();
                if(state == PlayerState.PAUSED || state == PlayerState.IDLE) {
                    presenter.start();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }
}
