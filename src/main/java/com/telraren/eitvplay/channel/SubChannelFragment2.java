/*
 * Lists the media of one sub-channel under its root channel's thumbnail and name, with paging. The
 * first page comes from setSubChannel; reloads and later pages come from
 * HttpRequester.requestSubChannel, whose replies arrive in onResponse and are appended.
 */
package com.telraren.eitvplay.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.network.HttpRequester;

import com.telraren.eitvplay.fragments.MediaListFragment;

import retrofit2.Call;
import retrofit2.Response;

public class SubChannelFragment2 extends MediaListFragment {

    /**
     * Must be set before onCreateView, which reads it without a null check.
     */
    private SubChannel subChannel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setCategory(subChannel.rootChannelInfo.thumb_url, subChannel.rootChannelInfo.name);
        setCustomTitle(subChannel.subChannelInfo.name);
        setAuthenticated(authenticated);

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        addItems(subChannel.medias);
        // This pagination is the baseline that onResponse compares each reply against.
        pagination = subChannel.pagination;

        return rootView;
    }

    @Override
    public void reload() {
        progressBar.setVisibility(View.VISIBLE);
        clearItems();
        // A reload clears the list and restarts at page 1.
        setCall(HttpRequester.requestSubChannel(this, subChannel.rootChannelInfo.id, subChannel.subChannelInfo.id, 1, authenticated));
    }

    @Override
    public void loadPage(int page) {
        setCall(HttpRequester.requestSubChannel(this,
                subChannel.rootChannelInfo.id,
                subChannel.subChannelInfo.id,
                page, authenticated));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subChannel = null;
    }

    public void setSubChannel(SubChannel subChannel) {
        this.subChannel = subChannel;
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            if (response.body() instanceof SubChannel) {
                SubChannel subChannel = (SubChannel) response.body();
                addItems(subChannel.medias);

                // Scrolls on only when the reply holds a different page, e.g. held page 1 and
                // reply page 2; a page equal to the held one does not scroll.
                if (pagination.current != subChannel.pagination.current) {
                    scrollToNext();
                }

                pagination = subChannel.pagination;
            }
        }
        // The spinner is hidden after every reply, successful or not.
        progressBar.setVisibility(View.GONE);
    }
}
