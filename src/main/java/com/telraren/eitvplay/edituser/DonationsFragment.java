/*
 * Shows a user's donations in a paged list, seeded with a DonationsList handed in through
 * setDonations before the view is built. onCreateView wires a DonationAdapter with the instance's
 * donation title as header, registers the fragment for load-more callbacks and adds the first
 * page. loadMore then requests the next page by number, and onResponse appends it and advances the
 * held pagination. onDestroy empties the held list.
 */
package com.telraren.eitvplay.edituser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.eitvcloudapi.model.Donation;
import com.telraren.eitvcloudapi.model.DonationsList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.fragments.MediaListFragment;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class DonationsFragment extends MediaListFragment {

    private DonationAdapter adapter;
    private DonationsList donations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        final Instance instance = getInstance();

        String donationTitle = null;
        if (instance.instanceInfo.donationInfo != null) {
            donationTitle = instance.instanceInfo.donationInfo.title;
        }

        adapter = new DonationAdapter(getInstance(), getUser());
        adapter.setHeaderText(donationTitle);
        adapter.addHeaderSlot();
        // The no-data text starts visible and addItems hides it once any Donation is added, so an
        // empty first page leaves it showing.
        noDataText.setVisibility(View.VISIBLE);
        adapter.setSelectionListener(this);

        recyclerView.setAdapter(adapter);

        // setDonations must have been called by now, or donations is null here.
        addItems(donations.donations);
        pagination = donations.pagination;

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

        // Clearing the shared list and pagination releases the data when the fragment is destroyed;
        // a later loadMore then returns early.
        if (donations != null) {
            donations.donations.clear();
            donations.pagination = null;
        }
        donations = null;
    }

    @Override
    public void loadMore() {
        // Requests page current + 1, so page 3 follows page 2; the call is kept through setCall,
        // and the reply arrives in onResponse, which hides the progress bar.
        if (donations == null || donations.pagination.last) return;

        setCall(HttpRequester.requestUserDonations(this, getUser().userInfo.id,
                donations.pagination.current + 1));
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void addItems(List<?> list) {
        for (Object obj : list) {
            if (obj instanceof Donation) {
                adapter.addItem(obj);
                noDataText.setVisibility(View.GONE);
            }
        }
        // One refresh after the loop covers every added row; objects that are not Donation are
        // skipped.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful() && response.body() instanceof DonationsList) {
            DonationsList donations = (DonationsList) response.body();
            addItems(donations.donations);
            // Only the held list's pagination is replaced, so the next loadMore counts from this
            // page.
            this.donations.pagination = donations.pagination;

            scrollToNext();
        }
        // The progress bar is hidden whether or not the response succeeded.
        progressBar.setVisibility(View.GONE);
    }

    public void setDonations(DonationsList donations) {
        this.donations = donations;
    }
}
