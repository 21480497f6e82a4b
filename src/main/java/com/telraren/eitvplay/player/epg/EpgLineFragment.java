/*
 * Fragment that draws one channel's programmes for a single day as cells in a horizontal
 * FrameLayout. Day, channel, width and listener must be set before onCreateView, which sizes the
 * row and requests that day's guide; onResponse then hands the programmes to addPrograms. There
 * each start and end becomes minutes from the day's local midnight, clamped to 0..1440, and those
 * minutes are scaled to dayWidth to give each cell's left margin and width.
 */
package com.telraren.eitvplay.player.epg;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.ChannelGuide;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.fragments.BaseFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One row of the multi-channel guide: the programmes of one channel on one day, each placed and
 * sized on a timeline of dayWidth dp for the 24 hours.
 */
public class EpgLineFragment extends BaseFragment implements Callback {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final int ROW_HEIGHT_DP = 60;
    /**
     * 1440; positions are worked out in minutes, then scaled to dayWidth.
     */
    private static final int DAY_MINUTES = 24 * 60;

    private Instance instance;
    private int dayOfMonth;
    private int month;
    private int year;
    /**
     * Width in dp of the whole 24-hour row; 0 makes every cell zero wide.
     */
    private int dayWidth;
    private String channelId;
    private ChannelClickListener listener;
    private FrameLayout lineLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lineLayout = new FrameLayout(inflater.getContext());
        // Both sizes go through dpToPx, so the row is laid out in pixels.
        lineLayout.setLayoutParams(new LinearLayout.LayoutParams(CommonUtils.dpToPx(getActivity(), dayWidth), CommonUtils.dpToPx(getActivity(), ROW_HEIGHT_DP)));
        rootView = lineLayout;
        // month is zero-based, as in Calendar.
        String date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
        // The reply comes back to onResponse or onFailure, which clear pendingTask.
        pendingTask = HttpRequester.requestChannelGuide(this, channelId, date);
        return rootView;
    }

    @Override
    public void onInstanceUpdated(Instance instance) {
        this.instance = instance;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setListener(ChannelClickListener listener) {
        this.listener = listener;
    }

    public void setDayWidth(int dayWidth) {
        this.dayWidth = dayWidth;
    }

    @Override
    public void onResponse(Call call, Response response) {
        pendingTask = null;
        if (response.isSuccessful() && response.body() instanceof ChannelGuide) {
            ChannelGuide guide = (ChannelGuide) response.body();
            // A guide without programmes leaves the row empty.
            if (guide.programs != null) {
                addPrograms(guide);
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        pendingTask = null;
    }

    private void addPrograms(ChannelGuide guide) {
        Activity activity = getActivity();
        // Stops when the fragment has no activity or the row was never built.
        if (activity == null || lineLayout == null) {
            return;
        }
        // Clears earlier cells so a repeated reply does not stack them.
        lineLayout.removeAllViews();

        Calendar calendar = Calendar.getInstance();
        // Local midnight of the chosen day, since Calendar uses the device's zone; programme times
        // are parsed as UTC, and both become absolute milliseconds.
        calendar.set(year, month, dayOfMonth, 0, 0, 0);
        long dayStart = calendar.getTimeInMillis();
        // Guide times are UTC; the 'Z' in the pattern is a literal, so the zone is set here.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        for (final ProgramInfo program : guide.programs) {
            Date start = dateFormat.parse(program.start, new ParsePosition(0));
            Date end = dateFormat.parse(program.end, new ParsePosition(0));
            // Programmes whose times fail to parse are left out.
            if (start == null || end == null) {
                continue;
            }
            // Programmes crossing midnight are cut at the day's edges.
            long startMinute = Math.max(0, (start.getTime() - dayStart) / 60000);
            long endMinute = Math.min(DAY_MINUTES, (end.getTime() - dayStart) / 60000);
            // Skips programmes wholly outside the day, such as one ending before midnight, whose
            // endMinute falls below 0, and those under a minute long.
            if (endMinute <= startMinute) {
                continue;
            }

            AppCompatTextView cell = new AppCompatTextView(activity);
            cell.setText(program.name);
            cell.setSingleLine(true);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setGravity(Gravity.CENTER_VERTICAL);
            cell.setPadding(10, 15, 0, 15);
            cell.setBackgroundResource(R.drawable.epg_cel_frame);
            if (instance != null && ThemeUtils.isThemeEnabled()) {
                cell.setTextColor(Color.parseColor(instance.instanceInfo.color_body_font));
            }
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so setting it later still takes effect.
                    if (listener != null) {
                        listener.onProgramSelected(program);
                    }
                }
            });

            // Example: dayWidth 2880 and a programme from 10:00 to 11:30 local give startMinute
            // 600 and endMinute 690, so left is 1200 dp and width 180 dp.
            int left = (int) (startMinute * dayWidth / DAY_MINUTES);
            // Multiplying in long before dividing keeps precision; the division then floors.
            int width = (int) ((endMinute - startMinute) * dayWidth / DAY_MINUTES);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(CommonUtils.dpToPx(activity, width), FrameLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = CommonUtils.dpToPx(activity, left);
            lineLayout.addView(cell, params);
        }
    }
}
