/*
 * Entry screen. On every creation it loads the station settings into ConfigSingleton and asks
 * PlayerService to start unless music is already wanted. On a fresh start it picks the fragment by
 * the launching intent's action.
 */
package com.melnetor.m7840600a4;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher. It starts PlayerService and shows the sleep timer for INTENT_ALARM, the song
 * history otherwise.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        ConfigSingleton configSingleton = ConfigSingleton.getInstance();
        configSingleton.setParentContext(getApplicationContext());

        // INTENT_START posts the Play notification, so it is not sent again while music plays.
        if (!configSingleton.getIsMusicPlaying()) {
            Intent startIntent = new Intent(this, PlayerService.class);
            startIntent.setAction(PlayerService.INTENT_START);
            startService(startIntent);
        }

        // Skipped on recreation, where the fragment manager restores the fragment already shown.
        if (savedInstanceState == null) {
            Fragment fragment;
            // The notification's Alarm action launches this activity with INTENT_ALARM; any other
            // action, including the launcher's, opens the history.
            if (PlayerService.INTENT_ALARM.equals(getIntent().getAction())) {
                fragment = new SleepFragment();
            } else {
                fragment = new SongHistoryContentFragment();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
