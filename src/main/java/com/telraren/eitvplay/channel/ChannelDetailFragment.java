/*
 * Builds the detail screen of one channel out of child fragments and keeps filling it from the
 * network. bindChannelContent adds a top info block, an optional quiz pager and an optional media
 * list in one transaction. It then fetches the channel's subchannels one at a time: each
 * SubChannel response adds a SubChannelFragment and pops the next id from pendingSubChannels.
 * Scrolling to the bottom requests the next channel page, whose medias go into a related list, and
 * reload clears the children and sets reloadPending so the next Channel response rebuilds
 * everything. The setters must run before onCreateView, which binds content only on its first
 * call.
 */
package com.telraren.eitvplay.channel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.SubChannelInfo;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.callbacks.MediaResultListener;
import com.telraren.eitvplay.callbacks.MediaSelectionListener;
import com.telraren.eitvplay.fragments.BaseMediaFragment;
import com.telraren.eitvplay.fragments.MediaListFragment;
import com.telraren.eitvplay.quiz.PagedChannelFragment;
import com.telraren.eitvplay.userinterface.html.UrlListener;
import com.telraren.eitvplay.drawer.ThemeUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.LinkedList;

/**
 * Main fragment for showing details of one channel
 */
public class ChannelDetailFragment extends BaseMediaFragment implements Callback, NestedScrollView.OnScrollChangeListener, MediaResultListener {
    private Instance instance;
    private User user;
    private Channel channel;
    private MediaSelectionListener mediaClickListener;
    /**
     * Subchannel descriptors still waiting to be fetched, consumed from the front; null until
     * bindChannelContent finds subchannels.
     */
    private LinkedList<SubChannelInfo> pendingSubChannels;
    private UrlListener htmlContent;
    private RelativeLayout rootLayout;
    private NestedScrollView scrollView;
    private LinearLayout quizContainer, mediaContainer, subChannelContainer, relatedContainer;
    private MediaListFragment relatedMediaFragment;
    private ProgressBar progressBar;
    /**
     * Holds the most recent subchannel or reload request, overwritten by each new one.
     */
    private Call pendingRequest;
    /**
     * Non-null only while a next-page request is in flight, which keeps onScrollChange from
     * sending another.
     */
    private Call pageRequest;
    /**
     * restricted goes as the last argument of every request made here and as the autoplay or
     * authenticated flag of child fragments; contentLoaded makes onCreateView bind only once;
     * reloadPending is set by reload and cleared by the next Channel response or by a failure.
     */
    private boolean reloadPending, restricted, contentLoaded;
    private UserGroupInfo userGroupInfo;
    private ChannelListener listener;

