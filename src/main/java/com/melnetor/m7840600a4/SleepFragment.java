/*
 * Shows a sleep timer screen. Two pickers choose hours and minutes, Start hands the total to
 * ConfigSingleton and shows a countdown label, and Stop cancels both. The timer kept in
 * ConfigSingleton outlives this view, while the fragment's own CountDownTimer only drives the
 * label and is rebuilt from config's remaining time each time the view is created.
 */
package com.melnetor.m7840600a4;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    View v;
    NumberPicker hours;
    NumberPicker minutes;
    TextView hourText;
    TextView minuteText;
    TextView sleepTimer;
    Button timerBtn;
    CountDownTimer countDownTimer;
    ConfigSingleton config;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.sleep, container, false);

        hours = v.findViewById(R.id.hourPicker);
        minutes = v.findViewById(R.id.minutePicker);
        hourText = v.findViewById(R.id.hourText);
        minuteText = v.findViewById(R.id.minuteText);


        // Allows up to 23 hours 59 minutes, and with wrapping off the wheels stop at their ends.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = v.findViewById(R.id.sleepTimerView);
        timerBtn = v.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // A timer still running in config restarts the label from its remaining time instead of
        // showing the pickers.
        if(config.getCountDownTimer() != null){
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The button's label doubles as state: hidePickers sets "Stop" and showPickers
                // sets "Start".
                if(timerBtn.getText().toString().equals("Stop")){
                    showPickers();

                    config.cancelCountDownTimer();

                    countDownTimer.cancel();

                } else {
                    hidePickers();

                    showMsg();

                    // The total is in milliseconds, so 1 hour 30 minutes gives 3600000 + 1800000 =
                    // 5400000. Config receives it first, then the label timer starts from the same
                    // value.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());

                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));

                }
            }
        });

        return v;
    }

    private void startTimer(long milliSeconds){

        // Ticks once a second.
        countDownTimer = new CountDownTimer(milliSeconds, 1000) {

            public void onTick(long millisUntilFinished) {

                // Splits the remaining time into fields: 3725000 ms gives 1 hour, 62 - 60 = 2
                // minutes and 3725 - 3720 = 5 seconds, shown as "01:02:05".
                String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Dropping the reference lets onDestroyView skip cancelling a timer that has
                // already finished.
                countDownTimer = null;
                showPickers();
            }

        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * A confirmation only; OK just closes the dialog.
     */
    public void showMsg(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog dialog = builder.create();


        dialog.show();
    }

    /**
     * The countdown belongs to this view. onCreateView starts it again from config.
     */
    @Override
    public void onDestroyView() {
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

        super.onConfigurationChanged(newConfig);
    }

}
