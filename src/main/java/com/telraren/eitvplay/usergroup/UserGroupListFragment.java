/*
 * Shows the list of user groups through UserGroupAdapter, first deciding whether the user's
 * subscriptions must be fetched. Guests and users with publisher, admin or custom permission see
 * the list given through setUserGroupInfoList straight away. Other users first page through all
 * their subscriptions, and the groups are added only once the last subscription page arrives.
 * Reload and load-more requests fetch group-list pages, and onResponse tells subscription replies
 * from group-list replies by the body's type. The setters take effect when onCreateView builds the
 * adapter, so they must be called before it.
 */
package com.telraren.eitvplay.usergroup;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.eitvcloudapi.model.Pagination;
import com.telraren.eitvcloudapi.model.Subscriptions;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.UserGroupInfoList;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.fragments.MediaListFragment;

import retrofit2.Call;
import retrofit2.Response;

public class UserGroupListFragment extends MediaListFragment {

    /**
     * Latest group-list page, or the list given through the setter; its pagination drives
     * loadMore.
     */
    private UserGroupInfoList userGroupInfoList;
    private UserGroupAdapter adapter;
    private boolean showTitle;
    private UserGroupActionListener listener;
    private Subscriptions subscriptions;
    private String permission = "";
    /**
     * Derived in onCreateView; a publisher skips the subscription fetch.
     */
    private boolean isPublisher = false;
    /**
     * Set while a load-more request is out, so its reply scrolls to the new items.
     */
    private boolean loadingMore;
    /**
     * Reset in onDestroyView, so each new view builds a new adapter.
     */
    private boolean loaded;

    /**
     * Null when the instance has no user-group type info, which leaves the header text null.
     */
    private String getTypeTitle() {
        TypeInfo userGroup = getInstance().instanceInfo.userGroupInfo;
        return userGroup != null ? userGroup.title : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (getUser() != null) {
            permission = getUser().userInfo.permission;
            // A null or empty permission leaves isPublisher unchanged.
            if (permission != null && !permission.isEmpty())
                isPublisher = permission.equals("publisher") || permission.equals("admin") || permission.equals("custom");
        }

        if (!loaded) {

            adapter = new UserGroupAdapter(getInstance(), getUser());
            if (showTitle)
                adapter.setHeaderText(getTypeTitle());
            adapter.setSelectionListener(this);
            adapter.setUser(getUser());
            adapter.setListener(listener);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Guests and publishers need no subscriptions, so the groups show at once; without a
            // preset list the adapter stays empty.
            if (getUser() == null || isPublisher) {

                if (userGroupInfoList != null) {
                    adapter.addAll(userGroupInfoList.userGroupList);
                    noDataText.setVisibility(View.GONE);
                }

                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            } else {

                if (subscriptions == null) {
                    // Starts at page 1; onResponse requests each following page and adds the
                    // groups after the last one.
                    Call call = HttpRequester.requestUserSubscriptions(this, getUser().userInfo.id, 1, false);
                    setCall(call);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    noDataText.setVisibility(View.GONE);
                }
            }

            loaded = true;
        } else if (adapter != null && adapter.items != null && adapter.items.size() > 0) {
            noDataText.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The group list is kept as is, since a recreated view and other holders still use it.
        if (subscriptions != null) {
            // Clearing in place also empties the list the adapter was given, since both hold the
            // same object.
            subscriptions.subscriptions.clear();
            subscriptions.pagination = null;
        }

        subscriptions = null;
        adapter = null;
        loaded = false;
        // A recreated view passes this listener to its new adapter, so setListener must be called
        // again or taps go nowhere.
        listener = null;
    }

    @Override
    public void reload() {
        progressBar.setVisibility(View.VISIBLE);
        // Clears the adapter and fetches page 1 of the groups; subscriptions are not fetched
        // again.
        adapter.clear();
        Call call = HttpRequester.requestUserGroupList(this, 1);
        setCall(call);
    }

    @Override
    public void loadMore() {
        // Example: current 1 with last false requests page 2; on the last page nothing is sent.
        if (userGroupInfoList.pagination != null && !userGroupInfoList.pagination.last) {
            loadingMore = true;
            progressBar.setVisibility(View.VISIBLE);
            Call call = HttpRequester.requestUserGroupList(this, userGroupInfoList.pagination.current + 1);
            setCall(call);
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        super.onFailure(call, t);
        Log.d("Failure", "failure");
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            // Stops handling when isAdded() returns false.
            if (!isAdded()) {
                return;
            }

            Object responseObj = response.body();

            if (responseObj instanceof Subscriptions) {
                Subscriptions data = (Subscriptions) response.body();
                if (subscriptions == null) { // first iteration
                    subscriptions = data;
                } else {
                    // Later pages are appended into the first object, which the adapter holds, so
                    // it sees every subscription.
                    subscriptions.subscriptions.addAll(data.subscriptions);
                }

                adapter.setSubscriptions(subscriptions);

                if (data.pagination == null) {
                    // A reply without pagination gets an empty Pagination so the checks below
                    // don't dereference null.
                    data.pagination = new Pagination();
                }

                if (data.pagination.last) { // end of pagination
                    // The groups are added only after the last subscription page, so every card is
                    // bound with all subscriptions known.
                    adapter.addAll(userGroupInfoList.userGroupList);
                    adapter.notifyDataSetChanged();
                    noDataText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    // Requests the following page, so current 2 asks for page 3; the reply comes
                    // back here.
                    int page = data.pagination.current + 1;
                    call = HttpRequester.requestUserSubscriptions(this, getUser().userInfo.id, page, false);
                    setCall(call);
                }
            }

            if (responseObj instanceof UserGroupInfoList) {
                // The stored list becomes the latest page, so loadMore continues from its
                // pagination, while the adapter appends that page's groups.
                userGroupInfoList = (UserGroupInfoList) response.body();

                adapter.addAll(userGroupInfoList.userGroupList);
                adapter.notifyDataSetChanged();
                noDataText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                if (loadingMore) {
                    loadingMore = false;
                    scrollToNext();
                }
            }
        } else if (isAdded()) {
            // A failed reply ends any load-more and hides the spinner.
            loadingMore = false;
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setShowTitle(boolean show) {
        showTitle = show;
    }

    /**
     * Read when the view is created for guests and publishers, and when the last subscription page
     * arrives for other users.
     */
    public void setUserGroupInfoList(UserGroupInfoList data) {
        userGroupInfoList = data;
    }

    public void setListener(UserGroupActionListener listener) {
        this.listener = listener;
    }
}
