/*
 * Periodically slides a text view diagonally across an anchor view as a moving watermark. fitTo
 * builds four corner-to-corner translations sized from the anchor and text view dimensions. start
 * schedules a Timer, and on each tick the timer posts a step to the UI thread that picks one
 * translation at random and plays it. The view is visible only while a pass runs, because
 * onAnimationEnd and stop hide it. fitTo must run after both views are laid out and before any
 * pass can play, since every tick does nothing while the animation list is null or empty.
 */
package com.telraren.eitvplay.player.watermark;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class WatermarkOverlay implements Animation.AnimationListener {
    private AppCompatTextView textView;
    private Activity activity;
    private Timer timer;

    /**
     * Held in milliseconds; the constructor multiplies its second-based arguments by 1000.
     */
    private int initialDelay;
    private int period;
    private int duration;

    /**
     * Null until fitTo runs, and replaced each time fitTo runs; the timer task reads it to choose
     * a pass.
     */
    private LinkedList<Animation> animations;

    public WatermarkOverlay(Activity activity, AppCompatTextView tv, int delay, int repeat, int duration) {
        this.activity = activity;
        this.textView = tv;

        // For example, delay 5, repeat 30 and duration 10 give a first pass after 5000 ms, then a
        // new pass every 30000 ms, each lasting 10000 ms.
        this.initialDelay = delay * 1000;
        this.period = repeat * 1000;
        this.duration = duration * 1000;
    }

    private TimerTask createTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's background thread, so the view work is posted to the UI
                // thread below; until fitTo fills the list, each tick is skipped.
                if (animations != null) {
                    if (animations.size() > 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Random rand = new Random();
                                // nextInt gives 0 to size-1, so with four paths each
                                // corner-to-corner path is equally likely.
                                int animationIndex = rand.nextInt(animations.size());
                                Animation anim = animations.get(animationIndex);
                                // The same four Animation objects are reused on every tick, so
                                // each pass sets the duration again and rewinds with reset.
                                anim.setDuration(duration);
                                anim.reset();
                                textView.setVisibility(View.VISIBLE);
                                // Cancels any pass still running before the new one starts.
                                textView.clearAnimation();
                                textView.startAnimation(anim);
                                // Registering this object makes onAnimationEnd hide the view once
                                // the pass completes.
                                anim.setAnimationListener(WatermarkOverlay.this);
                            }
                        });
                    }
                }
            }
        };
    }

    public void fitTo(View anchor) {
        animations = null;

        // Deltas are the room left for the text view inside the anchor, measured from the text
        // view's laid-out position; e.g. anchor width 1920 and text width 300 give toXDelta 1620.
        // Both widths are 0 before layout, which gives zero deltas.
        float toXDelta = anchor.getWidth() - textView.getWidth();
        float toYDelta = anchor.getHeight() - textView.getHeight();

        // Arguments are fromX, toX, fromY, toY: from offset (0,0) to (toX,toY).
        TranslateAnimation topLeftToBottomRight =
                new TranslateAnimation(
                        0, toXDelta,
                        0, toYDelta);

        toXDelta = anchor.getWidth() - textView.getWidth();
        toYDelta = anchor.getHeight() - textView.getHeight();

        TranslateAnimation bottomLeftToTopRight =
                new TranslateAnimation(
                        0, toXDelta,
                        toYDelta, 0);

        toXDelta = anchor.getWidth() - textView.getWidth();
        toYDelta = anchor.getHeight() - textView.getHeight();

        TranslateAnimation topRightToBottomLeft =
                new TranslateAnimation(
                        toXDelta, 0,
                        0, toYDelta);

        toXDelta = anchor.getWidth() - textView.getWidth();
        toYDelta = anchor.getHeight() - textView.getHeight();

        TranslateAnimation bottomRightToTopLeft =
                new TranslateAnimation(
                        toXDelta, 0,
                        toYDelta, 0);

        // A tick that reads the list while it is still empty skips the tick because of its size
        // check.
        animations = new LinkedList<>();
        animations.add(topLeftToBottomRight);
        animations.add(bottomLeftToTopRight);
        animations.add(topRightToBottomLeft);
        animations.add(bottomRightToTopLeft);
    }

    public void start() {
        // Cancelling any previous Timer first means repeated start calls never leave two timers
        // firing.
        stop();
        timer = new Timer();
        // Fixed-delay scheduling: the first run comes after initialDelay, and each later run comes
        // period ms after the previous one.
        timer.schedule(createTask(), initialDelay, period);
    }

    public void stop() {
        textView.setVisibility(View.GONE);
        if (timer != null) {
            // A cancelled Timer cannot be reused, which is why start always creates a new one.
            timer.cancel();
        }
    }

    @Override
    public void onAnimationStart(Animation animation) { }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Without this, the view would sit at its laid-out position between passes.
        textView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }
}
