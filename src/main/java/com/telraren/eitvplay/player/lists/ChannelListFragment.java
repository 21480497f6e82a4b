/*
 * Shows a channel's media as a list and appends the next page of media on request. setChannel must
 * run before loadMore or a response, because both read the stored channel's pagination. Each page
 * that arrives replaces that pagination and adds its items to the end of the list.
 */
package com.telraren.eitvplay.player.lists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;

import retrofit2.Call;
import retrofit2.Response;

public class ChannelListFragment extends MediaListFragment {

    /**
     * Holds the pagination that each page response overwrites; it stays null until setChannel
     * runs.
     */
    private Channel channel;

    @Override
    public void prepareExtraViews() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header text must be set before the parent inflates, because the parent reads it only
        // on its first inflation.
        setHeaderText(getString(R.string.related_videos));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void loadMore() {
        if (channel.pagination.last || loading) {
            return;
        }
        setLoadingVisible(true);
        // Asks for the media page after the current one; when current is 2, page 3 is requested
        // and the fourth argument stays at 1.
        HttpRequester.requestChannel(this, channel.channelInfo.id, channel.pagination.current + 1, 1, false);
        loading = true;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
        setMediaList(channel.medias);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Loading state is cleared whatever the body is, so a failed page does not block later
        // loads. A page that arrives after the views are gone is dropped.
        if (response.body() instanceof Channel && mediaContainer != null) {
            channel.pagination = ((Channel) response.body()).pagination;
            for (GeneralMediaInfo info : ((Channel) response.body()).medias) {
                addMediaItem(info, true);
            }
            scrollAfterLoad();
        }
        loading = false;
        setLoadingVisible(false);
        // Wakes the thread that the parent's whenReady may have left waiting, so a queued
        // selection move can then run.
        synchronized (lock) {
            lock.notify();
        }
    }

}
