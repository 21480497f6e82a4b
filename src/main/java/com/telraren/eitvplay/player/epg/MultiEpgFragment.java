/*
 * Shows a multi-channel program guide for one chosen date: a column of channel images, a half-hour
 * time header across one day, and one EpgLineFragment row per channel, all inside a horizontal
 * scroll view. The guide comes either from setGuide before the view is built or from
 * HttpRequester.requestGuide, whose callback is this fragment; either way populateChannelList
 * fills the channel column and the rows. Channel and program clicks from the images and rows come
 * back here, are dropped while the refresh spinner shows, and otherwise go to the listener given
 * to setListener. A one-second Timer moves a vertical current-time line and scrolls to it until
 * that line is fully on screen.
 */
package com.telraren.eitvplay.player.epg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.fragments.BaseMediaFragment;
import com.telraren.eitvplay.image.ImageLoader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MultiEpgFragment extends BaseMediaFragment implements DatePickerDialog.OnDateSetListener, ChannelClickListener, Callback, SwipeRefreshLayout.OnRefreshListener {
    private Instance instance;
    private View epgRootView;
    private Guide guide;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout channelList;
    private LinearLayout hourLayout;
    private LinearLayout programLayout;
    private LinearLayout timeIndicator;
    private HorizontalScrollView scrollView;
    private AppCompatTextView dateView;
    private AppCompatTextView titleView;
    /**
     * Date whose programs are shown; month is zero-based as Calendar returns it, so it is shifted
     * by one only for display.
     */
    private int day;
    private int month;
    private int year;
    /**
     * Sum of the header cell widths in dp (48 cells of 100, so 4800), shared with each row so
     * programs line up with the header and used to place the time line.
     */
    private int timelineWidth;
    private ChannelClickListener listener;
    /**
     * Non-null only while ticking; startTimer creates it once and stopTimer cancels and clears it.
     */
    private Timer timer;

    // -----------------------------------------

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        epgRootView = inflater.inflate(R.layout.epg_multi_fragment_layout, container, false);

        refreshLayout = epgRootView.findViewById(R.id.multi_epg_refresh_layout);

        titleView = epgRootView.findViewById(R.id.multi_epg_title);
        dateView = epgRootView.findViewById(R.id.multi_epg_calendar_date);
        hourLayout = epgRootView.findViewById(R.id.multi_epg_hour_layout);
        programLayout = epgRootView.findViewById(R.id.multi_epg_program_layout);
        timeIndicator = epgRootView.findViewById(R.id.multi_epg_time_indicator);
        scrollView = epgRootView.findViewById(R.id.multi_epg_scrollview);

        // Title and theme colours need onInstanceUpdated to have run before the view is built;
        // otherwise the layout defaults stay.
        if (instance != null) {
            TypeInfo typeInfo = instance.instanceInfo.guideInfo;
            if (typeInfo != null) {
                titleView.setText(typeInfo.title);
            }
        }
        applyTheme();

        Calendar calendar = Calendar.getInstance();

        day = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);

        // Must run before any rows are added, because addChannelFragments passes timelineWidth to
        // each row.
        buildTimeHeader();

        channelList = epgRootView.findViewById(R.id.multi_epg_channel_list);
        channelList.removeAllViews();

        dateView.setText(CommonUtils.formatDate(day, month + 1, year));
        dateView.setPadding(10, 15, 0, 15);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        refreshLayout.setOnRefreshListener(this);

        // A guide handed in through setGuide is drawn at once with no request; an absent or empty
        // one triggers a fetch with the spinner.
        if (guide != null && !guide.list.isEmpty()) {
            populateChannelList();
        } else {
            onRefresh();
        }

        return epgRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopTimer();
        // Marks the view as gone so a late onResponse stores the guide without touching views.
        epgRootView = null;
    }

    @Override
    public void onInstanceUpdated(Instance instance) {
        this.instance = instance;
    }

    @Override
    public void reload() {
        // Unlike onRefresh, this does not show the spinner first.
        HttpRequester.requestGuide(this);
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        // The response arrives in onResponse or onFailure below, which both turn the spinner off.
        HttpRequester.requestGuide(this);
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            // Only a Guide body is kept; any other body or an unsuccessful response leaves the
            // previous guide in place.
            if (response.body() instanceof Guide) {
                Guide guide = (Guide) response.body();
                this.guide = guide;
                if (epgRootView != null) {
                    populateChannelList();
                }
            }
        }
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onChannelSelected(ChannelInfo channelInfo, int position) {
        // The spinner doubles as a busy flag: selections made while a guide request is pending are
        // ignored, and it is set around the listener call so a nested selection during that call
        // is ignored too.
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);

            if (listener != null) {
                listener.onChannelSelected(channelInfo, position);
            }

            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onProgramSelected(ProgramInfo programInfo) {
        if (!refreshLayout.isRefreshing()) {
            if (listener != null) {
                listener.onProgramSelected(programInfo);
            }
        }
    }

    public void setGuide(Guide guide) {
        this.guide = guide;
    }

    public void setListener(ChannelClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        this.year = year;
        this.month = month;
        this.day = dayOfMonth;
        dateView.setText(CommonUtils.formatDate(dayOfMonth, month + 1, year));
        // Rebuilds every row for the new date and then repositions or hides the time line, which
        // is shown only for today's day of month.
        addChannelFragments();
        updateTimeIndicator();
        scrollView.smoothScrollTo(0, 0);
    }

    // -----------------------------------------

    private void addChannelFragments() {
        if (guide == null) {
            return;
        }
        // Clears the previous rows first so a date change or reload does not stack a second set of
        // rows under the first.
        removeAllChildFragments();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Rows are added in guide.list order, the same order populateChannelList uses for the
        // images, so each image lines up with its row.
        for (ChannelInfo channel : guide.list) {
            EpgLineFragment fragment = new EpgLineFragment();
            fragment.onInstanceUpdated(instance);
            fragment.setDayOfMonth(day);
            fragment.setMonth(month);
            fragment.setYear(year);
            fragment.setChannelId(channel.id);
            // Routes row clicks through this fragment so the spinner guard in onChannelSelected
            // and onProgramSelected applies to them.
            fragment.setListener(this);
            fragment.setDayWidth(timelineWidth);
            transaction.add(programLayout.getId(), fragment, EpgLineFragment.class.getName());
        }

        // Does not throw if state was already saved, which can happen when this runs from a
        // network callback; the added rows may then be lost.
        transaction.commitAllowingStateLoss();
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // After onCreateView the fields already hold a date, so the picker opens on the shown
        // date; the fallback to today covers fields still at zero.
        if (this.year > 0) {
            year = this.year;
            month = this.month;
            dayOfMonth = day;

        } else {
            this.year = year;
            this.month = month;
            this.day = dayOfMonth;
        }

        Activity activity = getActivity();
        if (activity != null) {
            DatePickerDialog dialog = new DatePickerDialog(activity, this, year, month, dayOfMonth);
            dialog.show();
        }
    }

    // One cell per half hour, starting at midnight
    private void buildTimeHeader() {
        Calendar calendar = Calendar.getInstance();
        int width = 100;
        // 48 cells, labelled 00:00, 00:30 up to 23:30.
        int count = 24 * 60 / 30;
        int day_ = calendar.get(Calendar.DAY_OF_MONTH);
        int month_ = calendar.get(Calendar.MONTH);
        int year_ = calendar.get(Calendar.YEAR);

        // Starts the labels at midnight of today whatever the current time; setting the fields
        // does not clear milliseconds, which the labels ignore.
        calendar.set(year_, month_, day_, 0, 0, 0);

        hourLayout.removeAllViews();
        timelineWidth = 0;

        for (int i = 0; i < count; i++) {
            addHourCell(width, calendar);
            calendar.add(Calendar.MINUTE, 30);
            // Adds the dp width, not pixels, so timelineWidth stays in the same unit that dpToPx
            // converts later.
            timelineWidth += width;
        }
    }

    private void populateChannelList() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        channelList.removeAllViews();

        int position = 0;

        for (final ChannelInfo channel : guide.list) {
            View channelLayout = LayoutInflater.from(activity).inflate(R.layout.epg_multi_channel_image_layout, null);
            final AppCompatImageView channelImageView = channelLayout.findViewById(R.id.multi_epg_channel_image);
            ImageLoader.loadRounded(getContext(), channel.thumb_url, channelImageView);
            // The channel travels on the view tag; finalPosition is copied because the loop
            // counter changes after the listener is created.
            channelImageView.setTag(R.id.multi_epg_channel_image, channel);
            final int finalPosition = position;
            channelImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onChannelSelected((ChannelInfo) view.getTag(R.id.multi_epg_channel_image), finalPosition);
                }
            });

            channelList.addView(channelLayout);
            position++;
        }

        addChannelFragments();
        // Starts the tick that places the time line after the rows exist; it does nothing if a
        // timer is already running.
        startTimer();
        refreshLayout.setRefreshing(false);
    }

    private void addHourCell(int width_20, Calendar calendar) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        AppCompatTextView textView = new AppCompatTextView(activity);
        textView.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
        textView.setPadding(10, 15, 0, 15);
        textView.setBackgroundResource(R.drawable.epg_cel_frame);

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // instance colours must be valid colour strings.
        if (this.instance != null && ThemeUtils.isThemeEnabled()) {
            int headerBgColor = Color.parseColor(this.instance.instanceInfo.color_header_bg);
            int bodyBgColor = Color.parseColor(this.instance.instanceInfo.color_body_bg);
            int bodyFontColor = Color.parseColor(this.instance.instanceInfo.color_body_font);

            // The cast requires epg_cel_frame to be a shape drawable.
            GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.epg_cel_frame);
            drawable.setColor(bodyBgColor);
            drawable.setStroke(3, headerBgColor);
            textView.setBackground(drawable);
            textView.setTextColor(bodyFontColor);
        }

        textView.setGravity(Gravity.CENTER_VERTICAL);

        // width_20 is in dp and is converted here, so each cell is 100dp wide on any screen
        // density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CommonUtils.dpToPx(getActivity(), width_20), LinearLayout.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(params);

        hourLayout.addView(textView);
    }

    private void applyTheme() {
        if (instance != null && ThemeUtils.isThemeEnabled()) {
            int primaryBgColor = Color.parseColor(this.instance.instanceInfo.color_primary_bg);
            int headerBgColor = Color.parseColor(this.instance.instanceInfo.color_header_bg);
            int bodyBgColor = Color.parseColor(this.instance.instanceInfo.color_body_bg);
            int bodyFontColor = Color.parseColor(this.instance.instanceInfo.color_body_font);
            int primaryFontColor = Color.parseColor(this.instance.instanceInfo.color_primary_font);

            int activatedLineColor = getResources().getColor(R.color.white);
            int headerFontColor = getResources().getColor(R.color.colorAccent);

            if (instance != null && ThemeUtils.isThemeEnabled()) {
                headerFontColor = primaryFontColor;
            }

            refreshLayout.setBackgroundColor(bodyBgColor);

            GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.epg_cel_frame);
            drawable.setColor(bodyBgColor);
            drawable.setStroke(3, headerBgColor);

            titleView.setTextColor(bodyFontColor);
            dateView.setBackground(drawable);
            dateView.setTextColor(bodyFontColor);
            timeIndicator.setBackgroundColor(primaryBgColor);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void startTimer() {
        if (timer == null) {
            timer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    onTimerTick();
                }
            };

            // Runs on the Timer's own background thread, first at once and then every 1000 ms, so
            // view work must be posted to the UI thread.
            timer.scheduleAtFixedRate(timerTask, 0, 1000);
        }
    }

    private void onTimerTick() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Keeps moving the line and scrolling to it while it is off screen or clipped;
                // once it is fully visible the timer stops until the next populateChannelList.
                if (isIndicatorHidden()) {
                    updateTimeIndicator();
                } else {
                    stopTimer();
                }
            }
        });
    }

    private boolean isIndicatorHidden() {
        Rect rect = new Rect();
        // getGlobalVisibleRect returns false when no part is visible, and a visible rectangle
        // smaller than the view means the line is partly clipped.
        boolean hidden =
                !timeIndicator.getGlobalVisibleRect(rect)
                        || timeIndicator.getHeight() != rect.height()
                        || timeIndicator.getWidth() != rect.width();

        return hidden;
    }

    private void updateTimeIndicator() {
        Calendar calendar = Calendar.getInstance();

        // Only the day of month is compared with the chosen date.
        if (calendar.get(Calendar.DAY_OF_MONTH) != day) {
            timeIndicator.setVisibility(View.GONE);
            return;
        }

        Calendar todayCalendar = Calendar.getInstance();
        int day_ = todayCalendar.get(Calendar.DAY_OF_MONTH);
        int month_ = todayCalendar.get(Calendar.MONTH);
        int year_ = todayCalendar.get(Calendar.YEAR);

        todayCalendar.set(year_, month_, day_, 0, 0, 0);

        // Seconds since today's midnight; for 14:30 that is 52200.
        long epochSeconds = (calendar.getTimeInMillis() / 1000) - (todayCalendar.getTimeInMillis() / 1000);
        // Width per hour of the timeline; with 4800 the integer division gives 4800 / 24 = 200.
        double pxSeconds = timelineWidth / ((1 * 24 * 60 * 60) / (60 * 60));
        // For 14:30, 200 * 14.5 = 2900 dp from the left edge, which the margin below converts to
        // pixels.
        double px = pxSeconds * (epochSeconds / 60.0 / 60.0);
        // Measured heights are zero until layout has run, so the line spans the header and all
        // rows only after measurement.
        int height = programLayout.getMeasuredHeight() + hourLayout.getMeasuredHeight();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(getActivity(), 2), height);
        layoutParams.leftMargin = CommonUtils.dpToPx(getActivity(), (int) px);
        timeIndicator.setLayoutParams(layoutParams);
        timeIndicator.setVisibility(View.VISIBLE);
        int margin = CommonUtils.dpToPx(getContext(), 50);
        // Scrolls so the line sits 50dp in from the left edge rather than flush against it.
        scrollView.smoothScrollTo(timeIndicator.getLeft() - margin, 0);
    }
}
