/*
 * Shows a paged list of communities through CommunityAdapter, starting from the list given by
 * setCommunityList and fetching later pages with HttpRequester.requestCommunityList. When the
 * adapter binds its last row it calls loadMore, and the reply arrives in onResponse and is
 * appended through addItems. The list and the listener are both read in onCreateView, so they must
 * be set before the view is built.
 */
package com.telraren.eitvplay.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.eitvcloudapi.model.CommunityInfo;
import com.telraren.eitvcloudapi.model.CommunityInfoList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;

import com.telraren.eitvplay.fragments.MediaListFragment;

import retrofit2.Call;
import retrofit2.Response;

import java.util.List;

public class CommunityFragment extends MediaListFragment {

    private CommunityAdapter communityAdapter;
    private CommunityListener communityListener;
    private CommunityInfoList communityList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        Instance instance = getInstance();

        // With no instance the view is hidden and the adapter is never created.
        if (instance == null) {
            rootView.setVisibility(View.GONE);
            return rootView;
        }

        TypeInfo communityInfo = instance.instanceInfo.communityInfo;

        // The header text stays null when the instance has no community settings.
        String headerText = null;

        if (communityInfo != null) {
            headerText = communityInfo.title;
        }

        communityAdapter = new CommunityAdapter(instance, getUser());
        communityAdapter.setHeaderText(headerText);
        communityAdapter.addHeaderSlot();
        // Shown up front and hidden by addItems once one community is added, so an empty first
        // list leaves it visible.
        noDataText.setVisibility(View.VISIBLE);
        communityAdapter.setSelectionListener(this);
        communityAdapter.setListener(communityListener);
        recyclerView.setAdapter(communityAdapter);

        // communityList is read here without a null check, so it must already be set.
        addItems(communityList.list);
        pagination = communityList.pagination;

        return rootView;
    }

    @Override
    public void reload() {
        progressBar.setVisibility(View.VISIBLE);
        communityAdapter.clear();
        communityAdapter.notifyDataSetChanged();
        setCall(HttpRequester.requestCommunityList(this, 1));
    }

    @Override
    public void loadMore() {
        // When not on the last page, e.g. at page 2, this requests page 3; on the last page,
        // repeated calls from the adapter do nothing.
        if (pagination.last) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        setCall(HttpRequester.requestCommunityList(this, pagination.current + 1));
    }

    @Override
    public void addItems(List<?> list) {
        // Entries that are not CommunityInfo are skipped, and one notify follows the whole batch.
        for (Object item : list) {
            if (item instanceof CommunityInfo) {
                communityAdapter.addItem(item);
                noDataText.setVisibility(View.GONE);
            }
        }

        communityAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (communityList != null) {
            // The given list is cleared in place, so a caller holding the same object sees it
            // emptied.
            communityList.list.clear();
            communityList.pagination = null;
        }

        communityList = null;
        communityAdapter = null;
        communityListener = null;
    }

    public void setCommunityList(CommunityInfoList communityList) {
        this.communityList = communityList;
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {

            if (response.body() instanceof CommunityInfoList) {
                CommunityInfoList list = (CommunityInfoList) response.body();
                addItems(list.list);
                updatePagination(list.pagination);
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    public void setCommunityListener(CommunityListener listener) {
        this.communityListener = listener;
    }
}