    /**
     * Put a child fragment into the given container
     * @param containerId container id
     * @param fragment fragment to display
     */
    private void replaceFragment(int containerId, Fragment fragment) {
        // Uses add rather than replace, so fragments stack inside the container; this is how
        // several subchannel fragments share one container. executePendingTransactions runs the
        // commit at once. Any exception, such as the IllegalStateException a commit throws after
        // the state is saved, is printed and swallowed so a late response does not crash the
        // screen.
        try {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(containerId, fragment);
            transaction.commit();
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse the sub channel and add it to current view
     * @param subChannel subchannel to be added
     */
    private void addSubChannel(SubChannel subChannel) {
        // Linking the root channel info lets SubChannelFragment request later pages of this
        // subchannel, which needs the root channel id.
        subChannel.rootChannelInfo = channel.channelInfo;
        SubChannelFragment subChannelFragment = new SubChannelFragment();
        subChannelFragment.onInstanceUpdated(instance);
        subChannelFragment.setTitle(subChannel.subChannelInfo.name);
        subChannelFragment.appendItems(subChannel.medias);
        subChannelFragment.setListener(this);
        subChannelFragment.setSubChannel(subChannel);
        subChannelFragment.setTag(subChannel);
        subChannelFragment.setAutoPlay(restricted);
        subChannelFragment.setCircular(channel.restricted);
        subChannelFragment.setUser(user);
        subChannelFragment.setShowThumb(true);
        // This subchannel was already popped, so the size counts the ones still waiting. With
        // three subchannels the sizes seen are 2, 1 and 0: the first and third get the
        // contrast-adjusted colour and the second the primary one, giving alternating stripes.
        if (pendingSubChannels.size() == 1) {
            subChannelFragment.setBackgroundColor(Color.parseColor(instance.instanceInfo.color_primary_bg));
        } else if (pendingSubChannels.size() % 2 == 1) {
            subChannelFragment.setBackgroundColor(Color.parseColor(instance.instanceInfo.color_primary_bg));
        } else {
            subChannelFragment.setBackgroundColor(ThemeUtils.adjustForContrast(Color.parseColor(instance.instanceInfo.color_primary_bg)));
        }
        // Only the subchannel matching the first entry of channel.subchannels gets the section
        // header, titled from the instance's subchannel type info when that exists.
        if (channel.subchannels.getFirst().id.equals(subChannel.subChannelInfo.id) && instance != null) {
            subChannelFragment.setHasHeader(true);
            TypeInfo sectionInfo = instance.instanceInfo.subchannelInfo;
            if (sectionInfo != null) {
                subChannelFragment.setHeader(sectionInfo.title);
            }
        }
        subChannelContainer.setVisibility(View.VISIBLE);
        replaceFragment(subChannelContainer.getId(), subChannelFragment);
    }

    /**
     * Bind the initial channel to the specific containers. And fetch more data if necessary
     */
    private synchronized void bindChannelContent() {
        // Nothing is bound until setChannel has supplied a channel with its info; onCreateView
        // still marks the content as loaded.
        if (channel == null || channel.channelInfo == null) {
            return;
        }

        MediaListFragment channelMediaFragment = null;
        // Top info, quizzes and medias share one transaction committed at the end; subchannels
        // arrive later and are added through replaceFragment one by one.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        ChannelTopInfoFragment topInfoFragment = new ChannelTopInfoFragment();
        topInfoFragment.setChannelInfo(channel.channelInfo);
        topInfoFragment.onInstanceUpdated(instance);
        topInfoFragment.setUser(user);
        topInfoFragment.setHtmlCallback(htmlContent);
        transaction.add(R.id.channel_info_container, topInfoFragment);

        // A missing or empty quiz list hides its container; medias and subchannels below follow
        // the same rule.
        if (channel.quizzes != null && !channel.quizzes.isEmpty()) {
            PagedChannelFragment pagedChannelFragment = new PagedChannelFragment();
            pagedChannelFragment.onInstanceUpdated(instance);
            pagedChannelFragment.setUser(user);
            pagedChannelFragment.setChannelId(channel.channelInfo.id);
            pagedChannelFragment.setPagination(channel.quiz_pagination);
            pagedChannelFragment.appendItems(channel.quizzes);
            pagedChannelFragment.setListener(this);
            pagedChannelFragment.setAutoPlay(restricted);
            pagedChannelFragment.setCircular(channel.restricted);
            if (instance != null) {
                TypeInfo quizInfo = instance.instanceInfo.quizInfo;
                if (quizInfo != null) {
                    pagedChannelFragment.setTitle(quizInfo.title);
                }
            }
            quizContainer.setVisibility(View.VISIBLE);
            transaction.add(quizContainer.getId(), pagedChannelFragment);
        } else {
            quizContainer.setVisibility(View.GONE);
        }

        if (channel.medias != null && !channel.medias.isEmpty()) {
            channelMediaFragment = new MediaListFragment();
            channelMediaFragment.onInstanceUpdated(instance);
            channelMediaFragment.setUser(user);
            channelMediaFragment.setItems(channel.medias);
            channelMediaFragment.setSelectionListener(mediaClickListener);
            channelMediaFragment.setUserVisible(true);
            channelMediaFragment.setAuthenticated(restricted);
            channelMediaFragment.setPremium(channel.restricted);
            channelMediaFragment.setUserGroup(userGroupInfo);
            mediaContainer.setVisibility(View.VISIBLE);
            transaction.add(mediaContainer.getId(), channelMediaFragment);
        } else {
            mediaContainer.setVisibility(View.GONE);
        }

        if (channel.subchannels != null && channel.subchannels.size() > 0) {
            // The list is copied so popping leaves channel.subchannels intact for the header check
            // in addSubChannel. Only the first is requested here; each response requests the next,
            // so fragments are added in list order.
            pendingSubChannels = new LinkedList<>(channel.subchannels);
            SubChannelInfo subChannelInfo = pendingSubChannels.pop();
            pendingRequest = HttpRequester.requestSubChannel(this, channel.channelInfo.id, subChannelInfo.id, 1, restricted);
            // When subchannels follow, the listener of the channel media list is cleared.
            if (channelMediaFragment != null) {
                channelMediaFragment.setListener(null);
            }
        } else {
            subChannelContainer.setVisibility(View.GONE);
        }
        // Scroll paging is registered only after a channel is known, so onScrollChange can read
        // channel.pagination.
        scrollView.setOnScrollChangeListener(this);
        relatedContainer.setVisibility(View.GONE);
        // The progress bar is hidden here even though subchannel requests may still be pending.
        progressBar.setVisibility(View.GONE);
        transaction.commit();
    }

    /**
     * On creating main view in this fragment
     * @param inflater layout inflater
     * @param container parent view
     * @param savedInstanceState saved Instance
     * @return root layout view
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.channel_media_list_layout, container, false);
        rootLayout = rootView.findViewById(R.id.channel_media_list_main_layout);
        scrollView = rootView.findViewById(R.id.channel_media_list_scroll);
        quizContainer = rootView.findViewById(R.id.channel_quiz_container);
        mediaContainer = rootView.findViewById(R.id.channel_media_list_container);
        subChannelContainer = rootView.findViewById(R.id.channel_subchannel_list_container);
        relatedContainer = rootView.findViewById(R.id.channel_related_media_list_container);
        progressBar = rootView.findViewById(R.id.channel_media_list_progress_bar);
        // The first view creation binds content; later ones skip binding and only hide the
        // progress bar.
        if (!contentLoaded) {
            bindChannelContent();
            contentLoaded = true;
        } else {
            progressBar.setVisibility(View.GONE);
        }
        ThemeUtils.tintProgressBar(progressBar, instance);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Only the most recent subchannel or reload request can be cancelled, since pendingRequest
        // is overwritten by each new call. The page request is kept apart.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        if (pageRequest != null) {
            pageRequest.cancel();
        }
        // Views are cleared and every reference dropped; a late failure callback then sees a null
        // channel and returns early.
        clearViews(rootLayout);
        if (pendingSubChannels != null) {
            pendingSubChannels.clear();
        }
        instance = null;
        user = null;
        channel = null;
        mediaClickListener = null;
        pendingSubChannels = null;
        htmlContent = null;
        listener = null;
        relatedMediaFragment = null;
        progressBar = null;
        rootLayout = null;
        quizContainer = null;
        mediaContainer = null;
        subChannelContainer = null;
        relatedContainer = null;
        super.onDestroy();
    }

    @Override
    public void removeAllChildFragments() {
        super.removeAllChildFragments();
        // Subchannel views are removed by hand and the related fragment dropped, so the next
        // non-reload Channel response builds a fresh related list.
        subChannelContainer.removeAllViews();
        relatedMediaFragment = null;
    }

    @Override
    public void onInstanceUpdated(Instance myInstance) {
        this.instance = myInstance;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * The next channel page loads only when the scroll sits exactly at the bottom: child height
     * minus viewport height. No new page is requested while one is still awaiting its response.
     */
    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
            if (!channel.pagination.last && pageRequest == null) {
                progressBar.setVisibility(View.VISIBLE);
                // Asks for page current + 1, so with current 1 page 2 is requested; onResponse
                // clears pageRequest and appends the page's medias to the related list.
                pageRequest = HttpRequester.requestChannel(this, channel.channelInfo.id, channel.pagination.current + 1, 1, restricted);
            }
        }
    }

