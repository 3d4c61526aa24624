/*
 * Retries a dropped stream on its own looper thread. Every five seconds it calls reconnectMedia
 * until the player reports playing, and after five failed tries it stops media and forces a stop.
 */
package com.melnetor.m7840600a4;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {
    private ConfigSingleton config = null;

    public ReconnectThread(ConfigSingleton config){
        this.config = config;
    }

    public void run() {

        Looper.prepare();

        // An array lets the Runnable change the count. The runs at counts 0 through 4 each
        // reconnect, five reconnects in all, and the sixth run sees 5 and gives up.
        final int[] timesTried = {0};

        final Handler h = new Handler();
        h.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(config.getMediaPlayerPlaying()) {
                    // The interrupt flag stops rescheduling below, and the Looper is quit there.
                    Thread.currentThread().interrupt();
                }

                if(!config.getMediaPlayerPlaying() && timesTried[0] > 4){
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }

                if(!Thread.currentThread().isInterrupted() && timesTried[0] <= 4) {

                    timesTried[0] ++;
                    config.reconnectMedia();
                    h.postDelayed(this, 5000);
                } else {
                    Looper.myLooper().quit();
                }

            }
        }, 5000);
        Looper.loop();
    }
}
