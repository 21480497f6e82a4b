/*
 * Hosts the user profile screen and the lists reached from it, all shown as fragments in one
 * container. onCreate reads the Instance from the intent, themes the bar, shows the progress bar
 * and requests the user. onResponse sorts each reply by its body type; a User reply stores the
 * configuration, applies the user's language and puts the profile menu in place. Menu clicks show
 * the progress bar and send requests whose replies open the matching list, while logout and
 * channel picks return result 4100 with a "url" extra and finish. instance and user are shared by
 * every handler and must be loaded before the menu can use them.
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
import com.telraren.eitvcloudapi.model.Achievement;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.DonationsList;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Leaderboards;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.Subscriptions;
import com.telraren.eitvcloudapi.model.TvOdInfoList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.base.BaseActivity;
import com.telraren.eitvplay.channel.ChannelListener;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.edituser.AchievementClickListener;
import com.telraren.eitvplay.edituser.DownloadListener;
import com.telraren.eitvplay.edituser.PlanActionListener;
import com.telraren.eitvplay.edituser.SocialLoginListener;
import com.telraren.eitvplay.edituser.TvodActionListener;
import com.telraren.eitvplay.edituser.UserMenuFragment;
import com.telraren.eitvplay.fragments.BaseMediaFragment;
import com.telraren.eitvplay.offline.ConfigStore;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

import java.util.LinkedList;
import java.util.List;

public class UserConfigActivity extends BaseActivity implements Callback,
	ChannelListener, UserMenuFragment.MenuListener, PlanActionListener, TvodActionListener, AchievementClickListener, DownloadListener, SocialLoginListener {

	private Toolbar toolbar;
	private AppCompatImageButton backButton;
	private Instance instance;
	private User user;
	private LinearLayout mainLayout;
	private ProgressBar progressBar;

	/**
	 * Replaces the container without a back-stack entry, so the profile menu is the root.
	 * commitAllowingStateLoss lets this run from a network reply that may arrive after state was
	 * saved.
	 */
	private void showProfileFragment() {
		UserMenuFragment mainFragment = new UserMenuFragment();
		mainFragment.onInstanceUpdated(instance);
		mainFragment.setUser(user);
		mainFragment.setListener(this);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.profile_fragments_layout, mainFragment);
		transaction.setPrimaryNavigationFragment(mainFragment);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onChannelsClick() {
		// Passes a new list built from the ids rather than the user's own list.
		openChannelIdList(new LinkedList<>(user.channelsIds), instance, user, this, true);
	}

	@Override
	public void onTvodInfo(String entityId) {
		progressBar.setVisibility(View.VISIBLE);
		openTvodSubscribe(entityId, instance, user);
	}

	@Override
	public void onAchievementsClick() {
		// Unlocked achievements first, followed by the blocked ones flagged as such
		LinkedList<Achievement> achievements = new LinkedList<>(user.achievements);
		// The flag is set on the objects the user holds, so they stay marked after this call.
		for (Achievement a: user.achievements_blocked) {
			a.blocked = true;
			achievements.add(a);
		}
		openAchievementsList(achievements, this, instance, user);
	}

	@Override
	public void onTvodsClick() {
		progressBar.setVisibility(View.VISIBLE);
		HttpRequester.requestTvOdsUser(this, user.userInfo.id, 1, false);
	}

	@Override
	public void onLeaderboardsClick() {
		progressBar.setVisibility(View.VISIBLE);
		HttpRequester.requestLeaderboards(this, 1);
	}

	@Override
	public void onPlanInfo(String instanceId) {
		openChangeCard(instanceId, instance, user);
	}

	@Override
	public void onDonationsClick() {
		progressBar.setVisibility(View.VISIBLE);
		HttpRequester.requestUserDonations(this, user.userInfo.id, 1);
	}

	@Override
	public void onAchievementClick(Achievement achievement) {
		openAchievement(achievement, null, this, instance, user);
	}

	@Override
	public void startDownload(String mediaURL, String mediaId, String mediaCollection, String mediaResolution) {
		// downloading is the inherited busy flag; a request that arrives while a download runs is
		// dropped, not queued.
		if (downloading) {
			return;
		}
		downloadPdf(mediaURL, mediaId, mediaCollection, mediaResolution);
	}

	@Override
	public void onPlanView(String ugId) {
		openUserGroupById(ugId, instance, user);
	}

	@Override
	public void onPlansClick() {
		progressBar.setVisibility(View.VISIBLE);
		HttpRequester.requestUserSubscriptions(this, user.userInfo.id, 1, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the pair 1000/1100 triggers this. Every attached BaseMediaFragment then reloads,
		// not only the one that started the child screen.
		if (requestCode == 1000 && resultCode == 1100) {
			List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
			if (fragmentList != null) {
				for (Fragment frag: fragmentList) {
					if (frag instanceof BaseMediaFragment) {
						((BaseMediaFragment) frag).reload();
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// With no back-stack entry the profile root is showing, so the activity finishes.
		if (fm.getBackStackEntryCount() == 0) {
			finish();
		}
		fm.popBackStack();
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
	public void showFragment(Fragment fragment) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.profile_fragments_layout, fragment);
		// Each pushed screen goes on the back stack, so back returns to the previous list and
		// finally to the profile root.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onCancel() {
		// After confirming, go back and reload the instance data
		Runnable okCallback = new Runnable() {
			@Override
			public void run() {
				// Order matters: leave the current screen (the pop runs at once, so the profile
				// fragment it restores is dropped too), drop every fragment, then reload the
				// instance, whose response re-requests the user and adds a fresh profile fragment.
				onBackPressed();
				getSupportFragmentManager().executePendingTransactions();
				clearFragments();
				progressBar.setVisibility(View.VISIBLE);
				HttpRequester.requestInstanceInfo(UserConfigActivity.this);
			}
		};
		// The result is set before the dialog appears, so the caller gets 4200 whether or not the
		// user confirms.
		setResult(4200);
		DialogHelper.showOkCancelDialog(this, instance, "", getString(R.string.edit_success), okCallback,
				null, false, false);
	}

	@Override
	public void onCookiesCleanup() {
		handleUserChange(user, false, "signout");
	}

	@Override
	public void onTvodView(String urlPath, String pageTitle, String render) {
		playMediaById(urlPath, pageTitle, render, instance, user);
	}

	@Override
	public void onLoginStarted() {

	}

	@Override
	public void onLoginSuccess(SocialUserData data) {

	}

	@Override
	public void onLoginError(String data) {

	}

	@Override
	public void onTermsClick() {
		DialogHelper.showTermsOfServiceInfo(this, instance);
	}

	@Override
	public void onEditClick() {
		openSocialLogin(null, this, instance, user);
	}

	@Override
	public void onLogoutClick() {
		Intent intent = new Intent();
		// Sends "signout" under result 4100, the same code a channel pick uses with its path, so
		// the caller can tell them apart only by the url value.
		intent.putExtra("url", "signout");
		setResult(4100, intent);
		finish();
	}

	@Override
	public void onChannelSelected(ChannelInfo channelInfo, boolean showLoadingConfig) {
		// Hand the channel path back to the caller to open it
		String url = "channels/" + channelInfo.id;
		Intent intent = new Intent();
		intent.putExtra("url", url);
		setResult(4100, intent);
		finish();
	}

	@Override
	public void onSubChannelSelected(SubChannel subChannel, boolean showLoadingConfig) {

	}

	@Override
	public void onMediaSelected(SubChannel subChannel, GeneralMediaInfo selectedMedia, boolean showedLoadingConfig) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_configs_layout);
		// The instance comes from the intent at first; an Instance reply to requestInstanceInfo
		// replaces it later.
		instance = (Instance) getIntent().getSerializableExtra("instance");
		mainLayout = findViewById(R.id.profile_main_layout);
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
		progressBar = findViewById(R.id.profile_progressbar);
		progressBar.setVisibility(View.VISIBLE);
		applyInstanceTheme(instance);
		// Everything else waits on this reply: the profile menu appears only when the User body
		// arrives in onResponse.
		HttpRequester.requestUser(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		user = null;
		// onResponse and onFailure test progressBar for null, so replies that arrive after
		// destruction do nothing.
		progressBar = null;
	}

	@Override
	public void onFailure(Call call, Throwable t) {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			// A cancelled call is no failure to report.
			if (!call.isCanceled()) {
				DialogHelper.showError(this, instance, getString(R.string.error_try_again_later));
			}
		}
	}

	@Override
	public void onResponse(Call call, Response response) {
		// A null progressBar means the activity was destroyed, so the reply is ignored.
		if (progressBar == null) {
			return;
		}
		if (response.isSuccessful()) {
			// Each body type is checked in its own if with no return, so a reply runs only the
			// branch that matches its class.
			if (response.body() instanceof Instance) {
				instance = (Instance) response.body();
				EitvApplication.getInstance().setCurrentInstance(instance);
				setLanguage(instance.instanceInfo.language);
				// An Instance reply chains into a user request. The reload started from onCancel
				// ends this way, with a fresh profile built from the User reply.
				HttpRequester.requestUser(this);
			}
			if (response.body() instanceof User) {
				user = (User) response.body();
				// Saves with the current instance field; the chain above makes an Instance reply
				// update that field before the matching User reply is requested.
				ConfigStore.saveConfiguration(instance, user);
				setLanguage(user.userInfo.language);
				showProfileFragment();
			}
			if (response.body() instanceof Leaderboards) {
				openLeaderboards((Leaderboards) response.body(), instance);
			}
			if (response.body() instanceof Subscriptions) {
				openSubscriptions((Subscriptions) response.body(), this, instance, user);
			}
			if (response.body() instanceof TvOdInfoList) {
				openTvOdList((TvOdInfoList) response.body(), this, instance, user);
			}
			if (response.body() instanceof DonationsList) {
				openDonations((DonationsList) response.body(), instance, user);
			}
		}
		// Reached for unsuccessful HTTP statuses too, which hide the bar without an error dialog;
		// only onFailure shows one.
		progressBar.setVisibility(View.GONE);
	}
}
