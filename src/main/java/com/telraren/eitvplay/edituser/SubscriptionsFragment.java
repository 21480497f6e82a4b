/*
 * Shows a user's plan subscriptions in a paged list, seeded by setSubscriptions, and forwards plan
 * taps to a PlanActionListener set through setListener. onCreateView builds a SubscriptionsAdapter
 * with the instance's user group title as header, makes the fragment its load-more listener and
 * adds the first page. loadMore and reload request pages from the server, and onResponse appends
 * each page and updates the held pagination. reload first empties the adapter and starts again at
 * page 1.
 */
package com.telraren.eitvplay.edituser;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.Subscriptions;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.fragments.MediaListFragment;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class SubscriptionsFragment extends MediaListFragment {

    private SubscriptionsAdapter adapter;
    /**
     * This is handed to the adapter only in onCreateView, so setListener must run before the view
     * is built to reach the rows.
     */
    private PlanActionListener listener;
    private Subscriptions subscriptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        final Instance instance = getInstance();

        String subsTitle = null;
        if (instance.instanceInfo.userGroupInfo != null) {
            subsTitle = instance.instanceInfo.userGroupInfo.title;
        }

        adapter = new SubscriptionsAdapter(getContext(), getInstance(), getUser(),
                false, false);
        adapter.setHeaderText(subsTitle);
        adapter.addHeaderSlot();
        // The no-data text stays visible unless addItems adds at least one SubscriptionInfo.
        noDataText.setVisibility(View.VISIBLE);
        adapter.setSelectionListener(this);
        adapter.setListener(listener);

        recyclerView.setAdapter(adapter);

        // setSubscriptions must have been called before the view is built, or this dereferences
        // null.
        addItems(subscriptions.subscriptions);
        pagination = subscriptions.pagination;

        return rootView;
    }

    @Override
    public void reload() {
        super.reload();

        // The rows are cleared before page 1 is requested, so the reply in onResponse rebuilds the
        // list from the start; unlike loadMore, this call is not passed to setCall.
        adapter.clear();

        progressBar.setVisibility(View.VISIBLE);

        HttpRequester.requestUserSubscriptions(this, getUser().userInfo.id, 1, false);
    }

    @Override
    public void loadMore() {
        if (subscriptions == null || subscriptions.pagination.last) return;

        // Asks for the page after the current one; the progress bar stays up until onResponse
        // hides it.
        setCall(HttpRequester.requestUserSubscriptions(this, getUser().userInfo.id,
                subscriptions.pagination.current + 1, false));
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void addItems(List<?> list) {
        for (Object obj : list) {
            if (obj instanceof SubscriptionInfo) {
                adapter.addItem(obj);
                noDataText.setVisibility(View.GONE);
            }
        }
        // One refresh after the loop covers every added row; objects that are not SubscriptionInfo
        // are skipped.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful() && response.body() instanceof Subscriptions) {
            Subscriptions subscriptions = (Subscriptions) response.body();
            addItems(subscriptions.subscriptions);
            // Only the held pagination is replaced, so the next loadMore asks for the page after
            // this one.
            this.subscriptions.pagination = subscriptions.pagination;

            scrollToNext();
        }

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a result with request code 1000 and result code 1100, the fragment removes itself
        // through its fragment manager.
        if (requestCode == 1000 &&
            resultCode == 1100) {

            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(SubscriptionsFragment.this);
            transaction.commit();
        }
    }

    public void setListener(PlanActionListener listener) {
        this.listener = listener;
    }

    public void setSubscriptions(Subscriptions subscriptions) {
        this.subscriptions = subscriptions;
    }
}
