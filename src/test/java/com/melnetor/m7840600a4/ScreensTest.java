/*
 * Robolectric tests of the sleep timer and song history screens. setUp resets the singleton, gives
 * the stream a very long MediaInfo and starts PlayerService so its notification exists before any
 * action is sent. The history tests run the station server from Station and poll while real HTTP
 * and pool threads work. The timer test moves the clock with Station.advance.
 */
package com.melnetor.m7840600a4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The sleep timer and song history screens, opened as the notification's Alarm and Song History
 * actions open them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The centre colour that history rows show when no artwork loads, as for the news entry.
     */
    private static final int AVATAR_COLOUR = 0xff9e9e9e;
    private Application app;

    @Before
    public void setUp() {
        ConfigSingleton.resetInstance();
        app = RuntimeEnvironment.getApplication();
        // 6000000 ms is 100 minutes with no preparation delay, so no test reaches the stream's
        // end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)), new MediaInfo(6000000, 0));
        Robolectric.buildService(PlayerService.class,
                new Intent(app, PlayerService.class).setAction(PlayerService.INTENT_START)).create().startCommand(0, 1);
    }

    /** Sends the notification action's PendingIntent and opens the activity that it starts. */
    private ActivityController<MainActivity> open(int action) throws Exception {
        // Index 0 is Alarm and 2 is Song History, in the notification's action order.
        Station.notification().actions[action].actionIntent.send();
        // Robolectric records the activity start instead of launching it, so the activity is built
        // by hand from that intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static <T extends View> T view(AppCompatActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void sleepTimerCountsDownAndStopsPlayback() throws Exception {
        // Music is started so the timer's end has something to stop.
        ConfigSingleton.getInstance().startMedia();
        Station.advance(0);
        MainActivity activity = open(0).get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SleepFragment);
        ((NumberPicker) view(activity, R.id.minutePicker)).setValue(1);
        view(activity, R.id.sleepTimerBtn).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title id belongs to the appcompat AlertDialog layout, so this finds the support
        // dialog's title.
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        Station.advance(20000);
        // After 20 seconds the view reads 00:00:40, so a picker value of 1 gives a 60-second
        // timer.
        assertEquals("00:00:40", ((TextView) view(activity, R.id.sleepTimerView)).getText().toString());

        // Reopening must show the running timer, with a Stop button and a visible countdown, while
        // music continues.
        MainActivity reopened = open(0).get();
        assertEquals("Stop", ((TextView) view(reopened, R.id.sleepTimerBtn)).getText().toString());
        assertEquals(View.VISIBLE, view(reopened, R.id.sleepTimerView).getVisibility());
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        // The remaining 40 seconds reach onFinish, which clears the timer and stops playback, so
        // the toggle is back to Play.
        Station.advance(40000);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals("Play", Station.notification().actions[1].title.toString());
    }

    @Test
    public void stoppingSleepTimerBringsBackPickers() throws Exception {
        MainActivity activity = open(0).get();
        ((NumberPicker) view(activity, R.id.minutePicker)).setValue(1);
        view(activity, R.id.sleepTimerBtn).performClick();
        assertNotNull(ConfigSingleton.getInstance().getCountDownTimer());

        // A second click on the same button cancels the timer and brings the pickers back.
        view(activity, R.id.sleepTimerBtn).performClick();
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals(View.VISIBLE, view(activity, R.id.minutePicker).getVisibility());
        assertEquals(View.INVISIBLE, view(activity, R.id.sleepTimerView).getVisibility());
    }

    private static int centre(ImageView image) {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // One pixel is enough here to tell the images apart.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsTracksNewestFirstWithArtwork() throws Exception {
        Station.start();
        MainActivity activity;
        // The fetch waits for the lock, so it ends while the list is shown and before the UI
        // thread hears of it. Until then the list and its adapter must agree.
        synchronized (ConfigSingleton.class) {
            activity = open(2).get();
        }
        final ListView list = view(activity, R.id.lvMain);
        // settle waits for the app's own threads to finish or park before the list and adapter
        // counts are compared.
        Station.settle();
        // The ListView's count is what it last learned from the adapter, so a mismatch means the
        // data changed without the list being told.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Real HTTP threads fill the list, so it is polled rather than advanced.
        Station.waitUntil(() -> list.getChildCount() > 3);

        View newest = list.getChildAt(0);
        // Newest first: the station's most recent track is row 0.
        assertEquals("Carrier Tone", text(newest, R.id.songTitle));
        assertEquals("The Tuners", text(newest, R.id.songArtist));
        assertEquals("Signal Fade", text(list.getChildAt(3), R.id.songTitle));
        View news = list.getChildAt(2);
        assertEquals("Morning News", text(news, R.id.songTitle));
        // An entry without an artist shows an empty artist line.
        assertEquals("", text(news, R.id.songArtist));

        final ImageView artwork = newest.findViewById(R.id.songImage);
        // Artwork arrives after the text, from ImageLoader's pool, so it is polled as well.
        Station.waitUntil(() -> centre(artwork) == Station.ARTWORK_COLOUR);
        assertEquals(AVATAR_COLOUR, centre((ImageView) news.findViewById(R.id.songImage)));
    }

    @Test
    public void historyIsLeftAsItWasWhenStationIsDown() throws Exception {
        Station.start();
        // A path the server does not know must give null, because non-200 answers are turned into
        // null.
        assertNull(APIManager.getDataFromServer("NoSuchList"));
        ActivityController<MainActivity> controller = open(2);
        final Adapter adapter = ((ListView) view(controller.get(), R.id.lvMain)).getAdapter();
        // Waits until the first fetch has filled all eight entries.
        Station.waitUntil(() -> adapter.getCount() == 8);

        Station.stop();
        // The pause and resume cycle runs with the server down; the adapter must keep its eight
        // entries and their order.
        controller.pause().resume();
        Station.settle();
        shadowOf(app.getMainLooper()).idle();
        assertEquals(8, adapter.getCount());
        assertEquals("Carrier Tone", ((Song) adapter.getItem(0)).title);
    }
}
