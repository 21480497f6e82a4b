/*
 * Shows a paged leaderboard in MediaListFragment's list, with LeaderboardAdapter for the rows and
 * itself as both the Retrofit callback and the adapter's load-more listener. Each fresh list gets
 * a header slot and a placeholder rank that the adapter renders as column titles, and ranks are
 * appended below it. Pages are fetched with requestLeaderboards from page 1. Each response
 * replaces leaderboards, whose pagination decides whether loadMore asks for another page. reload
 * clears the rows and starts again from page 1.
 */
package com.telraren.eitvplay.leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.eitvcloudapi.model.Leaderboards;
import com.telraren.eitvcloudapi.model.UserRank;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.fragments.MediaListFragment;

import retrofit2.Call;
import retrofit2.Response;

import java.util.List;

public class LeaderboardFragment extends MediaListFragment {

    /**
     * Null between onDestroyView and the next onCreateView.
     */
    private LeaderboardAdapter leaderboardAdapter;
    /**
     * Holds the most recent page only; the ranks from earlier pages live in the adapter.
     */
    private Leaderboards leaderboards;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = super.onCreateView(inflater, container, savedInstanceState);
        Instance instance = getInstance();
        TypeInfo leaderboardInfo = instance.instanceInfo.leaderboardInfo;
        // With no leaderboard info the header text is null.
        String title = leaderboardInfo != null ? leaderboardInfo.title : null;
        leaderboardAdapter = new LeaderboardAdapter(getContext(), getInstance(), getUser());
        // Binding the adapter's last row therefore calls this fragment's loadMore.
        leaderboardAdapter.setSelectionListener(this);
        leaderboardAdapter.setHeaderText(title);
        leaderboardAdapter.addHeaderSlot();
        // Stays visible until addItems adds at least one UserRank.
        noDataText.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(leaderboardAdapter);
        addPlaceholderRank();
        // leaderboards is set through setLeaderboards before the view is first created; it is
        // null again once the view has been destroyed, and then page 1 is fetched anew.
        if (leaderboards != null) {
            addItems(leaderboards.user_ranks);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            setCall(HttpRequester.requestLeaderboards(this, 1));
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (leaderboards != null) {
            // The held object may be the one passed to setLeaderboards, so clearing its list also
            // empties the caller's copy.
            leaderboards.user_ranks.clear();
            leaderboards.pagination = null;
        }
        leaderboards = null;
        leaderboardAdapter = null;
    }

    @Override
    public void reload() {
        progressBar.setVisibility(View.VISIBLE);
        // The order matters: dropping leaderboards keeps loadMore from firing while rows are
        // rebound, and the placeholder must be added back before the refresh so the column-title
        // row comes first.
        leaderboardAdapter.clear();
        leaderboards = null;
        addPlaceholderRank();
        leaderboardAdapter.notifyDataSetChanged();
        setCall(HttpRequester.requestLeaderboards(this, 1));
    }

    @Override
    public void loadMore() {
        // leaderboards is null until the first page arrives, so binding the last row before then
        // sends nothing. For example, with current at 2 and last false, page 3 is requested.
        if (leaderboards != null && !leaderboards.pagination.last) {
            progressBar.setVisibility(View.VISIBLE);
            setCall(HttpRequester.requestLeaderboards(this, leaderboards.pagination.current + 1));
        }
    }

    @Override
    public void addItems(List<?> items) {
        for (Object item : items) {
            if (item instanceof UserRank) {
                UserRank userRank = (UserRank) item;
                leaderboardAdapter.addItem(userRank);
                // Only ranks added here hide the no-data text, so an empty server list leaves it
                // visible under the placeholder row.
                noDataText.setVisibility(View.GONE);
            }
        }
        // One full refresh after the loop, instead of one per added rank.
        leaderboardAdapter.notifyDataSetChanged();
    }

    // An entry with an empty name is rendered as the column header row
    private void addPlaceholderRank() {
        UserRank userRank = new UserRank();
        userRank.name = "";
        // The adapter ignores these values for an entry with an empty name.
        userRank.points = -1;
        userRank.position = -1;
        leaderboardAdapter.addItem(userRank);
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful() && response.body() instanceof Leaderboards) {
            // Replacing the page object keeps pagination.current at the latest page loaded, and
            // its ranks are appended after the earlier ones.
            leaderboards = (Leaderboards) response.body();
            addItems(leaderboards.user_ranks);
        }
        // Hidden on every response, including unsuccessful ones, which add no rows.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Only has an effect if called before onCreateView, in which case those ranks are shown
     * without a first request.
     */
    public void setLeaderboards(Leaderboards leaderboards) {
        this.leaderboards = leaderboards;
    }
}
