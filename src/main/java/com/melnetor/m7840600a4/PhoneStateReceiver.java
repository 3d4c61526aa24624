/*
 * Listens for phone-state broadcasts and stops the stream through ConfigSingleton on a ringing or
 * off-hook state; returning to idle does not restart it.
 */
package com.melnetor.m7840600a4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback when the phone rings or a call is taken.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives null, which the constant-first equals calls turn into no action.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            ConfigSingleton.getInstance().stopMedia();
        }
    }
}
