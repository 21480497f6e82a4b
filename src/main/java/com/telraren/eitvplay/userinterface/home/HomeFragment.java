/*
 * Builds a scrolling home screen from a Home model, with sections for quizzes, a media slider and
 * grid, channels, user groups and related medias, each hosted as a child fragment in its own
 * container. onCreateView binds the views and, once a Home has been set, runs findSections to
 * compute the has* flags and then setupSections to attach the child fragments; without a Home the
 * root view is hidden. Network results come back through the one onResponse: a first home page
 * resets and rebuilds every section, later pages append medias, and each channel response adds one
 * channel fragment and requests the next queued channel. Scrolling to the bottom asks for the next
 * home page, and listeners set by the host receive media selections and channel errors.
 */
package com.telraren.eitvplay.userinterface.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Home;
import com.telraren.eitvcloudapi.model.UserGroupInfoList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.channel.ChannelListener;
import com.telraren.eitvplay.channel.SubChannelFragment;
import com.telraren.eitvplay.callbacks.MediaResultListener;
import com.telraren.eitvplay.callbacks.MediaSelectionListener;
import com.telraren.eitvplay.fragments.BaseMediaFragment;
import com.telraren.eitvplay.fragments.MediaListFragment;
import com.telraren.eitvplay.fragments.SliderFragment;
import com.telraren.eitvplay.quiz.PagedChannelFragment;
import com.telraren.eitvplay.usergroup.UserGroupActionListener;
import com.telraren.eitvplay.usergroup.UserGroupListFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.LinkedList;
import java.util.List;

/**
 * Serves as the Retrofit callback for both home and channel requests, so onResponse tells them
 * apart by the type of the body.
 */
public class HomeFragment extends BaseMediaFragment implements Callback, MediaResultListener, NestedScrollView.OnScrollChangeListener {
    private View rootView;
    private RelativeLayout mediaLayout;
    private LinearLayout sliderLayout;
    private ProgressBar progressBar;
    private LinearLayout quizzesContainer;
    private LinearLayout mediasContainer;
    private LinearLayout channelsContainer;
    private LinearLayout userGroupsContainer;
    private AppCompatTextView userGroupsHeader;
    private LinearLayout relatedMediasContainer;
    /**
     * Set by the host before the view is created, or replaced when a first home page arrives;
     * setupSections mutates its medias list in place.
     */
    private Home home;

    private MediaListFragment mediasFragment;
    /**
     * Null until the first four medias have been split off; the null check in setupSections keeps
     * a second run from removing four more from the same Home.
     */
    private LinkedList<GeneralMediaInfo> sliderMedias;
    private SliderFragment sliderFragment;

    /**
     * Queue of channels still to be requested; onResponse pops the next one after each channel
     * arrives.
     */
    private LinkedList<ChannelInfo> pendingChannels;
    private MediaListFragment relatedMediasFragment;

    private MediaSelectionListener mediaListener;
    private ChannelListener channelListener;
    private UserGroupActionListener userGroupListener;

    private boolean hasMedias;
    private boolean hasQuizzes;
    private boolean hasChannels;
    private boolean hasUserGroups;
    /**
     * Set only after the last queued channel has been added, so a later setupSections call does
     * not request the channels again.
     */
    private boolean channelsLoaded;

