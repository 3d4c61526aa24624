/*
 * Listens for connectivity broadcasts and calls stopMedia only when the intent reports no
 * connectivity at all.
 */
package com.melnetor.m7840600a4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Stops playback when the connection is lost.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to false, so a broadcast without the extra never stops playback.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            ConfigSingleton.getInstance().stopMedia();
        }
    }
}
