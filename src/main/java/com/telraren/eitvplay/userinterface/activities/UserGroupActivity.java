/*
 * Shows one user group, with its plans and channels, in a UserGroupFragment and routes what the
 * user picks there. onCreate takes instance, user and group data from the intent, or loads the
 * group by id when no group data was given. Channel and category picks show the progress bar and
 * send requests. onResponse sorts replies by body type: it plays an unrestricted live linear
 * channel at once, and opens other channels, categories and a reloaded group as screens. Chosen
 * links return result 1200 with a "url" extra and finish.
 */
package com.telraren.eitvplay.userinterface.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Category;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.UserGroup;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.base.BaseActivity;
import com.telraren.eitvplay.callbacks.MediaSelectionListener;
import com.telraren.eitvplay.categorybar.CategoryInfoListener;
import com.telraren.eitvplay.channel.ChannelListener;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.usergroup.UserGroupActionListener;
import com.telraren.eitvplay.usergroup.UserGroupFragment;
import com.telraren.eitvplay.userinterface.html.UrlListener;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

public class UserGroupActivity extends BaseActivity implements ChannelListener, UserGroupActionListener, MediaSelectionListener,
		CategoryInfoListener, UrlListener, Callback {

	private Instance instance;
	private Toolbar toolbar;
	private LinearLayout mainLayout;
	private AppCompatImageButton backButton;
	private UserGroupInfo userGroupInfo;
	private ProgressBar progressBar;
	/**
	 * Carries the showLoadingConfig flag of the last channel pick over to its reply, because the
	 * response callback does not receive it.
	 */
	private boolean liveChannel;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_group_layout);

		instance = (Instance) getIntent().getSerializableExtra("instance");
		user = (User) getIntent().getSerializableExtra("user");
		userGroupInfo = (UserGroupInfo) getIntent().getSerializableExtra("userGroupInfo");

		mainLayout = findViewById(R.id.user_group_main_layout);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();

		if(actionBar != null) {
			actionBar.setCustomView(R.layout.actionbar);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		backButton = findViewById(R.id.back_bt);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		progressBar = findViewById(R.id.user_group_progress);
		applyInstanceTheme(instance);

		// Without group data in the intent, load it by id
		if (userGroupInfo == null) {
			// The "userGroupId" extra is read only on this path; when group data is in the intent
			// it is ignored.
			HttpRequester.requestUserGroup(this, getIntent().getStringExtra(
					"userGroupId"), 1);
		} else {
			showUserGroupContent();
		}
	}

	private void showUserGroupContent() {
		showUserGroupFragment();
		setLoading(false);
	}

	private void showUserGroupFragment() {
		UserGroupFragment userGroupFragment = new UserGroupFragment();
		userGroupFragment.setUserGroupInfo(userGroupInfo);
		userGroupFragment.onInstanceUpdated(instance);
		userGroupFragment.setUser(user);
		userGroupFragment.setChannelClickListener(this);
		userGroupFragment.setActionListener(this);
		userGroupFragment.setHtmlListener(this);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Uses add rather than replace; when a group reloads, onResponse calls clearFragments
		// before this runs.
		transaction.add(R.id.user_group_main_layout, userGroupFragment);
		transaction.setPrimaryNavigationFragment(userGroupFragment);
		transaction.commitAllowingStateLoss();
	}

	public void applyInstanceTheme(Instance instance) {
		ThemeUtils.styleToolbar(toolbar, instance);
		ThemeUtils.tintHeaderIconButton(backButton, instance);
		ThemeUtils.setBodyBackground(mainLayout, instance);
		ThemeUtils.tintProgressBar(progressBar, instance);
	}

	@Override
	public void setLoading(boolean loading) {
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onChannelSelected(ChannelInfo channelInfo, boolean showLoadingConfig) {
		setLoading(true);
		liveChannel = showLoadingConfig;
		HttpRequester.requestChannel(this, channelInfo.id, 1, 1, showLoadingConfig);
	}

	@Override
	public void onCategoryInfoSelected(Category.CategoryInfo info) {
		setLoading(true);
		HttpRequester.requestCategory(this, info.id, 1);
	}

	@Override
	public void onSubChannelSelected(SubChannel channel, boolean showLoadingConfig) {
		setLoading(true);
		openSubChannel(channel, instance, user, this);
	}

	@Override
	public void onMediaSelected(SubChannel channel, GeneralMediaInfo info, boolean showLoadingConfig) {
		playSubChannel(channel, instance, user, info, showLoadingConfig);
	}

	@Override
	public void onUserGroupClick(UserGroupInfo userGroupInfo, UserGroupInfo.PlanItem planItem) {
		setLoading(true);
		openUserGroup(userGroupInfo, instance, user);
	}

	@Override
	public void onSubscribeClick(UserGroupInfo userGroupInfo, UserGroupInfo.PlanItem planItem) {
		openSubscribe(userGroupInfo, planItem, instance, user, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a child reports 1100 for request 1000, the group is fetched again and 1100 is
		// passed on to this activity's own caller. userGroupInfo must be set by then, which holds
		// once a group has been shown.
		if (requestCode == 1000 && resultCode == 1100) {
			setLoading(true);
			HttpRequester.requestUserGroup(this, userGroupInfo.id, 1);
			setResult(1100);
		}
	}

	@Override
	public void onCookiesCleanup() {
		handleUserChange(user, false, "signout");
	}

	@Override
	public void onFailure(Call call, Throwable t) {
		// Only hides the bar; no error is shown to the user.
		setLoading(false);
	}

	@Override
	public void onResponse(Call call, Response response) {
		if (response.isSuccessful()) {
			if (response.body() instanceof Channel) {
				Channel channel = (Channel) response.body();
				ChannelInfo channelInfo = channel.channelInfo;
				// Plays directly only when the channel is live linear and not restricted for this
				// user and group. Any other channel opens its page using the stored liveChannel
				// flag.
				if (channelInfo.live_linear && !CommonUtils.isRestricted(
						channel.restricted, true, channelInfo.security, user, userGroupInfo)) {
					playChannel(channel, instance, user);
				} else {
					openChannel(channel, liveChannel, instance, user, this, this, this, userGroupInfo);
				}
			}
			if (response.body() instanceof Category) {
				openCategoryMedia((Category) response.body(), instance, this, null);
			}
			if (response.body() instanceof UserGroup) {
				// A reloaded group replaces the shown one: the old fragments are cleared and a new
				// fragment is built from the fresh info.
				userGroupInfo = ((UserGroup) response.body()).userGroupInfo;
				clearFragments();
				showUserGroupContent();
			}
		}
	}

	@Override
	public void showFragment(Fragment fragment) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.user_group_main_layout, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
		backButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onMediaSelected(GeneralMediaInfo mediaInfo) {
		// security must not be null. Private media with no signed-in user leads to a login prompt
		// instead of playback.
		if (mediaInfo.security.equals("private") && user == null) {
			requireLogin(instance, getString(R.string.private_media), getString(R.string.need_login),
					null, null, null);
		} else {
			setLoading(true);
			playMediaById(mediaInfo.id, mediaInfo.collection, mediaInfo.type, instance, user);
		}
	}

	@Override
	public void onUrlSelected(String urlPath) {
		Intent intent = new Intent();
		intent.putExtra("url", urlPath);
		// Returns the chosen path to the caller under result 1200 and closes this screen.
		setResult(1200, intent);
		finish();
	}
}
