package com.melnetor.m7840600a4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private Application app;

    @Before
    public void setUp() {
        ConfigSingleton.resetInstance();
        app = RuntimeEnvironment.getApplication();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1337);
    }

    private static String actions(Notification n) {
        StringBuilder s = new StringBuilder();
        for (Notification.Action a : n.actions) {
            s.append(s.length() == 0 ? "" : ",").append(a.title);
        }
        return s.toString();
    }

    @Test
    public void launcherStartsServiceWithStoppedNotification() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.INTENT_START, started.getAction());
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);

        Notification n = notification();
        assertNotNull(n);
        assertEquals("Stopped", n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals("Alarm,Play,Song History", actions(n));
        assertEquals(n, shadowOf(service.get()).getLastForegroundNotification());
        Fragment shown = activity.get().getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof SongHistoryContentFragment);
    }
}
