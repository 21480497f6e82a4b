/*
 * Fragment that lists one channel's programmes as text rows in a scroll view. The guide comes
 * either from setGuide or from requestChannelGuide, whose reply lands in onResponse; either way
 * populateProgramList rebuilds the rows. selectedIndex is shared by row taps, the on-air marking
 * and selectNextProgram, which moves it on by one. setChannel and setGuide must run before
 * onCreateView, the only place that chooses between them.
 */
package com.telraren.eitvplay.player.epg;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.eitvcloudapi.model.ChannelGuide;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.fragments.BaseFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Today's programme list of one channel. The programme on air is marked; a tap, or the end of the
 * selected programme, hands the programme to the listener.
 */
public class EpgFragment extends BaseFragment implements Callback {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private Instance instance;
    private ChannelInfo channel;
    private ChannelGuide guide;
    private ProgramSelectListener listener;
    private LinearLayout programList;
    /**
     * -1 means nothing is selected; selectNextProgram then picks index 0.
     */
    private int selectedIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        programList = new LinearLayout(inflater.getContext());
        programList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(programList);
        rootView = scrollView;

        // Without a guide (program playback) the channel's guide for today is fetched here.
        if (guide != null) {
            populateProgramList();
        } else if (channel != null) {
            // The returned task is kept in pendingTask until onResponse or onFailure clears it.
            pendingTask = HttpRequester.requestChannelGuide(this, channel.id, "");
        }
        return rootView;
    }

    @Override
    public void onInstanceUpdated(Instance instance) {
        this.instance = instance;
    }

    public void setChannel(ChannelInfo channel) {
        this.channel = channel;
    }

    public void setGuide(ChannelGuide guide) {
        this.guide = guide;
    }

    public void setListener(ProgramSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Called when the selected programme ends: the one after it is selected, if any.
     */
    public void selectNextProgram() {
        // Example: with 5 programmes and selectedIndex 3, index 4 is selected; at 4 nothing
        // happens, so the last programme stays selected.
        if (guide != null && guide.programs != null && selectedIndex + 1 < guide.programs.size()) {
            selectProgram(selectedIndex + 1);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Cleared first, so a reply with an unexpected body still ends the pending state.
        pendingTask = null;
        // A failed reply or a body of another type leaves the list as it was.
        if (response.isSuccessful() && response.body() instanceof ChannelGuide) {
            guide = (ChannelGuide) response.body();
            populateProgramList();
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        pendingTask = null;
    }

    /**
     * Only taps and selectNextProgram call this; the on-air marking sets selectedIndex without
     * notifying the listener.
     */
    private void selectProgram(int index) {
        selectedIndex = index;
        if (listener != null) {
            listener.onProgramSelected(guide.programs.get(index));
        }
    }

    private void populateProgramList() {
        Activity activity = getActivity();
        // Stops when the fragment is detached, the view was never built, or the guide has no
        // programmes; guide itself is non-null at both call sites.
        if (activity == null || programList == null || guide.programs == null) {
            return;
        }
        // Clears old rows so a second call does not duplicate them.
        programList.removeAllViews();

        // Without an instance, or with the theme off, rows keep black text.
        int textColor = Color.BLACK;
        if (instance != null && ThemeUtils.isThemeEnabled()) {
            textColor = Color.parseColor(instance.instanceInfo.color_body_font);
        }

        Date now = new Date();
        // hourFormat uses the device's zone, so a start of 17:30 UTC shows as 14:30 on a device
        // three hours behind UTC.
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Guide times are UTC; the 'Z' in the pattern is a literal, so the zone is set here.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < guide.programs.size(); i++) {
            ProgramInfo program = guide.programs.get(i);
            // parse with a ParsePosition returns null instead of throwing when the text does not
            // match.
            Date start = dateFormat.parse(program.start, new ParsePosition(0));
            Date end = dateFormat.parse(program.end, new ParsePosition(0));

            AppCompatTextView textView = new AppCompatTextView(activity);
            // Example row text: "14:30  News"; a start that fails to parse shows the name alone.
            textView.setText(start != null ? String.format("%s  %s", hourFormat.format(start), program.name) : program.name);
            textView.setTextColor(textColor);
            textView.setPadding(20, 15, 20, 15);
            // The programme on air is shown in bold and counts as selected.
            if (start != null && end != null && start.before(now) && end.after(now)) {
                // Should several programmes span now, the last one in the list keeps
                // selectedIndex.
                textView.setTypeface(null, Typeface.BOLD);
                selectedIndex = i;
            }
            final int index = i;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectProgram(index);
                }
            });
            programList.addView(textView);
        }
    }
}
