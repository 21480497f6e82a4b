/*
 * Shows a paged list of TvOdInfo items for the current user on top of the shared media list views,
 * starting from a first page handed in through setTvOdInfoList before the view is built.
 * onCreateView fills the adapter with that page and copies its pagination. loadMore then requests
 * page current + 1 through HttpRequester with this fragment as the callback. onResponse appends
 * the returned items and writes the new pagination back into the stored list, so the next loadMore
 * asks for the page after it.
 */
package com.telraren.eitvplay.edituser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.eitvcloudapi.model.TvOdInfo;
import com.telraren.eitvcloudapi.model.TvOdInfoList;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.fragments.MediaListFragment;

import java.util.List;

public class TvOdFragment extends MediaListFragment {

    private TvOdInfoList tvodInfoList;
    private TvodsAdapter adapter;
    private TvodActionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        TypeInfo tvodInfo = getInstance().instanceInfo.tvodInfo;
        String headerText = tvodInfo != null ? tvodInfo.title : null;

        adapter = new TvodsAdapter(getActivity(), getInstance(), getUser());
        adapter.setHeaderText(headerText);
        adapter.addHeaderSlot();
        // The empty-state text starts visible, and addItems hides it as soon as one TvOdInfo is
        // added, so it stays shown for an empty first page.
        noDataText.setVisibility(View.VISIBLE);
        adapter.setSelectionListener(this);
        adapter.setListener(listener);
        recyclerView.setAdapter(adapter);
        // Needs setTvOdInfoList to have been called first, because the stored list supplies both
        // the first items and the starting pagination.
        addItems(tvodInfoList.tvods);
        pagination = tvodInfoList.pagination;

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        adapter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        tvodInfoList = null;
        listener = null;
    }

    @Override
    public void loadMore() {
        if (tvodInfoList != null) {
            // Once the last page is loaded, no request is sent.
            if(tvodInfoList.pagination.last) return;
            setCall(HttpRequester.requestTvOdsUser(this, getUser().userInfo.id,
                    tvodInfoList.pagination.current + 1, false));
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void addItems(List<?> items) {
        for (Object object : items) {
            // Items of any other type are skipped, so a page without TvOdInfo entries leaves the
            // empty-state text as it was.
            if (object instanceof TvOdInfo) {
                adapter.addItem(object);
                noDataText.setVisibility(View.GONE);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(retrofit2.Call call, retrofit2.Response response) {
        if (response.isSuccessful() && response.body() instanceof TvOdInfoList) {
            TvOdInfoList tvodInfoList = (TvOdInfoList) response.body();
            addItems(tvodInfoList.tvods);
            this.tvodInfoList.pagination = tvodInfoList.pagination;
            scrollToNext();
        }
        // The progress bar is hidden whether or not the response succeeded.
        progressBar.setVisibility(View.GONE);
    }

    public void setListener(TvodActionListener listener) {
        this.listener = listener;
    }

    public void setTvOdInfoList(TvOdInfoList tvodInfoList) {
        this.tvodInfoList = tvodInfoList;
    }
}
