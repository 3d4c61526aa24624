/*
 * Robolectric tests that drive PlayerService through its start intents. They check the
 * notification's info text and action titles, the local broadcasts and ConfigSingleton's flags.
 * Each test resets the singleton and records local broadcast actions by short name.
 * ShadowMediaPlayer supplies the stream, with MediaInfo giving its length and preparation delay in
 * milliseconds. Station.advance moves the clock and the app's loopers, so buffering, play, cut and
 * reconnect happen on demand.
 */
package com.melnetor.m7840600a4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private Application app;
    private DataSource stream;
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<PlayerService> service;

    @Before
    public void setUp() {
        // Without the reset, a player, timer or listeners from the last test would carry over in
        // the static instance.
        ConfigSingleton.resetInstance();
        app = RuntimeEnvironment.getApplication();
        // ShadowMediaPlayer keys media by data source, so it is built from the same resource
        // string the app plays.
        stream = DataSource.toDataSource(app.getString(R.string.stream_url));
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(PlayerService.BROADCAST_UPDATE, PlayerService.BROADCAST_AUDIO_PLAY,
                PlayerService.BROADCAST_AUDIO_STOP, PlayerService.BROADCAST_AUDIO_BUFFERING)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips everything up to "broadcast." so assertions compare short names such as
                // audio.play.
                broadcasts.add(intent.getAction().replaceAll(".*broadcast\\.", ""));
            }
        }, filter);
    }

    private void start() {
        // Start id 1 for the first command; send uses 2 for every later one.
        service = Robolectric.buildService(PlayerService.class,
                new Intent(app, PlayerService.class).setAction(PlayerService.INTENT_START)).create().startCommand(0, 1);
    }

    private void send(String action) {
        // Reuses the created service, just as a second startService reaches the running one.
        service.withIntent(new Intent(app, PlayerService.class).setAction(action)).startCommand(0, 2);
    }

    /** Starts the service and plays a stream that lasts the given time. */
    private void play(MediaInfo info) throws Exception {
        ShadowMediaPlayer.addMediaInfo(stream, info);
        start();
        send(PlayerService.INTENT_PLAY);
        // advance(0) runs what is due now, so with zero preparation delay the player has started
        // when this returns.
        Station.advance(0);
    }

    /** The info text and the three action titles, e.g. "Stopped: Alarm,Play,Song History". */
    private String state() {
        Notification n = Station.notification();
        StringBuilder s = new StringBuilder(n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString()).append(":");
        for (Notification.Action a : n.actions) {
            s.append(a.title).append(",");
        }
        // Drops the trailing comma left after the last action title.
        return s.substring(0, s.length() - 1);
    }

    /**
     * Action order is Alarm, the Play or Pause toggle, then Song History; index 1 is the toggle
     * that other tests read directly.
     */
    private static final String STOPPED = "Stopped:Alarm,Play,Song History";
    private static final String PLAYING = "Now Playing:Alarm,Pause,Song History";

    @Test
    public void launcherStartsServiceWithStoppedNotification() {
        // setup runs the activity through resume, so MainActivity has already called startService.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records the service start instead of running it, so the service is built
        // from that very intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.INTENT_START, started.getAction());
        service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);

        assertEquals(STOPPED, state());
        // The foreground notification and the one posted under Station's id must be the same
        // notification.
        assertEquals(Station.notification(), shadowOf(service.get()).getLastForegroundNotification());
        Fragment shown = activity.get().getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof SongHistoryContentFragment);
    }

    @Test
    public void playBuffersThenShowsPause() {
        // A ten-minute stream that takes one second to prepare, so the buffering state can be seen
        // before time moves.
        ShadowMediaPlayer.addMediaInfo(stream, new MediaInfo(600000, 1000));
        start();
        send(PlayerService.INTENT_PLAY);
        assertEquals("Buffering...:Alarm,Play,Song History", state());

        // One second of main-looper time lets the prepare finish and onPrepared start the player.
        shadowOf(app.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(PLAYING, state());
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        // Exactly these two broadcasts in this order: buffering on INTENT_PLAY, then play once
        // prepared.
        assertEquals(Arrays.asList("audio.buffering", "audio.play"), broadcasts);
    }

    @Test
    public void pauseStopsAndShowsPlay() throws Exception {
        play(new MediaInfo(600000, 0));
        send(PlayerService.INTENT_PAUSE);
        shadowOf(app.getMainLooper()).idle();

        assertEquals(STOPPED, state());
        // Pause takes the service out of the foreground, and the next INTENT_PLAY must put it
        // back.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("audio.stop", broadcasts.get(broadcasts.size() - 1));

        send(PlayerService.INTENT_PLAY);
        assertFalse(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void quitAndTaskRemovalEndEverything() throws Exception {
        ShadowMediaPlayer.addMediaInfo(stream, new MediaInfo(600000, 0));
        start();
        // A second launch of the app sends INTENT_START again.
        send(PlayerService.INTENT_START);
        send(PlayerService.INTENT_PLAY);
        Station.advance(0);
        send(PlayerService.INTENT_QUIT);
        // INTENT_QUIT must stop the service, remove the notification and leave music unwanted. The
        // following ten seconds check that nothing posts the notification again.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(Station.notification());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        Station.advance(10000);
        assertNull(Station.notification());

        ConfigSingleton config = ConfigSingleton.getInstance();
        // A fresh start after quitting. Task removal must then clear the notification and drop the
        // singleton, so getInstance builds a new one.
        start();
        service.get().onTaskRemoved(null);
        assertNull(Station.notification());
        assertNotSame(config, ConfigSingleton.getInstance());
    }

    @Test
    public void updaterShowsLogoWhenStoppedAndTrackWhenPlaying() throws Exception {
        Station.start();
        start();
        // Five seconds of clock must cover at least one updater round against the station server.
        Station.advance(5000);
        // While stopped, the notification shows an empty title and the logo, not the station's
        // current track.
        assertEquals("", Station.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // One pixel is enough because the logo and the artwork are single colours.
        assertEquals(Station.LOGO_COLOUR, Station.notification().getLargeIcon().getBitmap().getPixel(24, 24));

        ShadowMediaPlayer.addMediaInfo(stream, new MediaInfo(600000, 0));
        send(PlayerService.INTENT_PLAY);
        Station.advance(5000);
        Notification n = Station.notification();
        // While playing, the title and text come from the station server's current track.
        assertEquals("Midnight Frequency", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The Night Owls", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Station.ARTWORK_COLOUR, n.getLargeIcon().getBitmap().getPixel(24, 24));
        // The updater's round ends with a BROADCAST_UPDATE after the play broadcasts.
        assertEquals("update", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void audioCutReconnects() throws Exception {
        // A one-second stream: once the clock passes its end, completion fires as an audio cut.
        play(new MediaInfo(1000, 0));
        Station.advance(1000);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        // After a cut the service reports buffering, not stop, because music is still wanted.
        assertEquals("audio.buffering", broadcasts.get(broadcasts.size() - 1));

        // These five seconds must include a reconnect, which prepares and plays the same stream
        // again.
        Station.advance(5000);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals(PLAYING, state());
    }

    @Test
    public void audioCutGivesUpAfterFiveTries() throws Exception {
        play(new MediaInfo(1000, 0));
        // From here every setDataSource on this stream throws, so each reconnect fails through the
        // connection-error path.
        ShadowMediaPlayer.addException(stream, new IOException("station gone"));
        Station.advance(1000);
        // Five rounds of five seconds each leave music still wanted; only the sixth round ends in
        // the stopped state.
        for (int i = 0; i < 5; i++) {
            Station.advance(5000);
        }
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
        Station.advance(5000);
        assertEquals(STOPPED, state());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    @Test
    public void playerErrorShowsPlay() throws Exception {
        MediaInfo info = new MediaInfo(600000, 0);
        // An error 500 ms into playback goes through onError rather than completion, and must show
        // Play and leave the foreground.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        play(info);
        Station.advance(500);

        assertEquals("Play", Station.notification().actions[1].title.toString());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    private void assertBroadcastStopsPlayback(Intent intent) throws Exception {
        play(new MediaInfo(600000, 0));
        // app.sendBroadcast goes to the app's receivers for that action, and idling the main
        // looper delivers it.
        app.sendBroadcast(intent);
        shadowOf(app.getMainLooper()).idle();
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        // stopMedia's listener must bring the notification back to the stopped state.
        assertEquals(STOPPED, state());
    }

    @Test
    public void ringingPhoneStopsPlayback() throws Exception {
        assertBroadcastStopsPlayback(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
    }

    @Test
    public void lostConnectionStopsPlayback() throws Exception {
        assertBroadcastStopsPlayback(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    }
}
