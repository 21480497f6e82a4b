/*
 * Lists channels through ChannelListAdapter, filled from one of two sources set before the view is
 * created. A given ChannelInfoList is shown at once with its pagination, and further pages come
 * from the channel list endpoint through loadMore when the adapter binds its last row. A list of
 * channel ids instead sends one channel request per id, each adding that channel's info as it
 * arrives, so the order follows response arrival. Without an instance the view is hidden and
 * nothing loads.
 */
package com.telraren.eitvplay.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.ChannelInfoList;
import com.telraren.eitvcloudapi.model.Pagination;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.fragments.MediaListFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

/**
 * Fragment to show list of channel
 */
public class ChannelListFragment extends MediaListFragment {
    private ChannelInfoList channelInfoList;
    private ChannelListAdapter adapter;
    private ChannelListener channelListener;
    private List<String> channelIds;
    private boolean hideSubscribe;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        Instance instance = getInstance();
        if (instance == null) {
            rootView.setVisibility(View.GONE);
            return rootView;
        }

        String title = null;
        TypeInfo channelTypeInfo = instance.instanceInfo.channelInfo;
        if (channelTypeInfo != null) {
            title = channelTypeInfo.title;
        }
        // The adapter is built here, so setHideSubscribe and setChannelListener only take effect
        // when called before the view is created.
        adapter = new ChannelListAdapter(instance, getUser(), hideSubscribe);
        adapter.setHeaderText(title);
        adapter.addHeaderSlot();
        // The no-data text stays visible until the first channel is added.
        noDataText.setVisibility(View.VISIBLE);
        adapter.setSelectionListener(this);
        adapter.setListener(channelListener);
        recyclerView.setAdapter(adapter);

        // A given ChannelInfoList takes precedence over channel ids.
        if (channelInfoList != null) {
            addItems(channelInfoList.list);
            pagination = channelInfoList.pagination;
        } else if (channelIds != null) {
            // The id path starts with a new Pagination, which loadMore consults when the last row
            // binds.
            pagination = new Pagination();
            for(String id : channelIds) {
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, Throwable t) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            if (response.body() instanceof Channel) {
                                Channel channel = (Channel) response.body();
                                // The null checks let responses that arrive after onDestroy has cleared
                                // the adapter be dropped.
                                if (noDataText != null && adapter != null) {
                                    noDataText.setVisibility(View.GONE);
                                    adapter.addItem(channel.channelInfo);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                };
                // Page 1 of each channel is requested with the restricted flag false; only its
                // channelInfo is used.
                HttpRequester.requestChannel(callback, id, 1, 1, false);
            }
        }
        return rootView;
    }

    public void setChannelInfoList(ChannelInfoList infoList) {
        this.channelInfoList  = infoList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (channelInfoList != null) {
            // The lists passed in through the setters are cleared in place, so the caller's
            // objects are emptied too.
            channelInfoList.list.clear();
            channelInfoList.pagination = null;
        }
        channelInfoList = null;
        adapter = null;
        channelListener = null;
        if (channelIds != null) {
            channelIds.clear();
        }
        channelIds = null;
    }

    public void setChannelIds(List<String> channels) {
        this.channelIds = channels;
    }

    public void setHideSubscribe(boolean hide) {
        this.hideSubscribe = hide;
    }

    /**
     * Reload channel list
     */
    @Override
    public void reload() {
        // Reload empties the adapter and starts again from page 1 of the channel list, whichever
        // source filled it first.
        progressBar.setVisibility(View.VISIBLE);
        adapter.clear();
        adapter.notifyDataSetChanged();
        setCall(HttpRequester.requestChannelList(this, 1));
    }

    /**
     * Reached to a point to load next page
     */
    @Override
    public void loadMore() {
        // Pages are requested one past the current, so current 2 asks for page 3, until the
        // pagination reports the last page.
        if (!pagination.last) {
            progressBar.setVisibility(View.VISIBLE);
            setCall(HttpRequester.requestChannelList(this, pagination.current + 1));
        }
    }

    /**
     * Adds the channels of the list to the adapter
     * @param objects list of objects
     */
    @Override
    public void addItems(List<?> objects) {
        ChannelInfo channelInfo;
        for (Object object : objects) {
            // Objects of other types are skipped, and the no-data text hides only if at least one
            // channel is added.
            if (object instanceof ChannelInfo) {
                channelInfo = (ChannelInfo) object;
                adapter.addItem(channelInfo);
                noDataText.setVisibility(View.GONE);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Call back for channel list fetching
     * @param call HTTP call
     * @param response HTTP response
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            if (response.body() instanceof ChannelInfoList) {
                ChannelInfoList channelInfoList = (ChannelInfoList) response.body();
                addItems(channelInfoList.list);
                updatePagination(channelInfoList.pagination);
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Register listener for channel select
     * @param listener channel selection listener
     */
    public void setChannelListener(ChannelListener listener) {
        channelListener = listener;
    }
}