    /**
     * Uses add rather than replace, so each call puts one more fragment into the container. The
     * commit allows state loss, and executePendingTransactions runs it at once so the fragment is
     * attached before the caller goes on. An IllegalStateException from the manager is printed and
     * dropped.
     */
    private void replaceFragment(int containerId, Fragment fragment) {
        try {
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.add(containerId, fragment);
            transaction.commitAllowingStateLoss();
            childFragmentManager.executePendingTransactions();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the slider only once; later calls ignore the passed list until
     * removeAllChildFragments clears sliderFragment. The caller still has to attach it with
     * replaceFragment.
     */
    private void loadSlider(LinkedList<GeneralMediaInfo> sliderMedias) {
        if (sliderFragment == null) {
            sliderFragment = new SliderFragment();
            sliderFragment.onInstanceUpdated(getInstance());
            sliderFragment.setUser(getUser());
            sliderFragment.setAutoSlideEnabled(true);
            sliderFragment.setMediaItems(sliderMedias);
        }
    }

    /**
     * index is the number of channels still queued when this one arrived, so it counts down. With
     * three channels the first response gets index 2 (secondary colour), the next 1 (primary), the
     * last 0 (secondary); a home with exactly one channel always uses the primary colour.
     */
    private void addChannel(Channel channel, int index) {
        SubChannelFragment channelFragment = new SubChannelFragment();
        channelFragment.onInstanceUpdated(getInstance());
        channelFragment.setUser(getUser());
        channelFragment.setChannel(channel);
        channelFragment.setTitle(channel.channelInfo.name);
        channelFragment.setImageUrl(channel.channelInfo.thumb_url);
        channelFragment.appendItems(channel.medias);
        channelFragment.setListener(this);
        channelFragment.setTag(channel);
        if (home != null && home.channels != null && home.channels.size() == 1) {
            channelFragment.setBackgroundColor(getResources().getColor(R.color.media_pager_primary_background));
        } else if (index % 2 == 1) {
            channelFragment.setBackgroundColor(getResources().getColor(R.color.media_pager_primary_background));
        } else {
            channelFragment.setBackgroundColor(getResources().getColor(R.color.media_pager_secondary_background));
        }
        String channelT = getString(R.string.channels);
        // The instance's own channel title, when present, overrides the default string resource.
        if (getInstance() != null && getInstance().instanceInfo.channelInfo != null) {
            channelT = getInstance().instanceInfo.channelInfo.title;
        }
        // Only the first channel carries the section header
        if (home.channels.getFirst().id.equals(channel.channelInfo.id)) {
            channelFragment.setHasHeader(true);
            channelFragment.setHeader(channelT.toUpperCase());
        }
        // Every channel fragment goes into the same container, so they appear in the order their
        // responses arrive.
        replaceFragment(channelsContainer.getId(), channelFragment);
    }

    /**
     * Creates the grid on first use and appends on later calls, but never attaches it;
     * setupSections and onResponse attach it when it is not yet added. Grid mode also stops
     * onScrollChange from paging.
     */
    private void addMedias(List<GeneralMediaInfo> medias) {
        if (mediasFragment == null) {
            mediasFragment = new MediaListFragment();
            mediasFragment.onInstanceUpdated(getInstance());
            mediasFragment.setUser(getUser());
            mediasFragment.setItems(medias);
            mediasFragment.setMode(1);
            mediasFragment.setGrid(true);
            mediasFragment.setSelectionListener(mediaListener);
            mediasFragment.setUserVisible(true);
        } else {
            mediasFragment.addItems(medias);
        }
    }

    /**
     * Unlike addMedias, attaches itself on first creation; it is not put in grid mode, so scroll
     * paging stays active while it is shown.
     */
    private void addRelatedMedias(List<GeneralMediaInfo> medias) {
        if (relatedMediasFragment == null) {
            relatedMediasFragment = new MediaListFragment();
            relatedMediasFragment.onInstanceUpdated(getInstance());
            relatedMediasFragment.setUser(getUser());
            relatedMediasFragment.setItems(medias);
            relatedMediasFragment.setSelectionListener(mediaListener);
            relatedMediasFragment.setUserVisible(true);
            relatedMediasFragment.setMode(1);
            replaceFragment(relatedMediasContainer.getId(), relatedMediasFragment);
        } else {
            relatedMediasFragment.addItems(medias);
        }
    }

    /**
     * Expects home to be non-null and the has* flags to be current from findSections; returns
     * without doing anything when there is no context or instance.
     */
    private void setupSections() {
        if (getContext() == null) return;
        if (getInstance() == null) return;

        if (hasQuizzes) {
            PagedChannelFragment quizzesFragment = new PagedChannelFragment();
            quizzesFragment.onInstanceUpdated(getInstance());
            quizzesFragment.setUser(getUser());
            quizzesFragment.appendItems(home.quizzes);
            quizzesFragment.setListener(this);
            TypeInfo typeInfo = getInstance().instanceInfo.quizInfo;
            if (typeInfo != null) {
                // The plural title is used only when there is more than one quiz.
                if (home.quizzes.size() > 1)
                    quizzesFragment.setTitle(typeInfo.title);
                else
                    quizzesFragment.setTitle(typeInfo.titleSingular);
            } else {
                quizzesFragment.setTitle(getString(R.string.quiz));
            }
            quizzesContainer.setVisibility(View.VISIBLE);
            replaceFragment(quizzesContainer.getId(), quizzesFragment);
        } else
            quizzesContainer.setVisibility(View.GONE);

        if (hasMedias) {
            // The first four medias move to the slider, the rest stay in the grid
            if (sliderMedias == null) {
                sliderMedias = new LinkedList<>();
                for (int i = 0; i < 4; i++) {
                    if (i < home.medias.size()) {
                        sliderMedias.add(home.medias.get(i));
                    }
                }
                // Example: with six medias the slider takes indexes 0 to 3 and the grid keeps the
                // last two; with three medias all move to the slider, home.medias ends empty, and
                // the grid branch below is skipped.
                for (int i = 0; i < 4; i++) {
                    if (home.medias.size() != 0)
                        home.medias.remove(0);
                }
            }
            // The slider is attached and shown only if the split produced at least one media.
            if (sliderMedias.size() > 0) {
                loadSlider(sliderMedias);
                replaceFragment(sliderLayout.getId(), sliderFragment);
                sliderLayout.setVisibility(View.VISIBLE);
            }
            if (home.medias.size() > 0) {
                addMedias(home.medias);
                replaceFragment(mediasContainer.getId(), mediasFragment);
                mediasContainer.setVisibility(View.VISIBLE);
            }
        } else
            mediasContainer.setVisibility(View.GONE);

        if (hasChannels) {
            // Channels are requested one after another, see onResponse
            if (!channelsLoaded) {
                // Copies the home's channels into the queue and requests just the first;
                // onResponse requests the next one after each channel comes back.
                pendingChannels = new LinkedList<>(home.channels);
                HttpRequester.requestChannel(this, pendingChannels.pop().id, 1, 1, false);
            }
        } else {
            // The progress bar is hidden here only when no channel request is started.
            progressBar.setVisibility(View.GONE);
            channelsContainer.setVisibility(View.GONE);
        }

        if (hasUserGroups) {
            UserGroupListFragment ugListFragment = new UserGroupListFragment();
            ugListFragment.setListener(userGroupListener);
            ugListFragment.onInstanceUpdated(getInstance());
            ugListFragment.setUser(getUser());
            UserGroupInfoList userGroupInfoList = new UserGroupInfoList();
            userGroupInfoList.userGroupList = home.userGroups;
            ugListFragment.setUserGroupInfoList(userGroupInfoList);
            ugListFragment.setShowTitle(false);
            ugListFragment.setUserVisible(true);
            // Registered recursively each time this branch runs, so the header is refreshed
            // whenever the user group list fragment resumes.
            getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {

                @Override
                public void onFragmentResumed(FragmentManager fm, Fragment f) {
                    super.onFragmentResumed(fm, f);
                    if (f instanceof UserGroupListFragment) {
                        updateUserGroupHeader();
                    }
                }
            }, true);
            userGroupsContainer.setVisibility(View.VISIBLE);
            replaceFragment(userGroupsContainer.getId(), ugListFragment);
        } else {
            userGroupsContainer.setVisibility(View.GONE);
            userGroupsHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the string resource as the header text, replaced by the instance's user group title
     * when one is set.
     */
    private void updateUserGroupHeader() {
        if (hasUserGroups) {
            userGroupsHeader.setText(getString(R.string.signature_plans).toUpperCase());
            userGroupsHeader.setVisibility(View.VISIBLE);
            userGroupsContainer.setVisibility(View.VISIBLE);
            if (getInstance() != null && getInstance().instanceInfo.userGroupInfo != null) {
                userGroupsHeader.setText(getInstance().instanceInfo.userGroupInfo.title.toUpperCase());
            }
        } else {
            userGroupsContainer.setVisibility(View.GONE);
            userGroupsHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.home_fragment_layout, container, false);

        NestedScrollView homeMainLayout = rootView.findViewById(R.id.home_main_layout);
        homeMainLayout.setOnScrollChangeListener(this);

        mediaLayout = rootView.findViewById(R.id.home_medias_main_layout);
        progressBar = rootView.findViewById(R.id.home_progress_bar);
        quizzesContainer = rootView.findViewById(R.id.home_quizes_container);
        mediasContainer = rootView.findViewById(R.id.home_medias_container);
        channelsContainer = rootView.findViewById(R.id.home_channels_container);
        userGroupsContainer = rootView.findViewById(R.id.home_usergroups_container);
        userGroupsHeader = rootView.findViewById(R.id.home_usergroups_header);
        relatedMediasContainer = rootView.findViewById(R.id.home_related_medias_container);
        sliderLayout = rootView.findViewById(R.id.slider_layout);
        // Theming runs before the home check, so the views are styled even when the root view
        // stays hidden.
        updateInstanceViews(getInstance());
        // With no Home yet the root is hidden and no sections are built; a later first-page
        // response fills them in.
        if (home == null) {
            rootView.setVisibility(View.GONE);
            return rootView;
        }
        findSections();
        setupSections();
        progressBar.setVisibility(View.GONE);
        return rootView;
    }

    /**
     * Sets which sections the home has content for.
     */
    private void findSections() {
        // The slider list counts too, because the split can leave home.medias empty: with exactly
        // four medias all move to the slider, yet a rerun must still show the media section.
        hasMedias = (home.medias != null && !home.medias.isEmpty())
                || (sliderMedias != null && !sliderMedias.isEmpty());
        hasQuizzes = home.quizzes != null && !home.quizzes.isEmpty();
        hasChannels = home.channels != null && !home.channels.isEmpty();
        hasUserGroups = home.userGroups != null && !home.userGroups.isEmpty();
        // When the instance defines user group info, its enabled flag can switch the section off
        // even if the home has user groups.
        if (getInstance() != null &&
                getInstance().instanceInfo.userGroupInfo != null) {
            hasUserGroups = hasUserGroups && getInstance().instanceInfo.userGroupInfo.enabled;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the media layout through the base class before the view references are dropped.
        clearViews(mediaLayout);
        if (pendingChannels != null)
            pendingChannels.clear();
        home = null;
        mediaListener = null;
        channelListener = null;
        userGroupListener = null;
        mediaLayout = null;
        progressBar = null;
        quizzesContainer = null;
        mediasContainer = null;
        channelsContainer = null;
        userGroupsContainer = null;
        userGroupsHeader = null;
        relatedMediasContainer = null;
        mediasFragment = null;
        pendingChannels = null;
        relatedMediasFragment = null;
        rootView = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto slide is restarted on every resume once the slider exists.
        if (sliderFragment != null) sliderFragment.startAutoSlide();
    }

    /**
     * Resets the state that setupSections depends on, so the slider split and the channel chain
     * run again and paging restarts from page 1. If it runs before onCreateView binds the
     * containers, or after onDestroy, the null dereference is caught and printed and the remaining
     * resets are skipped.
     */
    @Override
    public void removeAllChildFragments() {
        try {
            quizzesContainer.removeAllViews();
            mediasContainer.removeAllViews();
            channelsContainer.removeAllViews();
            userGroupsContainer.removeAllViews();
            relatedMediasContainer.removeAllViews();
            mediasFragment = null;
            relatedMediasFragment = null;
            sliderMedias = null;
            sliderFragment = null;
            channelsLoaded = false;
            home.pagination.current = 1;
            home.pagination.last = false;
            super.removeAllChildFragments();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Reaching the bottom requests the next home page
        if (scrollY == ((v.getChildAt(0)).getMeasuredHeight() - v.getMeasuredHeight())) {
            // While the grid fragment exists in grid mode, reaching the bottom does not load more
            // pages.
            if (mediasFragment != null && mediasFragment.isGrid()) return;
            if (home != null && !home.pagination.last) {
                // The next page number comes from the current pagination; the result arrives in
                // onResponse.
                HttpRequester.requestHome(this, home.pagination.current + 1);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void reload() {
        removeAllChildFragments();
        progressBar.setVisibility(View.VISIBLE);
        HttpRequester.requestHome(this, 1);
    }

    /**
     * Called from onCreateView with the current instance to apply its theme to the layout
     * background, progress bar and user group header.
     */
    public void updateInstanceViews(Instance instance) {
        ThemeUtils.setBodyBackground(mediaLayout, instance);
        ThemeUtils.tintProgressBar(progressBar, instance);
        ThemeUtils.setBodyTextColor(userGroupsHeader, instance);
    }

    public void setChannelListener(ChannelListener channelListener) {
        this.channelListener = channelListener;
    }

    public void setHome(Home home) {
        this.home = home;
    }

    public void setMediaListener(MediaSelectionListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void setUserGroupListener(UserGroupActionListener userGroupListener) {
        this.userGroupListener = userGroupListener;
    }

    @Override
    public void onMediaResult(GeneralMediaInfo mediaIinfo, Object obj) {
        if (mediaListener != null)
            mediaListener.onMediaSelected(mediaIinfo);
    }

    @Override
    public void onMediaError(Object obj) {
        if (channelListener != null && obj instanceof Channel)
            channelListener.onChannelSelected(((Channel) obj).channelInfo, false);
    }

    @Override
    public void onFailure(Call call, Throwable th) {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Responses that arrive when isAdded() is false are ignored, including the progress bar update.
        if (isAdded()) {
            if (response.isSuccessful()) {
                // The body type tells the two request kinds apart, since home and channel requests
                // share this callback.
                if (response.body() instanceof com.telraren.eitvcloudapi.model.Home) {
                    com.telraren.eitvcloudapi.model.Home newHome = (com.telraren.eitvcloudapi.model.Home) response.body();

                    // The first page rebuilds all sections, later pages only append medias
                    if (newHome.pagination.current == 1) {
                        home = newHome;
                        removeAllChildFragments();
                        findSections();
                        setupSections();
                    } else {
                        // When channels or user groups are shown, later pages go to the related
                        // medias list instead of the main grid.
                        if (hasChannels || hasUserGroups) {
                            addRelatedMedias(newHome.medias);
                        } else {
                            addMedias(newHome.medias);
                            // The grid may not be attached yet, for example when the first page
                            // had only enough medias for the slider.
                            if (!mediasFragment.isAdded()) {
                                replaceFragment(mediasContainer.getId(), mediasFragment);
                                mediasContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Keeps the latest pagination so the next scroll asks for the following page.
                    home.pagination = newHome.pagination;
                }
                if (response.body() instanceof com.telraren.eitvcloudapi.model.Channel) {
                    com.telraren.eitvcloudapi.model.Channel channelInfo = (com.telraren.eitvcloudapi.model.Channel) response.body();
                    if (channelInfo != null && channelInfo.channelInfo != null) {
                        // The index passed is the queue size after the earlier pop, which drives
                        // the alternating background in addChannel.
                        addChannel(channelInfo, pendingChannels.size());
                        // A body without channel info stops the chain, since the next channel is
                        // only requested from inside this check.
                        if (pendingChannels.size() > 0) {
                            HttpRequester.requestChannel(this, pendingChannels.pop().id, 1, 1, false);
                        } else {
                            channelsLoaded = true;
                        }
                    }
                }
            }
            progressBar.setVisibility(View.GONE);
        }
    }
}
