/*
 * A dialog fragment that lets the user choose among audio tracks and writes the choice back to a
 * DefaultTrackSelector. newInstance reads the selector's mapped track info and calls setup, which
 * creates one TrackSelectionFragment for each renderer that has track groups and renderer type 1.
 * Each fragment is seeded with that renderer's current disabled flag and override. onCreateView
 * then shows the fragments as ViewPager pages. Pressing OK rebuilds the selector parameters from
 * the fragments' state and dismisses the dialog. setup must run before the view is created,
 * because the pager, the tabs and the title all read the state it fills.
 */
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

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackSelectionDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Keyed by renderer index; valueAt walks the keys in ascending order, and the pager adapter
     * relies on that order.
     */
    private final SparseArray<TrackSelectionFragment> trackFragments = new SparseArray<>();
    /**
     * Parallel to trackFragments: both are filled in the same ascending loop, so position i holds
     * the renderer type of trackFragments.valueAt(i).
     */
    private final ArrayList<Integer> trackTypes = new ArrayList<>();

    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnDismissListener dismissListener;
    private int titleResId;

    public TrackSelectionDialog() {
        // The fields are set only by setup and are never saved to a bundle, so retaining the
        // instance is what keeps the fragments and listeners when the dialog is recreated.
        setRetainInstance(true);
    }

    public static TrackSelectionDialog newInstance(final DefaultTrackSelector trackSelector, DialogInterface.OnDismissListener listener) {
        // checkNotNull throws when the selector has no mapped tracks yet; shouldShowTrackSelection
        // can be checked first to avoid this.
        final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = (MappingTrackSelector.MappedTrackInfo) Assertions.checkNotNull(trackSelector.getCurrentMappedTrackInfo());
        final TrackSelectionDialog dialog = new TrackSelectionDialog();
        final DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        // Adaptive selections are allowed and multiple overrides are not.
        dialog.setup(R.string.track_selection_title, mappedTrackInfo, parameters, true, false, (di, which) -> {
            DefaultTrackSelector.ParametersBuilder selectionParameters = parameters.buildUpon();
            // The loop covers every renderer, including the ones that have no page. For those,
            // isTrackSelected returns false and getOverrides returns an empty list, so they end up
            // enabled and with no override.
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                selectionParameters.clearSelectionOverrides(i);
                // Passes the fragment's isDisabled flag, so a true value turns the renderer off.
                selectionParameters.setRendererDisabled(i, dialog.isTrackSelected(i));
                List<DefaultTrackSelector.SelectionOverride> overrides = dialog.getOverrides(i);
                if (!overrides.isEmpty()) {
                    // Only the first override of the list is applied.
                    selectionParameters.setSelectionOverride(i, mappedTrackInfo.getTrackGroups(i), overrides.get(0));
                }
            }
            trackSelector.setParameters(selectionParameters);
        }, listener);
        return dialog;
    }

    /**
     * Only type 1 has a title, and setup adds no other type to trackTypes.
     */
    private static String getTrackTypeTitle(Resources resources, int trackType) {
        switch (trackType) {
            case 1: // audio
                return resources.getString(R.string.exo_track_selection_title_audio);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Stores the title and the listeners, then builds the pages. For example, with renderers of
     * types 2, 1 and 3 where only index 1 has track groups, trackFragments ends up holding key 1
     * and trackTypes holds [1].
     */
    private void setup(int titleId, MappingTrackSelector.MappedTrackInfo mappedTrackInfo, DefaultTrackSelector.Parameters initialParameters, boolean allowAdaptiveSelections, boolean allowMultipleOverrides, DialogInterface.OnClickListener positiveListener, DialogInterface.OnDismissListener onDismissListener) {
        this.titleResId = titleId;
        this.positiveListener = positiveListener;
        this.dismissListener = onDismissListener;

        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            if (shouldShowTrack(mappedTrackInfo, rendererIndex)) {
                int trackType = mappedTrackInfo.getRendererType(rendererIndex);
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                TrackSelectionFragment trackSelectionFragment = new TrackSelectionFragment();

                // getSelectionOverride returns null when this renderer has no override for these
                // track groups; configure turns that into an empty list.
                trackSelectionFragment.configure(mappedTrackInfo, rendererIndex, initialParameters.getRendererDisabled(rendererIndex),
                        initialParameters.getSelectionOverride(rendererIndex, trackGroups), allowAdaptiveSelections, allowMultipleOverrides);
                trackFragments.put(rendererIndex, trackSelectionFragment);
                trackTypes.add(trackType);
            }
        }
    }

    private static boolean shouldShowTrack(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex) {
        // A renderer with no track groups gets no page, whatever its type.
        if (mappedTrackInfo.getTrackGroups(rendererIndex).length == 0) {
            return false;
        }

        int trackType = mappedTrackInfo.getRendererType(rendererIndex);
        return isAudioType(trackType);
    }

    /**
     * Returns false while the selector has no mapped track info, so it can gate newInstance before
     * its checkNotNull.
     */
    public static boolean shouldShowTrackSelection(DefaultTrackSelector trackSelector) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        return mappedTrackInfo != null && hasSupportedTracks(mappedTrackInfo);
    }

    public static boolean hasSupportedTracks(MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            if (shouldShowTrack(mappedTrackInfo, rendererIndex)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isAudioType(int trackType) {
        // Type 1 is the audio type, as the title switch above also notes.
        return trackType == 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View dialogView = inflater.inflate(R.layout.track_selection_dialog, container, false);
        final TabLayout tabLayout = dialogView.findViewById(R.id.track_selection_dialog_tab_layout);
        final ViewPager viewPager = dialogView.findViewById(R.id.track_selection_dialog_view_pager);
        final Button cancelButton = dialogView.findViewById(R.id.track_selection_dialog_cancel_button);
        final Button okButton = dialogView.findViewById(R.id.track_selection_dialog_ok_button);

        // The child fragment manager is used because the pages are fragments nested inside this
        // dialog fragment.
        viewPager.setAdapter(new TrackPagerAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        // With a single page the tab strip is hidden.
        tabLayout.setVisibility(trackFragments.size() > 1 ? View.VISIBLE : View.GONE);

        cancelButton.setOnClickListener(v -> dismiss());
        // OK applies the selection and then dismisses, while Cancel only dismisses and leaves the
        // selector parameters unchanged. Both paths reach onDismiss.
        okButton.setOnClickListener(v -> {
            positiveListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            dismiss();
        });

        return dialogView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.TrackSelectionDialogThemeOverlay);
        // titleResId comes from setup; before setup it is 0.
        dialog.setTitle(titleResId);
        return dialog;
    }

    public boolean isTrackSelected(int index) {
        TrackSelectionFragment trackSelectionFragment = trackFragments.get(index);
        // Returns the fragment's isDisabled flag, and false for a renderer that has no page.
        return trackSelectionFragment != null && trackSelectionFragment.isDisabled;
    }

    public List<DefaultTrackSelector.SelectionOverride> getOverrides(int index) {
        TrackSelectionFragment trackSelectionFragment = trackFragments.get(index);
        // Returns the fragment's own list as it was last stored by configure or
        // onTrackSelectionChanged.
        return trackSelectionFragment == null ? Collections.emptyList() : trackSelectionFragment.overrides;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Runs on every dismissal, whether it comes from OK, Cancel or anywhere else.
        dismissListener.onDismiss(dialogInterface);
    }

    public void setInstance(Instance instance) {
    }

    private final class TrackPagerAdapter extends FragmentPagerAdapter {
        public TrackPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return trackFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // The position maps to the renderer with the position-th smallest index that has a
            // page.
            return trackFragments.valueAt(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // trackTypes holds the same order as trackFragments, so the title matches the page.
            return getTrackTypeTitle(getResources(), trackTypes.get(position));
        }
    }

    /**
     * Holds one renderer's choice. The flag and the overrides are read by the dialog, and they
     * change whenever the view reports an edit through onTrackSelectionChanged.
     */
    public static final class TrackSelectionFragment extends Fragment implements TrackSelectionView.TrackSelectionListener {

        boolean isDisabled;
        List<DefaultTrackSelector.SelectionOverride> overrides;
        private MappingTrackSelector.MappedTrackInfo trackInfo;
        private int rendererIndex;
        private boolean allowAdaptiveSelections;
        private boolean allowMultipleOverrides;

        public TrackSelectionFragment() {
            // Retained so that the state set by configure, which is not saved to a bundle,
            // survives recreation.
            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.exo_track_selection_dialog, container, false);
            final TrackSelectionView selectionView = rootView.findViewById(R.id.exo_track_selection_view);
            // The disable row is hidden, so the user picks among tracks but cannot switch the
            // renderer off from this view.
            selectionView.setShowDisableOption(false);
            selectionView.setAllowMultipleOverrides(allowMultipleOverrides);
            selectionView.setAllowAdaptiveSelections(allowAdaptiveSelections);
            // The view starts from the stored flag and overrides, with no comparator given, and
            // reports each change back to this fragment.
            selectionView.init(trackInfo, rendererIndex, isDisabled, overrides, null, this);
            return rootView;
        }

        @Override
        public void onTrackSelectionChanged(boolean isDisabled, List<DefaultTrackSelector.SelectionOverride> overrides) {
            this.isDisabled = isDisabled;
            // The list is stored as the view supplies it and is read by the dialog when OK is
            // pressed.
            this.overrides = overrides;
        }

        public void configure(MappingTrackSelector.MappedTrackInfo trackInfo, int rendererIndex, boolean isDisabled, DefaultTrackSelector.SelectionOverride override, boolean allowAdaptiveSelections, boolean allowMultipleOverrides) {
            this.trackInfo = trackInfo;
            this.rendererIndex = rendererIndex;
            this.isDisabled = isDisabled;
            // A null override becomes an empty list, so overrides is never null after configure.
            this.overrides = override == null ? Collections.emptyList() : Collections.singletonList(override);
            this.allowAdaptiveSelections = allowAdaptiveSelections;
            this.allowMultipleOverrides = allowMultipleOverrides;
        }
    }
}