    /**
     * Reload all channel content
     */
    @Override
    public void reload() {
        // Runs only while isResumed() holds. The reloadPending flag makes the next Channel response
        // rebuild everything and not append related media.
        if (isResumed()) {
            removeAllChildFragments();
            progressBar.setVisibility(View.VISIBLE);
            reloadPending = true;
            // Page 1 is fetched again, and its response goes through the reloadPending branch of
            // onResponse.
            pendingRequest = HttpRequester.requestChannel(this, channel.channelInfo.id, 1, 1, restricted);
        }
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public void setListener(ChannelListener listener) {
        this.listener = listener;
    }

    public void setHtmlContent(UrlListener htmlContent) {
        this.htmlContent = htmlContent;
    }

    public void setMediaClickListener(MediaSelectionListener mediaClickListener) {
        this.mediaClickListener = mediaClickListener;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public void setUserGroupInfo(UserGroupInfo userGroupInfo) {
        this.userGroupInfo = userGroupInfo;
    }

    @Override
    public void onMediaResult(GeneralMediaInfo mediaInfo, Object parent) {
        // Nothing happens without a media click listener. Subchannel medias go to the channel
        // listener when the instance enables subchannel navigation; every other result goes to the
        // media click listener.
        if (mediaClickListener != null) {
            if (parent instanceof SubChannel && instance.instanceInfo.subchannel_navigation) {
                listener.onMediaSelected((SubChannel) parent, mediaInfo, false);
            } else {
                mediaClickListener.onMediaSelected(mediaInfo);
            }
        }
    }

    @Override
    public void onMediaError(Object parent) {
        // A media error inside a subchannel falls back to selecting the subchannel itself.
        if (listener != null && parent instanceof SubChannel) {
            listener.onSubChannelSelected((SubChannel) parent, false);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // pageRequest is cleared before the success check, so a failed page reply still lets a
        // later scroll ask again.
        if (call == pageRequest) {
            pageRequest = null;
        }
        // On failed we just ignore pending channels
        if (response.isSuccessful()) {
            if (response.body() instanceof Channel) {
                Channel channel = (Channel) response.body();
                // Reset channel content to new response
                if (reloadPending) {
                    this.channel = channel;
                    relatedMediaFragment = null;
                    bindChannelContent();
                    reloadPending = false;
                } else {
                    // The first extra page creates the related list; later pages append to it.
                    if (relatedMediaFragment == null) {
                        relatedMediaFragment = new MediaListFragment();
                        relatedMediaFragment.onInstanceUpdated(instance);
                        relatedMediaFragment.setUser(user);
                        relatedMediaFragment.setAuthenticated(restricted);
                        relatedMediaFragment.setPremium(this.channel.restricted);
                        relatedMediaFragment.setItems(channel.medias);
                        relatedMediaFragment.setSelectionListener(mediaClickListener);
                        relatedMediaFragment.setUserGroup(userGroupInfo);
                        relatedMediaFragment.setUserVisible(true);
                        // The mode depends on whether the bound channel has subchannels; the
                        // response's own subchannels are not read.
                        if (this.channel.subchannels != null && this.channel.subchannels.size() > 0) {
                            relatedMediaFragment.setMode(1);
                        } else {
                            relatedMediaFragment.setMode(0);
                        }
                        relatedContainer.setVisibility(View.VISIBLE);
                        replaceFragment(relatedContainer.getId(), relatedMediaFragment);
                    } else {
                        relatedMediaFragment.addItems(channel.medias);
                    }
                    // Only pagination is copied from the response, so the next scroll asks for the
                    // page after this one while the other fields stay as first bound.
                    this.channel.pagination = channel.pagination;
                }
            }
            if (response.body() instanceof SubChannel) {
                SubChannel subChannel = (SubChannel) response.body();
                // The subchannel is added before the next one is popped, so its stripe colour
                // comes from the queue size left after its own pop.
                addSubChannel(subChannel);
                if (pendingSubChannels.size() > 0) {
                    // Send request for one sub channel only and more will be triggered in the call back
                    SubChannelInfo subChannelInfo = pendingSubChannels.pop();
                    pendingRequest = HttpRequester.requestSubChannel(this, channel.channelInfo.id, subChannelInfo.id, 1, restricted);
                }
            }
        }
        // Any response, successful or not, hides the progress bar.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // Cancelled calls, such as those cancelled in onDestroy, and calls arriving after channel
        // was cleared are ignored.
        if (call.isCanceled() || channel == null) {
            return;
        }
        // A failed page request is cleared so scrolling can retry, and a failed reload just drops
        // its flag. Any other failure is taken as a subchannel failure, and the next pending
        // subchannel is requested so one error does not stop the chain.
        if (call == pageRequest) {
            pageRequest = null;
        } else if (reloadPending) {
            reloadPending = false;
        } else if (pendingSubChannels != null && pendingSubChannels.size() > 0) {
            SubChannelInfo subChannelInfo = pendingSubChannels.pop();
            pendingRequest = HttpRequester.requestSubChannel(this, channel.channelInfo.id, subChannelInfo.id, 1, restricted);
        }
        progressBar.setVisibility(View.GONE);
    }
}
