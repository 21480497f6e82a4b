/*
 * A placeholder player screen for an event that has not started yet. onCreateView picks one of
 * three modes from the values set beforehand. An ended event shows a fixed text. A known start
 * time runs a once-per-second countdown on a Timer thread, which is posted to the UI thread.
 * Without a start time, the screen shows an about-to-begin text and subscribes to FayeManager for
 * the event id, so that onPublished can report the start. The countdown reports the start itself
 * when the time runs out. onDestroy stops the timer and drops the references the ticks depend on.
 */
package com.telraren.eitvplay.player.ui.event;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvplay.faye.ChannelMessage;
import com.telraren.eitvplay.faye.FayeManager;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.player.control.PlayerControl;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class NotStartedEventFragment extends BaseFragment implements PlayerControl, FayeManager.FayeListener {

    private RelativeLayout mainLayout;
    private AppCompatTextView statusText;

    /**
     * Checked before startTime, so an ended event never starts a countdown.
     */
    private boolean ended;
    private Date startTime;
    private EventStartListener listener;
    /**
     * Non-null only while the countdown runs; it is cleared when the countdown ends or in
     * onDestroy.
     */
    private Timer countdownTimer;
    private String eventId;

    /**
     * Hours are taken modulo 24, so a wait longer than a day wraps around. For example, 3,725,000
     * ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, which is shown as 01:02:05.
     */
    private String formatCountdown(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long min = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long sec = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;

        // A negative remainder means the start time has passed. Because the conversion truncates
        // toward zero, -500 ms still shows 00:00:00, and only from -1000 ms does the seconds value
        // become -1 and the result empty.
        if (hours < 0 || min < 0 || sec < 0)
            return "";

        return String.format(Locale.getDefault(), "%s\n%02d:%02d:%02d", getString(R.string.event_begining), hours, min, sec);
    }

    private void updateCountdown() {
        // Ticks arrive on the Timer thread; when the fragment has no activity, the tick is
        // skipped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // onDestroy nulls these fields, so a tick that was already queued does nothing
                    // after destruction.
                    if (startTime == null || statusText == null)
                        return;
                    long millis = startTime.getTime() - System.currentTimeMillis();
                    String text = formatCountdown(millis);
                    // An empty string is the signal that the start time has been reached.
                    if (text.isEmpty()) {
                        statusText.setText(R.string.event_about_to_begin);
                        // The timer is cancelled before notifying, so the countdown path notifies
                        // the listener at most once.
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                            countdownTimer = null;
                        }
                        if (listener != null)
                            listener.onEventStarted();
                    } else {
                        statusText.setText(text);
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.eitv_player_not_started_event_layout, container, false);

        mainLayout = rootView.findViewById(R.id.event_main_layout);
        statusText = rootView.findViewById(R.id.event_status_text);

        if (ended) {
            statusText.setText(R.string.event_ended);
        } else if (startTime != null) {
            countdownTimer = new Timer();

            // The first tick comes one second after the view is created, so this code sets no
            // countdown text before then.
            countdownTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    updateCountdown();
                }
            }, 1000, 1000);

        } else {
            statusText.setText(R.string.event_about_to_begin);
            // Uses the event id and user that are set at this point; onPublished later relays the
            // start to the listener.
            FayeManager.getInstance().subscribePlayer(eventId, this, getUser());
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        clearViews(mainLayout);

        // Stops further ticks; any tick already posted is stopped by the null checks in
        // updateCountdown.
        if (countdownTimer != null)
            countdownTimer.cancel();
        eventId = null;
        countdownTimer = null;
        statusText = null;
        startTime = null;
        listener = null;
    }

    @Override
    public void setLoading(boolean isLoading) {

    }

    @Override
    public void showCastState(boolean casting, String deviceName) {

    }

    @Override
    public void onPublished() {
        // The start is reported by FayeManager on the subscription path, which runs when no start
        // time was known.
        if (listener != null)
            listener.onEventStarted();
    }

    @Override
    public void onMessage(ChannelMessage message) {

    }

    @Override
    public void onTerminated() {

    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long getCurrentTime() {
        return 0;
    }

    @Override
    public void onPlayerStateChanged(int state, int value) {

    }

    @Override
    public void reset() {

    }

    @Override
    public void onDescription() {

    }

    @Override
    public void onView(int userViewCount) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void seekTo(long time) {

    }

    @Override
    public void close() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void onComment() {

    }

    public void setEnded(boolean ended) {
        // This value and the other setters are read in onCreateView, so they must be set before
        // the view is created.
        this.ended = ended;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setListener(EventStartListener listener) {
        this.listener = listener;
    }

    public void setStartTime(Date startTime) {
        // startTime is also read on every tick, so changing it while the countdown runs moves the
        // target time.
        this.startTime = startTime;
    }
}
