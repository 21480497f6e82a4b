/*
 * Shows an overlay with left, right and menu buttons for stepping through the entries of a Guide.
 * It reports each press to one listener as an integer action code through the ProgressListener
 * interface. Each press, and each time the widget is made visible, restarts an optional timer that
 * hides the widget after 5 seconds. Every visibility change is posted to the main thread, because
 * the hide task runs on a Timer thread.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.player.ui.ProgressListener;

import java.util.Timer;
import java.util.TimerTask;

public class EpgNavigationWidget extends RelativeLayout implements ProgressListener {

    private RelativeLayout overlayLayout;

    private boolean hideTimerEnabled;
    private Timer hideTimer;

    private ImageButton leftArrow;
    private ImageButton rightArrow;
    private ImageButton menuButton;

    private Guide guide;
    /**
     * Action codes sent to the navigation listener are 0 for menu, 1 for left and 2 for right, and
     * the receiver must read them with the same meaning.
     */
    private int menuAction = 0;
    private int leftAction = 1;
    private int rightAction = 2;

    private ProgressListener navigationListener;

    public EpgNavigationWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.epg_navigation_layout, this);
        overlayLayout = findViewById(R.id.epg_navigation_layout);
        leftArrow = findViewById(R.id.epg_navigation_left_arrow);
        rightArrow = findViewById(R.id.epg_navigation_right_arrow);
        menuButton = findViewById(R.id.epg_navigation_menu);

        leftArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftArrowClick();
            }
        });

        rightArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightArrowClick();
            }
        });

        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuClick();
            }
        });
    }

    /**
     * Reports the right action and restarts the hide countdown, so the overlay stays up for 5
     * seconds after the last press. navigationListener must already be set through
     * setEpgNavigationClickListener before any button is pressed.
     */
    private void onRightArrowClick() {
        navigationListener.onProgressChanged(rightAction);
        restartHideTimer();
    }

    private void onMenuClick() {
        navigationListener.onProgressChanged(menuAction);
        restartHideTimer();
    }

    private void onLeftArrowClick() {
        navigationListener.onProgressChanged(leftAction);
        restartHideTimer();
    }

    /**
     * A cancelled java.util.Timer cannot schedule new tasks, so a fresh Timer is created each
     * time. Cancelling the old one first leaves only one pending hide. Nothing happens while the
     * hide timer is disabled.
     */
    private synchronized void restartHideTimer() {
        if (hideTimerEnabled) {
            if (hideTimer != null) {
                hideTimer.cancel();
                hideTimer = null;
            }
            hideTimer = new Timer();
            scheduleHideTimer();
        }
    }

    /**
     * When the task fires it hides the widget and schedules itself again on the same Timer, so a
     * hide is repeated every 5 seconds until restartHideTimer replaces the Timer or it is cancelled.
     */
    private synchronized void scheduleHideTimer() {
        if (hideTimer != null) {
            TimerTask hideTask = new TimerTask() {
                @Override
                public void run() {
                    EpgNavigationWidget.this.setVisibility(GONE);
                    scheduleHideTimer();
                }
            };
            hideTimer.schedule(hideTask, 5000); //5s
        }
    }

    /**
     * Stops any pending hide and drops the Timer, so scheduleHideTimer, which checks for null,
     * schedules nothing more.
     */
    private synchronized void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    /**
     * Tints each button's icon with the font color and its background with the background color.
     * SRC_ATOP means only non-transparent pixels take the color. The theme colors come from the
     * instance only when theming is enabled, and Color.parseColor throws IllegalArgumentException
     * on a string it cannot parse.
     */
    public void applyInstanceColors(Instance instance) {
        int colorBtnFont = getResources().getColor(R.color.white);
        int colorBtnBg = getResources().getColor(R.color.colorAccent);

        if (instance != null && ThemeUtils.isThemeEnabled()) {
            colorBtnFont = Color.parseColor(instance.instanceInfo.color_primary_font);
            colorBtnBg = Color.parseColor(instance.instanceInfo.color_primary_bg);
        }

        menuButton.setColorFilter(colorBtnFont, PorterDuff.Mode.SRC_ATOP);
        menuButton.getBackground().setColorFilter(colorBtnBg, PorterDuff.Mode.SRC_ATOP);

        rightArrow.setColorFilter(colorBtnFont, PorterDuff.Mode.SRC_ATOP);
        rightArrow.getBackground().setColorFilter(colorBtnBg, PorterDuff.Mode.SRC_ATOP);

        leftArrow.setColorFilter(colorBtnFont, PorterDuff.Mode.SRC_ATOP);
        leftArrow.getBackground().setColorFilter(colorBtnBg, PorterDuff.Mode.SRC_ATOP);
    }

    public void hideLeftArrow() {
        leftArrow.setVisibility(GONE);
    }

    public void hideRightArrow() {
        rightArrow.setVisibility(GONE);
    }

    public void showLeftArrow() {
        leftArrow.setVisibility(VISIBLE);
    }

    public void showRightArrow() {
        rightArrow.setVisibility(VISIBLE);
    }

    public void setIsMultiEpgEnabled(boolean isEnabled) {
    }

    /**
     * The left arrow is hidden at index 0 or below, and the right arrow at the guide's last index.
     * With three entries, index 2 shows left and hides right. Without a guide, the right arrow
     * keeps its current state.
     */
    public void setCurrentIndex(int index) {
        if (index <= 0) {
            hideLeftArrow();
        } else {
            showLeftArrow();
        }

        if (guide != null) {
            if (index == guide.list.size() - 1) {
                hideRightArrow();
            } else {
                showRightArrow();
            }
        }
    }

    /**
     * Disabling also cancels a pending hide. Enabling takes effect at the next press or the next
     * time the widget is made visible.
     */
    public void setEnableHideTimer(boolean enabled) {
        this.hideTimerEnabled = enabled;
        if (!enabled) {
            cancelHideTimer();
        }
    }

    public void setEpgGuide(Guide guide) {
        this.guide = guide;
    }

    public void setEpgNavigationClickListener(ProgressListener listener) {
        this.navigationListener = listener;
    }

    /**
     * The hide task calls this from the Timer's thread, so the real change is posted to the main
     * looper, where views may be touched. Making the widget visible with the timer enabled starts
     * the 5-second countdown.
     */
    @Override
    public void setVisibility(final int visibility) {
        Looper looper = Looper.getMainLooper();

        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                EpgNavigationWidget.super.setVisibility(visibility);

                //Visible -> start timer
                if (hideTimerEnabled && visibility == RelativeLayout.VISIBLE) {
                    EpgNavigationWidget.this.restartHideTimer();
                }
            }
        });
    }

    /**
     * Cancels the Timer so no hide fires for a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelHideTimer();
    }

    @Override
    public void onProgressChanged(int action) {
    }
}
