/*
 * Tracks whether the device has an active network that is connected or connecting. The flag is
 * refreshed on each broadcast, and only when it flips is the new value passed to the listener,
 * which is cast to RewardedVideoManager.
 */
package com.synovan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galvotor.proguard.RewardedVideoManager;

/**
 * 用于通知网络连接的变化
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public ConnectivityManager connectivityManager;
    public ConnectivityListener listener;

    public boolean isConnected;

    /**
     * 网络状态回调
     */
    public interface ConnectivityListener {

    }

    public NetworkStateReceiver(Context context, ConnectivityListener listener) {
        this.listener = listener;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets isConnected in the constructor so the first broadcast compares against the real
        // state rather than the default false.
        updateConnectionState();
    }

    /**
     * 用于更新网络连接状态
     *
     * @return true/false是否更改
     */
    public final boolean updateConnectionState() {
        boolean wasConnected = isConnected;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        // Reports a transition only: if the flag was false and a network is now connecting, it
        // becomes true and the method returns true; an identical second check returns false.
        return wasConnected != isConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with no intent or no extras are ignored and leave the cached state untouched.
        if ((intent != null) && (intent.getExtras() != null)) {
            boolean connectionChange = updateConnectionState();
            if (connectionChange && listener != null) {
                ((RewardedVideoManager) listener).onAvailabilityCheck(isConnected);
            }
        }
    }
}
