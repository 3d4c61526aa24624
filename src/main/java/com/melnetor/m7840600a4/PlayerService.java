/*
 * Runs the radio player as a started foreground service that owns one media-style notification and
 * one media session. onStartCommand sends the start, play, pause and quit actions into
 * ConfigSingleton. The listeners set in bindAudioEvents turn its play, stop, error and cut
 * callbacks into a swapped notification, a local broadcast and a session state. A background
 * looper thread polls the now-playing endpoint every five seconds and rewrites the notification's
 * title, text and artwork through the one shared builder. Receivers for connectivity and phone
 * state stay registered from onCreate until onTaskRemoved or onDestroy.
 */
package com.melnetor.m7840600a4;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    /**
     * onStartCommand handles the start, play, pause and quit actions; INTENT_ALARM and
     * INTENT_HISTORY are instead sent to MainActivity by the notification's outer buttons.
     */
    public final static String INTENT_START = "com.melnetor.m7840600a4.player.intent.start";
    public final static String INTENT_PLAY = "com.melnetor.m7840600a4.player.intent.play";
    public final static String INTENT_PAUSE = "com.melnetor.m7840600a4.player.intent.pause";
    public final static String INTENT_QUIT = "com.melnetor.m7840600a4.player.intent.quit";
    public final static String INTENT_ALARM = "com.melnetor.m7840600a4.player.intent.alarm";
    public final static String INTENT_HISTORY = "com.melnetor.m7840600a4.player.intent.history";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    public final static String BROADCAST_UPDATE = "com.melnetor.m7840600a4.player.broadcast.update";
    public final static String BROADCAST_AUDIO_PLAY = "com.melnetor.m7840600a4.player.broadcast.audio.play";
    public final static String BROADCAST_AUDIO_STOP = "com.melnetor.m7840600a4.player.broadcast.audio.stop";
    public final static String BROADCAST_AUDIO_BUFFERING = "com.melnetor.m7840600a4.player.broadcast.audio.buffering";

    /**
     * Set on the content intent that opens MainActivity when the notification body is tapped.
     */
    public final static String ACTION_MAIN = "com.melnetor.m7840600a4.player.action.main";
    /**
     * Shared by startForeground and every notify call, so each state or track change replaces the
     * same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;

    private NotificationManager notificationManager;
    /**
     * Built once in onCreate and reused by all three action sets, since these two buttons never
     * change between states.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;
    /**
     * All notification variants mutate this one builder. Title, text and large icon carry over
     * between states, and only the actions and content info are replaced. The updater thread
     * builds from it while other threads replace the actions, so the methods that touch it are
     * synchronized.
     */
    private NotificationCompat.Builder builder;
    private ConfigSingleton configSingleton;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    /**
     * Keyed by image URL, so the updater does not download the same artwork again on every
     * five-second pass.
     */
    private MemoryCache cache = new MemoryCache();
    /**
     * The current updater thread, or null before the first INTENT_START; interrupting it ends its
     * polling loop.
     */
    private Thread thread = null;
    /**
     * Its token is attached to the notification style, and the playback states set on it follow
     * buffering, playing and stopped.
     */
    private MediaSessionCompat mSession;

    /**
     * Runs when the app's task is swiped away; it tears everything down and then ends the whole
     * process, so no sticky service is left behind.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        if(thread != null){
            thread.interrupt();
        }

        // unregisterReceiver throws for a receiver that is not registered, so the catch lets both
        // this method and onDestroy try without failing.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }

        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // This must stay last, because nothing after it runs. It also ends the threads still
        // running.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * After INTENT_QUIT's stopSelf, this drops the receivers and releases the media session.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        mSession.release();
        super.onDestroy();
    }

    @Override
    public void onCreate() {

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        // Both receivers stay registered for the life of the service. onTaskRemoved and onDestroy
        // unregister them.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
        configSingleton = ConfigSingleton.getInstance();


        // CLEAR_TASK together with NEW_TASK opens MainActivity in a fresh task, dropping any
        // activities already in it.
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setAction(ACTION_MAIN);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(PlayerService.INTENT_QUIT);

        // Used only by the MediaStyle cancel button, which sends INTENT_QUIT back to this service.
        PendingIntent pQuitIntent = PendingIntent.getService(this, 0,
                quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent alarmActivityIntent = new Intent(this, MainActivity.class);
        alarmActivityIntent.setAction(PlayerService.INTENT_ALARM);
        alarmActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The alarm and history PendingIntents share request code 0 but differ by action, so each
        // remains a distinct PendingIntent.
        alarmIntent = PendingIntent.getActivity(this, 0,
                alarmActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent historyActivityIntent = new Intent(this, MainActivity.class);
        historyActivityIntent.setAction(PlayerService.INTENT_HISTORY);
        historyActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        historyIntent = PendingIntent.getActivity(this, 0,
                historyActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Channels exist only from API 26; the id here must match the channel id given to the
        // builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            // The user-visible name of the channel.
            CharSequence name = "Playback Notification";

            // Low importance posts without sound, so the repeated five-second updates stay silent.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel =
                    new NotificationChannel("media_playback_channel", name, importance);

            // Configure the notification channel.
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(mChannel);

        }

        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);


        // The builder starts with empty text and "Stopped". The get*Notification methods add the
        // buttons before each post, and compact-view indexes 0, 1 and 2 rely on each of them
        // adding exactly three actions: alarm, play or pause, and history. Ongoing with no
        // auto-cancel keeps the notification from being swiped away or dismissed on tap.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(pQuitIntent)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0,1,2).setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Stopped state, where the middle button sends INTENT_PLAY. The play and pause PendingIntents
     * both use request code 0 but stay distinct because their actions differ.
     */
    private synchronized NotificationCompat.Builder getPlayNotification(){
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(PlayerService.INTENT_PLAY);
        PendingIntent pPlayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        // Without this clear, every state change would append three more actions to the shared
        // builder.
        builder.mActions.clear();

        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pPlayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Shows the same buttons as the stopped state, so Play stays available while the stream
     * connects; only the bold content info differs.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification(){
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(PlayerService.INTENT_PLAY);
        PendingIntent pPlayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        builder.mActions.clear();

        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pPlayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Playing state, where the middle button sends INTENT_PAUSE and the info reads "Now Playing".
     */
    private synchronized NotificationCompat.Builder getPauseNotification(){
        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(PlayerService.INTENT_PAUSE);
        PendingIntent pPauseIntent = PendingIntent.getService(this, 0,
                pauseIntent, 0);

        builder.mActions.clear();

        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pPauseIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Changes only the text and the icon and keeps whichever action set was added last; it relies
     * on the lock held by its caller.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String subtitle, Bitmap album_icon){
        return builder
                .setContentTitle(title)
                .setContentText(subtitle)
                .setLargeIcon(album_icon);
    }

    /**
     * Holds the same lock as the action setters, so a build never sees the action list half
     * replaced.
     */
    private synchronized void updateNowPlaying(String title, String subtitle, Bitmap album_icon) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title,subtitle,album_icon).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart delivers a null intent, which this check ignores, so the service acts
        // only on explicit actions.
        if(intent != null && intent.getAction() != null){

            // Refreshed on every command, before any ConfigSingleton media call.
            configSingleton.setParentContext(getBaseContext());

            if(intent.getAction().equals(INTENT_START)){

                // Each INTENT_START replaces the updater thread, ending the one before, and it
                // re-registers the listeners.
                startForeground(NOTIFICATION_ID, this.getPlayNotification().build());

                if(thread != null){
                    thread.interrupt();
                }
                startUpdaterThread();
                // The play, stop, error and cut callbacks reach this service only after an
                // INTENT_START has run this.
                bindAudioEvents();
            }

            if(intent.getAction().equals(INTENT_PLAY)){
                // Position and speed stay 0; only the state is reported.
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

                // Buffering is broadcast and set on the session before startMedia is called.
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(PlayerService.BROADCAST_AUDIO_BUFFERING));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder
                        .setState(PlaybackState.STATE_BUFFERING,
                                0,
                                0)
                        .build()));


                configSingleton.startMedia();

                // A pause or an error dropped foreground status, so it is taken again here.
                startForeground(NOTIFICATION_ID, this.getBufferingNotification().build());
            }

            if(intent.getAction().equals(INTENT_PAUSE)){
                // This branch changes no notification or session state itself; those changes come
                // from the listeners set in bindAudioEvents.
                configSingleton.stopMedia();
            }

            if(intent.getAction().equals(INTENT_QUIT)){
                configSingleton.stopMedia();
                // The updater must end too, or it posts the notification again. Unlike
                // onTaskRemoved, this leaves the process running.
                if(thread != null){
                    thread.interrupt();
                }
                stopForeground(true);
                stopSelf();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the null
        // intent it then delivers is handled above.
        return START_STICKY;
    }

    /**
     * Sets the four ConfigSingleton callbacks that keep the notification, the broadcasts and the
     * session in step with the player; each INTENT_START sets them again.
     */
    private void bindAudioEvents(){

        // The stop and play callbacks share this one builder, and each sets its state again before
        // calling build.
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());

                // Passing false keeps the play notification posted while dropping foreground
                // status, which is why INTENT_PLAY takes it again.
                stopForeground(false);


                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(PlayerService.BROADCAST_AUDIO_STOP));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder
                        .setState(PlaybackState.STATE_STOPPED,
                                0,
                                0)
                        .build()));

            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(PlayerService.BROADCAST_AUDIO_PLAY));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder
                        .setState(PlaybackState.STATE_PLAYING,
                                0,
                                0)
                        .build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // A connection error shows the Play button and leaves foreground like a stop, but
                // it sends no broadcast and leaves the session state unchanged.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());

                stopForeground(false);
            }
        });

        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                // Reports buffering while a ReconnectThread retries; each cut starts a retry
                // thread of its own.
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(PlayerService.BROADCAST_AUDIO_BUFFERING));

                ReconnectThread reconnectThread = new ReconnectThread(configSingleton);
                reconnectThread.start();
            }
        });

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }

    /**
     * Each updater has its own Looper so its Handler can reschedule the same Runnable; the network
     * fetch and the bitmap download both run on this thread, off the main thread.
     */
    private void startUpdaterThread(){

        thread = new Thread() {
            @Override
            public void run() {

                Looper.prepare();

                // The Handler is bound to this thread's Looper, so posted runs execute here, and
                // Thread.currentThread() below is the updater itself.
                final Handler h = new Handler();
                h.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // An interrupt (quit, or a newer updater) ends this thread before it
                        // posts again.
                        if(Thread.currentThread().isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }
                        if(configSingleton.isPlaying) {
                            String title, subtitle;
                            // A null result skips this pass without touching the notification, and
                            // polling continues.
                            JSONObject result = APIManager.getDataFromServer("NowPlaying");

                            if(result != null){
                                try {
                                    JSONObject current_track = result.getJSONObject("current_track");
                                    // Titles of the form "Artist - Song" are split so the title is
                                    // "Song" and the subtitle "Artist". "Song - " splits to one
                                    // part, giving the title "Song". A title made only of " - "
                                    // splits to no parts, leaving both empty.
                                    if (!current_track.getString("title").contains(" - ")) {
                                        title = current_track.getString("title");
                                        subtitle = "";
                                    } else {
                                        String str[] = current_track.getString("title").split(" - ");

                                        if (str.length == 0) {
                                            title = "";
                                            subtitle = "";
                                        } else if (str.length == 1) {
                                            title = str[0];
                                            subtitle = "";
                                        } else {
                                            title = str[1];
                                            subtitle = str[0];
                                        }
                                    }
                                    // The track's artwork is used only when live and the artwork
                                    // setting is something other than "none"; otherwise the logo
                                    // is shown, or a null icon if the download fails.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        updateNowPlaying(title,subtitle,getBitmapFromURL(current_track.getString("artwork_url_large")));
                                    } else {
                                        updateNowPlaying(title,subtitle,getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    // Sent only after a parsed update; a JSONException skips both
                                    // the update and this broadcast.
                                    LocalBroadcastManager.getInstance(getApplicationContext())
                                            .sendBroadcast(new Intent(PlayerService.BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // While nothing is playing, each pass clears the text and shows the
                            // logo.
                            updateNowPlaying("","",getBitmapFromURL(configSingleton.getLogoImage()));
                        }
                        if(!thread.isInterrupted()) {
                            // Reposts itself, so each run starts about five seconds after the
                            // previous one ends.
                            h.postDelayed(this, 5000);
                        } else {
                            // An interrupt during this run ends the thread here.
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);
                // Blocks here handling posts until one of the quit calls above ends the loop.
                Looper.loop();
            }
        };

        thread.start();
    }




    /**
     * Returns the cached bitmap for src, or downloads it, decodes it and caches the result. A
     * malformed URL or any I/O failure returns null and caches nothing, so the next call tries
     * again.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {

            Bitmap cachedBitmap = cache.get(src);

            if(cachedBitmap != null){
                return cachedBitmap;
            }

            URL url = new URL(src);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

            cache.put(src,myBitmap);

            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
