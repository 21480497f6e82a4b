/*
 * Lists the media of one subchannel under its name and pulls further pages as the list asks for
 * more. The subchannel must be set before the view is created, because onCreateView reads its
 * name. Each loaded page is appended to the list, and its pagination is kept for the next request.
 */
package com.telraren.eitvplay.player.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.player.lists.MediaListFragment;

import retrofit2.Call;
import retrofit2.Response;

public class SubChannelFragment extends MediaListFragment {

    private SubChannel subChannel;
    private boolean refresh;
    private String channelId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHeaderText(subChannel.subChannelInfo.name);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void prepareExtraViews() {}

    @Override
    public void loadMore() {
        // Skips the request on the last page or while one is in flight. loading is set right after
        // the request, so further calls wait for onResponse.
        if(!subChannel.pagination.last && !loading) {
            setLoadingVisible(true);
            HttpRequester.requestSubChannel(this,channelId,subChannel.subChannelInfo.id,subChannel.pagination.current+1,refresh);
            loading = true;
        }
    }

    public void setSubChannel(SubChannel subChannel) {
        this.subChannel = subChannel;
        // The root channel id is kept separately for the page requests in loadMore.
        channelId = subChannel.rootChannelInfo.id;
        setMediaList(subChannel.medias);
    }

    @Override
    public void onResponse(Call call, Response response) {
        if(response.body() instanceof SubChannel && mediaContainer != null) {
            SubChannel subChannel = (SubChannel) response.body();
            // Only the stored subchannel's pagination is replaced; the new items reach the view
            // through addMediaItem.
            this.subChannel.pagination = subChannel.pagination;
            for(GeneralMediaInfo mediaInfo : subChannel.medias) {
                addMediaItem(mediaInfo,true);
            }
            scrollAfterLoad();
        }
        // Loading state is cleared on any response, even one with another body type or one that
        // arrives after the view is gone, so loadMore can try again.
        loading = false;
        setLoadingVisible(false);
        // Wakes one thread waiting on the inherited lock after the page has been handled.
        synchronized (lock)  {
            lock.notify();
        }
    }
}
