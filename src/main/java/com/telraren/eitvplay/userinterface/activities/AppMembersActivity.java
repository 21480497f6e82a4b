/*
 * Screen that fetches the portals sharing the app and shows them in a filterable grid. The reply
 * to requestAppMembers reaches onResponse, which turns each member into an ItemData whose id is
 * its domain and builds the adapter; until then adapter is null. Tapping an item stores that
 * domain, sets it on HttpRequester and opens the login screen with this intent's extras.
 */
package com.telraren.eitvplay.userinterface.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.AccessCode;
import com.telraren.eitvcloudapi.model.AppMembers;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.base.BaseActivity;
import com.telraren.eitvplay.model.ItemData;

import java.util.LinkedList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Grid of the portals that share this app. The chosen portal's domain is saved, and the login
 * screen follows with the extras this screen was opened with.
 */
public class AppMembersActivity extends BaseActivity implements Callback {

    // The app's id on the main host's directory of portals.
    private static final int PORTAL_APP_ID = 1;
    /**
     * Read from the intent in onCreate; handed to the adapter and the error dialog.
     */
    private Instance instance;
    private GridView gridView;
    private ProgressBar progressBar;
    /**
     * Null until the member list arrives; the search box and grid clicks both go through it.
     */
    private GridItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_members);
        instance = (Instance) getIntent().getSerializableExtra("instance");
        gridView = findViewById(R.id.app_members_grid);
        progressBar = findViewById(R.id.app_members_progress);
        EditText search = findViewById(R.id.app_members_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing before the list arrives is ignored, since there is no adapter to filter
                // yet.
                if (adapter != null) adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid has items only once an adapter is set, so adapter is non-null here.
                onMemberSelected(adapter.getItem(position));
            }
        });
        // The reply comes back to this activity through onResponse or onFailure.
        HttpRequester.requestAppMembers(this, PORTAL_APP_ID, 1);
    }

    private void onMemberSelected(ItemData item) {
        // The saved domain and HttpRequester's server name are both set before the login screen
        // opens.
        saveDomain(item.getId());
        HttpRequester.setServerName(item.getId());
        Intent intent = getIntent();
        // Extras missing from the intent arrive as false or null.
        openLoginScreen(intent.getBooleanExtra("create_account", false),
                (AccessCode) intent.getSerializableExtra("accessCode"),
                (UserGroupInfo) intent.getSerializableExtra("userGroupInfo"),
                (UserGroupInfo.PlanItem) intent.getSerializableExtra("selectedPlan"));
    }

    @Override
    public void onResponse(Call call, Response response) {
        setLoading(false);
        // A failed status or a body of another type leaves the grid empty, with no error shown.
        if (response.isSuccessful() && response.body() instanceof AppMembers) {
            LinkedList<ItemData> items = new LinkedList<>();
            for (AppMembers.Member member : ((AppMembers) response.body()).instances) {
                ItemData item = new ItemData();
                item.setId(member.domain);
                item.setTitle(member.thumb_url);
                item.setImage(member.thumb_url);
                items.add(item);
            }
            adapter = new GridItemAdapter(this, instance, items);
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        setLoading(false);
        showErrorDialog(instance, getString(R.string.error_try_again_later));
    }

    @Override
    public void showFragment(Fragment f) {
        // Each fragment replaces the main layout and goes on the back stack, so Back returns to
        // the grid.
        getSupportFragmentManager().beginTransaction().replace(R.id.app_members_main_layout, f).addToBackStack(null).commit();
    }

    @Override
    public void setLoading(boolean loading) {
        // GONE rather than INVISIBLE, so the hidden bar takes no space.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCookiesCleanup() {
        // No session while choosing a portal.
    }
}
