/*
 * Owns the single MediaPlayer and two flags: isMusicPlaying says music is wanted, and isPlaying
 * says it is actually heard. startMedia, reconnectMedia, stopMedia and forceStop change them under
 * the instance lock. Each prepare builds a fresh player and drops the previous one. Player
 * callbacks change state only if they belong to the current player, though the error and
 * completion listeners are told either way. Events leave through four single-slot listener fields,
 * and setParentContext must run before the stream or API URL is used.
 */
package com.melnetor.m7840600a4;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.IOException;

/**
 * The app's playback state, one instance for the service, the receivers and the screens. It plays
 * the station's stream, holds the sleep timer and serves the station settings from
 * res/values/settings.xml.
 */
public class ConfigSingleton {

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    /**
     * Built lazily by getInstance. resetInstance drops it, so the next call gets an instance with
     * no player, timer or listeners.
     */
    private static ConfigSingleton instance;

    /**
     * True while the player plays. The updater thread reads it, so it is volatile.
     */
    public volatile boolean isPlaying = false;
    /**
     * True from startMedia until playback is stopped, also while buffering or reconnecting.
     */
    private boolean isMusicPlaying = false;
    /**
     * Null whenever nothing is preparing or playing; it is replaced by each preparePlayer and
     * nulled by releasePlayer.
     */
    private MediaPlayer mediaPlayer;

    private String apiUrl;
    private String streamUrl;
    private String logoImage;
    private String artwork;
    private boolean live;

    private CountDownTimer countDownTimer;
    /**
     * An elapsedRealtime deadline kept beside the timer so the remaining time can be read at any
     * moment. Cancelling does not clear it, so getCountDownRemains means something only while
     * getCountDownTimer is non-null.
     */
    private long countDownEnd;

    /**
     * Each slot holds one listener: a later setter replaces the earlier one, and null silences
     * that event.
     */
    private OnPlayMediaListener onPlayMediaListener;
    private OnStopMediaListener onStopMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    /**
     * Synchronized on the class so two threads cannot each create an instance.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    /**
     * The old instance's player and timer are not stopped; they stay with the object left behind.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Copies the station settings out of the resources. Until this runs, the URLs and artwork are
     * null and live is false.
     */
    public void setParentContext(Context context) {
        Resources res = context.getResources();
        apiUrl = res.getString(R.string.api_url);
        streamUrl = res.getString(R.string.stream_url);
        logoImage = res.getString(R.string.logo_url);
        artwork = res.getString(R.string.artwork);
        live = res.getBoolean(R.bool.live);
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public String getArtwork() {
        return artwork;
    }

    public boolean getLive() {
        return live;
    }

    public boolean getIsMusicPlaying() {
        return isMusicPlaying;
    }

    /**
     * Asks the player itself, so this is false while preparing even though isMusicPlaying is
     * already true.
     */
    public synchronized boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public synchronized void startMedia() {
        // Set before preparing, so a reconnect or stop arriving meanwhile sees playback as wanted.
        isMusicPlaying = true;
        preparePlayer();
    }

    /**
     * A retry after an audio cut. It does nothing once playback has been stopped.
     */
    public synchronized void reconnectMedia() {
        // This check keeps a pending reconnect from restarting music the user has already stopped.
        if (isMusicPlaying) {
            preparePlayer();
        }
    }

    /**
     * Stops playback if it is on, and tells OnStopMediaListener.
     */
    public synchronized void stopMedia() {
        // Read before forceStop clears it, so the stop listener fires only when playback was
        // wanted, and a second stopMedia does nothing.
        boolean wasOn = isMusicPlaying;
        forceStop();
        if (wasOn && onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Ends the player, whatever state it is in, and leaves playback stopped.
     */
    public synchronized void forceStop() {
        releasePlayer();
        isPlaying = false;
        isMusicPlaying = false;
    }

    /**
     * A new player on the stream. It starts once prepared; callbacks come on the calling thread's
     * looper.
     */
    private void preparePlayer() {
        // Releasing first keeps at most one player alive. A player released mid-prepare fails the
        // identity check in onPrepared if that still fires.
        releasePlayer();
        final MediaPlayer player = new MediaPlayer();
        // Assigned before prepareAsync so every callback can compare its player against
        // mediaPlayer.
        mediaPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Under the lock, a prepare that finishes after a stop or after a newer prepare
                // leaves that player silent instead of starting it.
                synchronized (ConfigSingleton.this) {
                    if (mp != mediaPlayer) {
                        return;
                    }
                    mp.start();
                    isPlaying = true;
                }
                // Called outside the lock, so the listener may call back into this instance.
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                connectionError(mp);
                // Returning true tells MediaPlayer the error is handled, so it does not also call
                // onCompletion.
                return true;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion releases the player but leaves isMusicPlaying true, so a later
                // reconnectMedia still retries.
                playerEnded(mp);
                if (onAudioCutListener != null) {
                    onAudioCutListener.onCompletion();
                }
            }
        });
        try {
            player.setDataSource(streamUrl);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A data source that cannot be set is reported through the same path and listener as a
            // playback error.
            connectionError(player);
        }
    }

    private void connectionError(MediaPlayer mp) {
        playerEnded(mp);
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    /**
     * Synchronized because the player callbacks arrive outside the other locked methods. Players
     * already replaced are ignored.
     */
    private synchronized void playerEnded(MediaPlayer mp) {
        if (mp == mediaPlayer) {
            releasePlayer();
            isPlaying = false;
        }
    }

    /**
     * Not synchronized itself; every caller already holds the instance lock.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Starts the sleep timer; when it runs out, playback stops.
     */
    public void setCountDownTimer(long milliSeconds, Context context) {
        // Cancelling first keeps only one sleep timer running.
        cancelCountDownTimer();
        // Example: 60000 ms set when elapsedRealtime is 1000 gives countDownEnd 61000, so at 21000
        // getCountDownRemains returns 40000.
        countDownEnd = SystemClock.elapsedRealtime() + milliSeconds;
        // The one-second interval only paces onTick, which does nothing; only onFinish acts.
        countDownTimer = new CountDownTimer(milliSeconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared before stopMedia, so anything the stop notifies already sees no timer.
                countDownTimer = null;
                stopMedia();
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        // Goes negative past the deadline, and after a cancel it still counts toward the old
        // deadline.
        return countDownEnd - SystemClock.elapsedRealtime();
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }
}
