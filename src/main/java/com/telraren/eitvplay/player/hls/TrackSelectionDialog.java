package com.telraren.eitvplay.player.hls;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.i_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.m;
import androidx.viewpager.widget.ViewPager;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.google.android.exoplayer2.source.k0;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.google.android.exoplayer2.util.e_2;
import com.google.android.exoplayer2.z0.d_2;
import com.google.android.exoplayer2.z0.f_2;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog for choosing the audio track. There is one page per audio renderer with tracks, stored by
 * renderer index.
 */
public class TrackSelectionDialog extends androidx.fragment.app.c_2 {

    private final SparseArray<TrackSelectionFragment> trackFragments = new SparseArray<>();
    private final ArrayList<Integer> trackTypes = new ArrayList<>();

    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnDismissListener dismissListener;
    private int titleResId;

    public TrackSelectionDialog() {
        I2(true);
    }

    /**
     * The mapped track info must already exist, and the check throws otherwise. Use
     * shouldShowTrackSelection first.
     */
    public static TrackSelectionDialog newInstance(final d_2 trackSelector, DialogInterface.OnDismissListener listener) {
        final f_2.a mappedTrackInfo = (f_2.a) e_2.e(trackSelector.g());
        final TrackSelectionDialog dialog = new TrackSelectionDialog();
        final d_2.d_3 parameters = trackSelector.w();
        // Adaptive selections are allowed and multiple overrides are not.
        dialog.setup(R.string.track_selection_title, mappedTrackInfo, parameters, true, false, (di, which) -> {
            // On OK, each renderer's overrides are cleared, its disabled flag is set from the
            // page, and only the first override from the page is applied. Renderers without a page
            // get an empty override list.
            d_2.e_2 selectionParameters = parameters.f();
            for (int i = 0; i < mappedTrackInfo.c(); i++) {
                selectionParameters.c(i);
                selectionParameters.f(i, dialog.isTrackSelected(i));
                List<d_2.f_2> overrides = dialog.getOverrides(i);
                if (!overrides.isEmpty()) {
                    selectionParameters.g(i, mappedTrackInfo.e(i), overrides.get(0));
                }
            }
            trackSelector.L(selectionParameters);
        }, listener);
        return dialog;
    }

    /**
     * Only audio (type 1) has a title. Any other type throws, which holds only because
     * shouldShowTrack admits audio alone.
     */
    private static String getTrackTypeTitle(Resources resources, int trackType) {
        switch (trackType) {
            case 1: // audio
                return resources.getString(R.string.exo_track_selection_title_audio);
            default:
                throw new IllegalArgumentException();
        }
    }

