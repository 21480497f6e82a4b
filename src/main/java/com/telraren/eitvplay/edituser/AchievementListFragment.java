/*
 * Lists the achievements handed in through setAchievements, using an AchievementAdapter inside the
 * RecyclerView that MediaListFragment sets up. onCreateView builds the adapter with the instance's
 * achievement title as header, passes on the click listener, and adds the stored list in one pass.
 * Pagination is then set as page 1 with last true.
 */
package com.telraren.eitvplay.edituser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.eitvcloudapi.model.Achievement;
import com.telraren.eitvcloudapi.model.Pagination;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvplay.fragments.MediaListFragment;

import java.util.List;

public class AchievementListFragment extends MediaListFragment {

    private AchievementClickListener listener;

    /**
     * Must be set before onCreateView; a null list makes the loop in addItems throw.
     */
    private List<Achievement> achievements;
    private AchievementAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        TypeInfo achievementInfo = getInstance().instanceInfo.achievementInfo;
        // The header text is null when the instance has no achievement type info.
        String title = achievementInfo != null ? achievementInfo.title : null;

        adapter = new AchievementAdapter(getInstance(), getUser());
        adapter.setHeaderText(title);
        adapter.addHeaderSlot();

        // The no-data text starts visible, and addItems hides it once any Achievement is added, so
        // an empty list leaves it shown.
        noDataText.setVisibility(View.VISIBLE);

        // The adapter gets the listener only here, so setListener must come before onCreateView.
        adapter.setClickListener(listener);

        recyclerView.setAdapter(adapter);

        addItems(achievements);

        pagination = new Pagination();
        pagination.last = true;
        pagination.current = 1;

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This is the same list object passed to setAchievements, so clearing it also empties it
        // for any other holder of that reference.
        if (achievements != null) achievements.clear();
        achievements = null;
        adapter = null;
        listener = null;
    }

    @Override
    public void addItems(List<?> items) {
        for (Object item : items)
            if (item instanceof Achievement) {
                adapter.addItem(item);
                noDataText.setVisibility(View.GONE);
            }

        adapter.notifyDataSetChanged();
    }

    public void setAchievements(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public void setListener(AchievementClickListener listener) {
        this.listener = listener;
    }
}