    private void setup(int titleId, f_2.a mappedTrackInfo, d_2.d_3 initialParameters, boolean allowAdaptiveSelections, boolean allowMultipleOverrides, DialogInterface.OnClickListener positiveListener, DialogInterface.OnDismissListener onDismissListener) {
        this.titleResId = titleId;
        this.positiveListener = positiveListener;
        this.dismissListener = onDismissListener;

        // Indices are added in ascending order, so SparseArray.valueAt(position) and
        // trackTypes.get(position) refer to the same renderer.
        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.c(); rendererIndex++) {
            if (shouldShowTrack(mappedTrackInfo, rendererIndex)) {
                int trackType = mappedTrackInfo.d(rendererIndex);
                k0 trackGroups = mappedTrackInfo.e(rendererIndex);
                TrackSelectionFragment trackSelectionFragment = new TrackSelectionFragment();

                trackSelectionFragment.configure(mappedTrackInfo, rendererIndex, initialParameters.g(rendererIndex),
                        initialParameters.h(rendererIndex, trackGroups), allowAdaptiveSelections, allowMultipleOverrides);
                trackFragments.put(rendererIndex, trackSelectionFragment);
                trackTypes.add(trackType);
            }
        }
    }

    private static boolean shouldShowTrack(f_2.a mappedTrackInfo, int rendererIndex) {
        // A renderer with no track groups is never shown.
        if (mappedTrackInfo.e(rendererIndex).a == 0) {
            return false;
        }

        int trackType = mappedTrackInfo.d(rendererIndex);
        return isAudioType(trackType);
    }

    public static boolean shouldShowTrackSelection(d_2 trackSelector) {
        f_2.a mappedTrackInfo = trackSelector.g();
        return mappedTrackInfo != null && hasSupportedTracks(mappedTrackInfo);
    }

    public static boolean hasSupportedTracks(f_2.a mappedTrackInfo) {
        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.c(); rendererIndex++) {
            if (shouldShowTrack(mappedTrackInfo, rendererIndex)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isAudioType(int trackType) {
        return trackType == 1;
    }

    @Override
    public View A1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View dialogView = inflater.inflate(R.layout.track_selection_dialog, container, false);
        final TabLayout tabLayout = dialogView.findViewById(R.id.track_selection_dialog_tab_layout);
        final ViewPager viewPager = dialogView.findViewById(R.id.track_selection_dialog_view_pager);
        final Button cancelButton = dialogView.findViewById(R.id.track_selection_dialog_cancel_button);
        final Button okButton = dialogView.findViewById(R.id.track_selection_dialog_ok_button);

        viewPager.setAdapter(new TrackPagerAdapter(C0()));
        tabLayout.setupWithViewPager(viewPager);
        // The tab bar is hidden when there is only one page.
        tabLayout.setVisibility(trackFragments.size() > 1 ? View.VISIBLE : View.GONE);

        cancelButton.setOnClickListener(v -> P2());
        // The listener applies the selection before the dialog closes. newInstance always supplies
        // it.
        okButton.setOnClickListener(v -> {
            positiveListener.onClick(R2(), DialogInterface.BUTTON_POSITIVE);
            P2();
        });

        return dialogView;
    }

    @Override
    public Dialog T2(Bundle savedInstanceState) {
        final i_2 dialog = new i_2(v0(), R.style.TrackSelectionDialogThemeOverlay);
        dialog.setTitle(titleResId);
        return dialog;
    }

    /**
     * Despite the name, this returns the page's disabled flag, and it is false for renderers
     * without a page.
     */
    public boolean isTrackSelected(int index) {
        TrackSelectionFragment trackSelectionFragment = trackFragments.get(index);
        return trackSelectionFragment != null && trackSelectionFragment.isDisabled;
    }

    public List<d_2.f_2> getOverrides(int index) {
        TrackSelectionFragment trackSelectionFragment = trackFragments.get(index);
        return trackSelectionFragment == null ? Collections.emptyList() : trackSelectionFragment.overrides;
    }

    /**
     * The dismiss listener is invoked without a null check, so a non-null one must be passed to
     * newInstance.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        dismissListener.onDismiss(dialogInterface);
    }

    public void setInstance(Instance instance) {
    }

    private final class TrackPagerAdapter extends m {
        public TrackPagerAdapter(androidx.fragment.app.i_2 fm) {
            super(fm);
        }

        @Override
        public int d() {
            return trackFragments.size();
        }

        @Override
        public Fragment t(int position) {
            return trackFragments.valueAt(position);
        }

        @Override
        public CharSequence f(int position) {
            return getTrackTypeTitle(S0(), trackTypes.get(position));
        }
    }

    /**
     * Holds one renderer's choice. The flag and the overrides are read by the dialog, and they
     * change whenever the view reports an edit through F.
     */
    public static final class TrackSelectionFragment extends Fragment implements TrackSelectionView.c_2 {

        boolean isDisabled;
        List<d_2.f_2> overrides;
        private f_2.a trackInfo;
        private int rendererIndex;
        private boolean allowAdaptiveSelections;
        private boolean allowMultipleOverrides;

        public TrackSelectionFragment() {
            I2(true);
        }

        @Override
        public View A1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.exo_track_selection_dialog, container, false);
            final TrackSelectionView selectionView = rootView.findViewById(R.id.exo_track_selection_view);
            // The option to disable the track is hidden, so the user can only switch between
            // tracks.
            selectionView.setShowDisableOption(false);
            selectionView.setAllowMultipleOverrides(allowMultipleOverrides);
            selectionView.setAllowAdaptiveSelections(allowAdaptiveSelections);
            selectionView.d(trackInfo, rendererIndex, isDisabled, overrides, this);
            return rootView;
        }

        @Override
        public void F(boolean isDisabled, List<d_2.f_2> overrides) {
            this.isDisabled = isDisabled;
            this.overrides = overrides;
        }

        public void configure(f_2.a trackInfo, int rendererIndex, boolean isDisabled, d_2.f_2 override, boolean allowAdaptiveSelections, boolean allowMultipleOverrides) {
            this.trackInfo = trackInfo;
            this.rendererIndex = rendererIndex;
            this.isDisabled = isDisabled;
            // At most one initial override is kept, matching the single override applied on OK.
            this.overrides = override == null ? Collections.emptyList() : Collections.singletonList(override);
            this.allowAdaptiveSelections = allowAdaptiveSelections;
            this.allowMultipleOverrides = allowMultipleOverrides;
        }
    }
}
