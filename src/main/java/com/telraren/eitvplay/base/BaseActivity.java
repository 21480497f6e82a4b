/*
 * Routes navigation for the app's screens. Each open method builds a fragment, sets its instance,
 * user and listeners, passes it to the subclass's showFragment and then calls setLoading(false).
 * The play, subscribe, quiz and user-group methods start other activities with extras and a
 * request code instead. Sign-out and login flows log out through HttpRequester, clear cookies and
 * start the next activity once the instance info request returns, whatever its result.
 * Notifications, the stored domain and other values share one private SharedPreferences file, and
 * landscape orientation hides the system bars and the toolbar.
 */
package com.telraren.eitvplay.base;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.AccessCode;
import com.telraren.eitvcloudapi.model.Achievement;
import com.telraren.eitvcloudapi.model.Category;
import com.telraren.eitvcloudapi.model.CategoryInfoList;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.ChannelInfoList;
import com.telraren.eitvcloudapi.model.CommunityInfoList;
import com.telraren.eitvcloudapi.model.DefaultMediaList;
import com.telraren.eitvcloudapi.model.DonationsList;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Home;
import com.telraren.eitvcloudapi.model.Leaderboards;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.model.Search;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.Subscriptions;
import com.telraren.eitvcloudapi.model.TvOdInfoList;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.UserGroupInfoList;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvcloudapi.network.utils.CookiesCleanupListener;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.download.DownloadActionListener;
import com.telraren.eitvplay.download.DownloadManager2;
import com.telraren.eitvplay.download.DownloadsFragment;
import com.telraren.eitvplay.image.CacheClearTask;
import com.telraren.eitvplay.notification.firebase.AchievementNotificationMessage;
import com.telraren.eitvplay.notification.firebase.ChannelUpdateMessage;
import com.telraren.eitvplay.notification.firebase.CustomNotificationMessage;
import com.telraren.eitvplay.notification.firebase.NotificationMessage;
import com.telraren.eitvplay.offline.OfflineFragment;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.player.SubChannelPlayerActivity;
import com.telraren.eitvplay.qrcode.QrCodeActivity;
import com.telraren.eitvplay.accesscode.AccessCodeFragment;
import com.telraren.eitvplay.accesscode.AccessCodeListener;
import com.telraren.eitvplay.categorybar.CategoryDetailFragment;
import com.telraren.eitvplay.categorybar.CategoryInfoListener;
import com.telraren.eitvplay.categorybar.CategoryListFragment;
import com.telraren.eitvplay.screens.category.CategoryMediaActionListener;
import com.telraren.eitvplay.channel.ChannelDetailFragment;
import com.telraren.eitvplay.channel.ChannelListFragment;
import com.telraren.eitvplay.channel.ChannelListener;
import com.telraren.eitvplay.channel.SubChannelFragment2;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.callbacks.InstanceListener;
import com.telraren.eitvplay.callbacks.MediaSelectionListener;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.fragments.MediaListFragment;
import com.telraren.eitvplay.community.CommunityFragment;
import com.telraren.eitvplay.community.CommunityListener;
import com.telraren.eitvplay.edituser.AchievementClickListener;
import com.telraren.eitvplay.edituser.AchievementDetailFragment;
import com.telraren.eitvplay.edituser.AchievementListFragment;
import com.telraren.eitvplay.edituser.DonationsFragment;
import com.telraren.eitvplay.edituser.DownloadListener;
import com.telraren.eitvplay.edituser.EditUserFragment;
import com.telraren.eitvplay.edituser.PlanActionListener;
import com.telraren.eitvplay.edituser.SocialLoginListener;
import com.telraren.eitvplay.edituser.SubscriptionsFragment;
import com.telraren.eitvplay.edituser.TvOdFragment;
import com.telraren.eitvplay.edituser.TvodActionListener;
import com.telraren.eitvplay.leaderboard.LeaderboardFragment;
import com.telraren.eitvplay.inbox.NotificationListener;
import com.telraren.eitvplay.inbox.NotificationFragment;
import com.telraren.eitvplay.search.SearchQuery;
import com.telraren.eitvplay.search.SearchResultsFragment;
import com.telraren.eitvplay.usergroup.UserGroupActionListener;
import com.telraren.eitvplay.usergroup.UserGroupListFragment;
import com.telraren.eitvplay.userinterface.activities.AppMembersActivity;
import com.telraren.eitvplay.userinterface.activities.LoginActivity;
import com.telraren.eitvplay.userinterface.activities.QuizActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.eitvplay.userinterface.activities.SubscribeActivity;
import com.telraren.eitvplay.userinterface.activities.UserConfigActivity;
import com.telraren.eitvplay.userinterface.activities.UserGroupActivity;
import com.telraren.eitvplay.userinterface.home.HomeFragment;
import com.telraren.eitvplay.userinterface.html.UrlListener;
import com.telraren.eitvplay.userinterface.html.HtmlWebViewFragment;
import com.telraren.eitvplay.userinterface.html.WebViewActivity;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ProgressHelper;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subclasses supply showFragment, which places every fragment built here, and setLoading, which
 * most open and play methods call with false once they have handed off the work. As
 * CookiesCleanupListener it registers itself with HttpRequester on each resume.
 */
public abstract class BaseActivity extends AppCompatActivity implements CookiesCleanupListener, InstanceListener {

  /**
   * Static, so the chosen language outlives this activity: onCreate of any later BaseActivity
   * applies it again through setLanguage when it is non-null and non-empty.
   */
  private static String language;
  /**
   * Only read in this class: onDestroy cancels it when it is non-null.
   */
  protected Call currentCall;
  /**
   * Set to true by handleUserChange when a sign-out or member switch begins.
   */
  public boolean signingOut = false;
  /**
   * True from the moment downloadPdf enqueues a file until the completion broadcast for that same
   * download id arrives.
   */
  protected boolean downloading;
  protected ProgressHelper sessionCleaner;
  /**
   * Captured in onCreate. updateSystemUi sets system UI flags on it, so no configuration change
   * may reach updateSystemUi before onCreate has run.
   */
  private View decorView;
  /**
   * Last orientation reported to onConfigurationChanged. It starts at 0, which matches neither
   * landscape nor portrait until the first change arrives.
   */
  private int orientation;
  /**
   * Captured by the setSupportActionBar override so updateSystemUi can hide or show it. It stays
   * null if the subclass never sets an action bar.
   */
  private Toolbar toolbar;

  /**
   * Landscape goes fullscreen. The layout flags keep content laid out as if the bars were absent,
   * and the hide flags remove the status and navigation bars. On KitKat and newer, immersive
   * sticky lets the bars reappear briefly after a swipe and hide again. Any other orientation only
   * changes the toolbar and leaves the decor view's flags as they were.
   */
  private void updateSystemUi() {
    if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        uiOptions = uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      }
      this.decorView.setSystemUiVisibility(uiOptions);
      if (this.toolbar != null) {
        this.toolbar.setVisibility(View.GONE);
      }
    } else {
      if (this.toolbar != null) {
        this.toolbar.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Shared by storeNotification and removeNotification. The notification id is the preference key,
   * so storing a message whose id is already present overwrites the old entry. The value is the
   * Gson JSON of the message, which loadNotifications later parses by its type field.
   */
  private void updateNotificationStore(NotificationMessage message, boolean remove) {
    final SharedPreferences preferences = getSharedPreferences("ebdemfoco_shared_prefs", Context.MODE_PRIVATE);

    final SharedPreferences.Editor editor = preferences.edit();
    final String key = message.getNotificationId();
    if (remove) {
      editor.remove(key);
    } else {
      final Gson gson = new Gson();
      editor.putString(key, gson.toJson(message));
    }
    // apply updates the in-memory preferences at once and writes to disk in the background, so a
    // loadNotifications call right after this already sees the change.
    editor.apply();
  }

  /**
   * Returns false at the first permission that is not granted. A null context, a null array or an
   * empty array all give true, because the loop never runs. Example: with two permissions where
   * only the second is denied, the first check passes and the second returns false.
   */
  public static boolean hasPermissions(Context context, String... permissions) {
    if (context != null && permissions != null) {
      for (String permission : permissions) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Uses the decor view's window token, so it closes the soft keyboard for whichever view in this
   * window has focus. It does nothing if the input method service is unavailable.
   */
  public void hideKeyboard() {
    final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputManager != null)
      inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
  }

  /**
   * Opens the URL in a separate WebViewActivity with request code 6000. openHtmlFragment, by
   * contrast, keeps the page inside this activity.
   */
  public void openWebView(String url, Instance instance) {
    final Intent intent = new Intent(this, WebViewActivity.class);
    intent.putExtra("instance", instance);
    intent.putExtra("url", url);
    startActivityForResult(intent, 6000);
  }

  /**
   * FLAG_NOT_TOUCHABLE makes the window ignore all touches until this is called again with false.
   * handleUserChange calls it with true while the session is torn down.
   */
  public void setTouchBlocked(boolean block) {
    if (block) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
  }

  /**
   * The instance is pushed first through onInstanceUpdated, then the URL, listener and the
   * caller's refresh layout, before showFragment.
   */
  public void openHtmlFragment(String url, Instance instance, UrlListener listener, SwipeRefreshLayout swipeRefreshLayout) {
    HtmlWebViewFragment f = new HtmlWebViewFragment();
    f.onInstanceUpdated(instance);
    f.setUrl(url);
    f.setListener(listener);
    f.setRefreshLayout(swipeRefreshLayout);
    showFragment(f);
    setLoading(false);
  }

  /**
   * Tears down the session in a fixed order: block touches, set signingOut, show loading,
   * unregister the device, remove all fragments, clear the image cache and the crash reporter user
   * id, then call revokeParentalControlPermission. With a null user the id stays empty, so
   * unregisterDevice only leaves the topic. The reason then picks what follows. "signout" opens
   * account creation, or logs out and resets the session. "app_members" opens the members screen.
   * Any other reason stops after the teardown.
   */
  public void handleUserChange(User user, boolean create_account, String reason) {
    setTouchBlocked(true);
    signingOut = true;
    setLoading(true);
    String id = "";
    if (user != null) {
      id = user.userInfo.id;
    }
    unregisterDevice(id);
    clearFragments();
    CacheClearTask.clearCache();
    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId("");
    HttpRequester.revokeParentalControlPermission(null);
    if (reason.equals("signout")) {
      if (create_account) {
        openLoginScreen(create_account, null, null, null);
      } else {
        // Both callbacks call resetSession, so a failed logout request still clears cookies and
        // reloads the instance.
        HttpRequester.logout(new Callback() {
          @Override
          public void onFailure(Call call, Throwable t) {
            resetSession();
          }

          @Override
          public void onResponse(Call call, Response response) {
            resetSession();
          }
        });
      }
    }
    if (reason.equals("app_members")) {
      openAppMembers(create_account, null, null, null);
    }

  }

  /**
   * Clears cookies and reloads the instance through a ProgressHelper. The field holds it, so a
   * later reset replaces the reference to the earlier one.
   */
  public void resetSession() {
    HttpRequester.cleanCookies();
    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId("");
    sessionCleaner = new ProgressHelper(this);
    sessionCleaner.loadInstance(true);
  }

  /**
   * The "all" topic is left on every call, even with no id. The server-side unregistration runs
   * only for a non-empty id, after setKeepRunningCalls(true), and its null callback means the
   * result is not observed here.
   */
  public void unregisterDevice(String id) {
    FirebaseMessaging.getInstance().unsubscribeFromTopic("all");
    if (id == null || id.isEmpty()) {
      return;
    }
    HttpRequester.setKeepRunningCalls(true);
    HttpRequester.unregisterUserDevice(null, id);
  }

  /**
   * Moves the push subscription from the "all" topic to the app's own topic first. Then, only for
   * a non-empty id, it registers the device with the server in the same way unregisterDevice
   * removes it.
   */
  public void registerDevice(String id) {
    FirebaseMessaging.getInstance().unsubscribeFromTopic("all");
    FirebaseMessaging.getInstance().subscribeToTopic("ebdemfoco");
    if (id == null || id.isEmpty()) {
      return;
    }
    HttpRequester.setKeepRunningCalls(true);
    HttpRequester.registerUserDevice(null, id);
  }

  public void storeNotification(NotificationMessage message) {
    updateNotificationStore(message, false);
  }

  /**
   * Removes every fragment the support fragment manager currently holds, in one transaction.
   * commit() schedules the removal rather than running it at once, and it throws if called after
   * the activity's state has been saved.
   */
  public void clearFragments() {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    final List<Fragment> fragments = fm.getFragments();
    for (Fragment f : fragments) {
      transaction.remove(f);
    }
    transaction.commit();
  }

  /**
   * If the domain key already exists, the raw string is stored. Otherwise the Gson JSON form is
   * stored, which wraps the string in quotes. Example: saving abc the first time stores "abc" with
   * its quotes, and a later save stores abc without them.
   */
  protected void saveDomain(String domain) {
    final SharedPreferences preferences = getSharedPreferences("ebdemfoco_shared_prefs", Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = preferences.edit();
    if (preferences.contains(HttpRequester.domainKey)) {
      editor.putString(HttpRequester.domainKey, domain);
      editor.apply();
    } else {
      final Gson gson = new Gson();
      final String json = gson.toJson(domain);
      editor.putString(HttpRequester.domainKey, json);
    }
    editor.apply();
  }

  /**
   * Sets the static field first, then lower-cases the language, makes it the default locale and
   * updates the base resources' configuration. "PT" and "pt" therefore give the same locale. Any
   * exception, including the one from a null language, is printed and swallowed, and by then the
   * field has already been assigned.
   */
  public void setLanguage(String language) {
    try {
      BaseActivity.language = language;
      // Change locale settings in the app.
      Resources res = getBaseContext().getResources();
      DisplayMetrics dm = res.getDisplayMetrics();
      Configuration conf = res.getConfiguration();
      final Locale locale = new Locale(language.toLowerCase());
      conf.locale = locale;
      Locale.setDefault(locale);
      res.updateConfiguration(conf, dm);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Shows an AccessCodeFragment holding the given instance, user and listener.
   */
  public void openProgramFragment(Instance instance, User user, AccessCodeListener listener) {
    AccessCodeFragment accessCodeFragment = new AccessCodeFragment();
    accessCodeFragment.setInstance(instance);
    accessCodeFragment.setUser(user);
    accessCodeFragment.setListener(listener);
    showFragment(accessCodeFragment);
    setLoading(false);
  }

  /**
   * Logs out and clears cookies first, then requests fresh instance info. If the response succeeds
   * with an Instance body, that instance becomes the application's current instance and is added
   * as the "instance" extra. The members screen starts and this activity finishes after a success,
   * an unsuccessful response or a failure alike, so a network error only costs the instance extra.
   */
  public void openAppMembers(boolean create_account, AccessCode accessCode, UserGroupInfo userGroupInfo, UserGroupInfo.PlanItem selectedPlan) {
    HttpRequester.logout(null);
    HttpRequester.cleanCookies();
    final Intent i = new Intent(this, AppMembersActivity.class);

    i.putExtra("create_account", create_account);
    i.putExtra("accessCode", accessCode);
    i.putExtra("userGroupInfo", userGroupInfo);
    i.putExtra("selectedPlan", selectedPlan);

    HttpRequester.requestInstanceInfo(new Callback() {
      @Override
      public void onFailure(Call call, Throwable t) {
        startActivity(i);
        finish();
      }

      @Override
      public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
          final Object body = response.body();
          if (body instanceof Instance) {
            final Instance instance = (Instance) body;
            EitvApplication.getInstance().setCurrentInstance(instance);
            i.putExtra("instance", instance);
          }
        }
        startActivity(i);
        finish();
      }
    });
  }

  /**
   * setLoading(false) runs right after showFragment, so the spinner hides as soon as the fragment
   * is handed over, not when it finishes loading.
   */
  public void openCategoryList(CategoryInfoList categoryInfoList, Instance instance, User user, CategoryInfoListener listener) {
    CategoryListFragment categoryListFragment = new CategoryListFragment();
    categoryListFragment.onInstanceUpdated(instance);
    categoryListFragment.setUser(user);
    categoryListFragment.setCategoryList(categoryInfoList);
    categoryListFragment.setCategoryListener(listener);
    showFragment(categoryListFragment);
    setLoading(false);
  }

  /**
   * Takes two listeners with separate setters: one for selecting a media item, one for
   * category-level actions.
   */
  public void openCategoryMedia(Category category, Instance instance, MediaSelectionListener mediaActionListener, CategoryMediaActionListener categoryMediaActionListener) {
    CategoryDetailFragment fragment = new CategoryDetailFragment();
    fragment.setCategory(category);
    fragment.onInstanceUpdated(instance);
    fragment.setSelectionListener(mediaActionListener);
    fragment.setListener(categoryMediaActionListener);
    showFragment(fragment);
    setLoading(false);
  }

  /**
   * create_account is passed unchanged to setRestricted. The user group info and both listeners
   * are set before showFragment.
   */
  public void openChannel(Channel channel, boolean create_account, Instance instance, User user, MediaSelectionListener listener, UrlListener htmlActionListener, ChannelListener channelListener, UserGroupInfo userGroupInfo) {
    ChannelDetailFragment channelDetailFragment = new ChannelDetailFragment();
    channelDetailFragment.setChannel(channel);
    channelDetailFragment.onInstanceUpdated(instance);
    channelDetailFragment.setUser(user);
    channelDetailFragment.setMediaClickListener(listener);
    channelDetailFragment.setHtmlContent(htmlActionListener);
    channelDetailFragment.setListener(channelListener);
    channelDetailFragment.setRestricted(create_account);
    channelDetailFragment.setUserGroupInfo(userGroupInfo);
    showFragment(channelDetailFragment);
    setLoading(false);
  }

  /**
   * adjustToContent is passed to setHideSubscribe, and the channel list arrives already loaded.
   */
  public void openChannelList(ChannelInfoList channelInfoList, Instance mInstance, User user, ChannelListener listener, boolean adjustToContent) {
    ChannelListFragment channelListFragment = new ChannelListFragment();
    channelListFragment.onInstanceUpdated(mInstance);
    channelListFragment.setUser(user);
    channelListFragment.setChannelListener(listener);
    channelListFragment.setChannelInfoList(channelInfoList);
    channelListFragment.setHideSubscribe(adjustToContent);
    showFragment(channelListFragment);
    setLoading(false);
  }

  /**
   * Works like openChannelList but gives the fragment only channel ids, through setChannelIds.
   */
  public void openChannelIdList(List<String> channelInfoList, Instance mInstance, User user, ChannelListener listener, boolean adjustToContent) {
    ChannelListFragment channelListFragment = new ChannelListFragment();
    channelListFragment.onInstanceUpdated(mInstance);
    channelListFragment.setUser(user);
    channelListFragment.setChannelListener(listener);
    channelListFragment.setChannelIds(channelInfoList);
    channelListFragment.setHideSubscribe(adjustToContent);
    showFragment(channelListFragment);
    setLoading(false);
  }

  /**
   * Logs a debug line, then shows the community fragment with its instance, user, listener and
   * list.
   */
  public void openCommunitiesList(CommunityInfoList communityInfoList, Instance instance, User user, CommunityListener communityListener) {
    Log.d("MAIN ACTIVITY", "showCommunitiesList: ");
    CommunityFragment communityFragment = new CommunityFragment();
    communityFragment.onInstanceUpdated(instance);
    communityFragment.setUser(user);
    communityFragment.setCommunityListener(communityListener);
    communityFragment.setCommunityList(communityInfoList);
    showFragment(communityFragment);
    setLoading(false);
  }

  /**
   * The Runnable handed to DialogHelper finishes this activity when the dialog runs it.
   */
  public void showSubscribeDialog(Instance instance, String title, String message) {
    DialogHelper.showOkCancelDialog(this, instance, title, message, new Runnable() {
      @Override
      public void run() {
        finish();
      }
    }, null, false, false);
  }

  /**
   * Reuses EditUserFragment for social sign-in, seeded with the social account data and a form
   * listener.
   */
  public void openSocialLogin(SocialUserData socialUserData, SocialLoginListener listener, Instance instance, User user) {
    EditUserFragment f = new EditUserFragment();
    f.setSocialUserData(socialUserData);
    f.setFormListener(listener);
    f.onInstanceUpdated(instance);
    f.setUser(user);
    showFragment(f);
    setLoading(false);
  }

  /**
   * Starts the player with request code 3000, the same code every player launch in this class
   * uses. channel_id is read from the program before the activity starts, so the program must be
   * non-null.
   */
  public void playProgram(ProgramInfo program, Instance instance, User user) {
    Intent intent = new Intent(this, EitvPlayerActivity.class);
    intent.putExtra("instance_info", instance);
    intent.putExtra("user_info", user);
    intent.putExtra("program_info", program);
    intent.putExtra("channel_id", program.channel_id);
    startActivityForResult(intent, 3000);
    setLoading(false);
  }

  /**
   * The dialog's callback finishes this activity, so an error shown here ends the screen once the
   * dialog runs it.
   */
  public void showErrorDialog(Instance instance, String message) {
    DialogHelper.showErrorWithCallback(this, instance, message, new Runnable() {
      @Override
      public void run() {
        finish();
      }
    });
  }

  /**
   * Shows a MediaListFragment that reports selections to the given listener.
   */
  public void openDefaultMedia(DefaultMediaList defaultMediaList, Instance instance, MediaSelectionListener listener) {
    MediaListFragment defaultMediaFragment = new MediaListFragment();
    defaultMediaFragment.setMediaList(defaultMediaList);
    defaultMediaFragment.onInstanceUpdated(instance);
    defaultMediaFragment.setSelectionListener(listener);
    showFragment(defaultMediaFragment);
    setLoading(false);
  }

  /**
   * Home receives three listeners, for media, channel and user group actions, and its data is set
   * last, just before showFragment.
   */
  public void openHome(Home home, Instance instance, User user, MediaSelectionListener mediaListener, ChannelListener channelActionListener, UserGroupActionListener userGroupActionListener) {
    HomeFragment homeFragment = new HomeFragment();
    homeFragment.onInstanceUpdated(instance);
    homeFragment.setUser(user);
    homeFragment.setMediaListener(mediaListener);
    homeFragment.setChannelListener(channelActionListener);
    homeFragment.setUserGroupListener(userGroupActionListener);
    homeFragment.setHome(home);
    showFragment(homeFragment);
    setLoading(false);
  }

  /**
   * Shows the leaderboard fragment with only the instance and the leaderboards.
   */
  public void openLeaderboards(Leaderboards leaderboards, Instance instance) {
    LeaderboardFragment leaderboardFragment = new LeaderboardFragment();
    leaderboardFragment.onInstanceUpdated(instance);
    leaderboardFragment.setLeaderboards(leaderboards);
    showFragment(leaderboardFragment);
    setLoading(false);
  }

  /**
   * When the instance listener reports empty, this opens the login screen with create_account
   * false.
   */
  @Override
  public void onEmpty() {
    openLoginScreen(false, null, null, null);
  }

  /**
   * onLoading, onLoaded, onInstanceUpdated, onReady and onRetry are empty here. Subclasses
   * override them when they need to react.
   */
  @Override
  public void onLoading() {
    // no op
  }

  /**
   * Unlike playProgram, this passes the channel's id under "channel_name", enables multi-EPG and
   * adds NEW_TASK and MULTIPLE_TASK, so the player opens in a separate task.
   */
  public void playChannel(Channel channel, Instance instance, User user) {
    Intent intent = new Intent(this, EitvPlayerActivity.class);
    intent.putExtra("instance_info", instance);
    intent.putExtra("user_info", user);
    intent.putExtra("multiEpgEnabled", true);
    intent.putExtra("component", true);
    intent.putExtra("channel_name", channel.channelInfo.id);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    startActivityForResult(intent, 3000);
    setLoading(false);
  }

  /**
   * Follows the same sequence as openAppMembers and also clears the crash reporter user id. Logout
   * without a callback and cookie cleanup run first. The login screen gets the instance extra only
   * when the instance request succeeds with an Instance body. This activity finishes whatever the
   * outcome.
   */
  public void openLoginScreen(boolean create_account, AccessCode accessCode, UserGroupInfo userGroupInfo, UserGroupInfo.PlanItem selectedPlan) {

    HttpRequester.logout(null);
    HttpRequester.cleanCookies();
    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId("");

    final Intent i = new Intent(this, LoginActivity.class);

    i.putExtra("create_account", create_account);
    i.putExtra("accessCode", accessCode);
    i.putExtra("userGroupInfo", userGroupInfo);
    i.putExtra("selectedPlan", selectedPlan);

    HttpRequester.requestInstanceInfo(new Callback() {
      @Override
      public void onFailure(Call call, Throwable t) {
        startActivity(i);
        finish();
      }

      @Override
      public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
          final Object body = response.body();
          if (body instanceof Instance) {
            final Instance instance = (Instance) body;
            EitvApplication.getInstance().setCurrentInstance(instance);
            i.putExtra("instance", instance);
          }
        }
        startActivity(i);
        finish();
      }
    });

  }

  /**
   * The achievement fragment receives both a URL listener and a download listener, besides the
   * user and instance.
   */
  public void openAchievement(Achievement achievement, UrlListener urlListener, DownloadListener downloadListener, Instance mInstance, User user) {
    AchievementDetailFragment achievementDetailFragment = new AchievementDetailFragment();
    achievementDetailFragment.onInstanceUpdated(mInstance);
    achievementDetailFragment.setUser(user);
    achievementDetailFragment.setAchievement(achievement);
    achievementDetailFragment.setHtmlConfig(urlListener);
    achievementDetailFragment.setDownloadListener(downloadListener);
    showFragment(achievementDetailFragment);
    setLoading(false);
  }

  /**
   * Launches the player with just the media info. playMediaById builds a minimal media info and
   * comes through here.
   */
  public void playMedia(GeneralMediaInfo mediaInfo, Instance instance, User user) {
    Intent intent = new Intent(this, EitvPlayerActivity.class);
    intent.putExtra("instance_info", instance);
    intent.putExtra("user_info", user);
    intent.putExtra("media_info", mediaInfo);
    startActivityForResult(intent, 3000);
    setLoading(false);
  }

  /**
   * Opens the player with offline false and multi-EPG on, passing no channel, program or media
   * extra.
   */
  public void playMultiEpg(Instance instance, User user) {
    Intent intent = new Intent(this, EitvPlayerActivity.class);
    intent.putExtra("instance_info", instance);
    intent.putExtra("user_info", user);
    intent.putExtra("offline", false);
    intent.putExtra("multiEpgEnabled", true);
    startActivityForResult(intent, 3000);
    setLoading(false);
  }

  /**
   * The dialog's Runnable opens login in sign-in mode and passes the access code, group and plan
   * through to the login intent.
   */
  public void requireLogin(Instance mInstance, String title, String message, AccessCode accessCode, UserGroupInfo userGroupInfo, UserGroupInfo.PlanItem selectedPlan) {
    DialogHelper.showOkDialog(this, mInstance, title, message, new Runnable() {
      @Override
      public void run() {
        openLoginScreen(false, accessCode, userGroupInfo, selectedPlan);
      }
    });
  }

  /**
   * Opens the login screen with create_account true and no access code, group or plan.
   */
  public void openCreateAccount() {
    openLoginScreen(true, null, null, null);
  }

  /**
   * The fragment receives a fresh list from loadNotifications, newest first, read at the moment it
   * opens.
   */
  public void openNotifications(Instance mInstance, User user, NotificationListener listener) {
    NotificationFragment notificationsFragment = new NotificationFragment();
    notificationsFragment.onInstanceUpdated(mInstance);
    notificationsFragment.setUser(user);
    notificationsFragment.setMessages(loadNotifications());
    notificationsFragment.setListener(listener);
    showFragment(notificationsFragment);
    setLoading(false);

  }

  /**
   * Media type picks one of two paths. For "archive", the file sits under the app's files
   * directory at userId/downloads/collection/mediaId/id.subtype, with both ids cut by trimAtDash,
   * and is handed to another app through FileProvider. Every other type plays in the player with
   * offline true. Example: collection docs and subtype pdf give
   * userId/downloads/docs/mediaId/id.pdf.
   */
  public void openDownload(DownloadInfo downloadInfo, Instance mInstance, User user) {

    final GeneralMediaInfo mediaInfo = downloadInfo.mediaInfo;
    final File file = DownloadManager2.getInstance().getThumbnail(downloadInfo);
    // When a local thumbnail exists, its path replaces the media info's thumb_url, and that media
    // info goes to the player.
    if (file != null) {
      mediaInfo.thumb_url = file.toString();
    }

    final String userId = CommonUtils.trimAtDash(user.userInfo.id);
    final String mediaInfoId = CommonUtils.trimAtDash(mediaInfo.id);

    if (mediaInfo.type.equals("archive")) {

      String s = String.format(Locale.getDefault(), "%s/%s/%s/%s/%s.%s", userId, "downloads", mediaInfo.collection, mediaInfoId, mediaInfo.id, mediaInfo.media_file_sub_type);
      File f = new File(getFilesDir(), s);

      // The authority is the package name plus ".provider". A FileProvider must be declared with
      // that authority, or getUriForFile throws.
      Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", f);

      final String mimeType = String.format(Locale.getDefault(), "%s/%s", mediaInfo.media_file_type, mediaInfo.media_file_sub_type);

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, mimeType);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      // On Lollipop and newer, the prefix flag extends the read grant to URIs under this one.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
      }

      final PackageManager packageManager = this.getPackageManager();
      // A separate intent with only the MIME type and no data checks whether any activity handles
      // that type by default.
      Intent testIntent = new Intent(Intent.ACTION_VIEW);
      testIntent.setType(String.format("%s/%s", mediaInfo.media_file_type, mediaInfo.media_file_sub_type));

      // With no default handler, a chooser is shown, and a failure to start becomes an error
      // dialog that finishes this activity once the dialog runs its callback. When a handler
      // exists, the activity starts directly without a catch.
      if (packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
        intent = Intent.createChooser(intent, getString(R.string.open_file));
        try {
          this.startActivity(intent);
        } catch (Exception ex) {
          showErrorDialog(mInstance, ex.getMessage());
        }
      } else {
        this.startActivity(intent);
      }
    } else {
      Intent i = new Intent(this, EitvPlayerActivity.class);
      i.putExtra("instance_info", mInstance);
      i.putExtra("user_info", user);
      i.putExtra("media_info", mediaInfo);
      i.putExtra("offline", true);
      startActivityForResult(i, 3000);
    }
    // Reached on both paths, after the viewer or player has been started.
    setLoading(false);
  }

  /**
   * The OfflineFragment is typed as BaseFragment, and only onInstanceUpdated is called on it
   * before it is shown.
   */
  public void openArchive(Instance mInstance) {
    BaseFragment downloadFragment = new OfflineFragment();
    downloadFragment.onInstanceUpdated(mInstance);
    showFragment(downloadFragment);
    setLoading(false);

  }

  /**
   * Finishes this activity after starting the QR code screen, so going back from that screen does
   * not return here.
   */
  public void openQrCode() {
    Intent i = new Intent(this, QrCodeActivity.class);
    startActivity(i);
    finish();
  }

  /**
   * The quiz media is handed over through the static QuizActivity.pendingMedia, not through the
   * intent, so it is set before startActivityForResult runs. userStats travels as "userObj" and
   * the launch uses request code 5000.
   */
  public void openQuiz(Instance instance, User user, String quizId, QuizMedia media, Serializable userStats, boolean closeAfterAnswer) {
    Intent i = new Intent(this, QuizActivity.class);
    i.putExtra("instance", instance);
    i.putExtra("user", user);
    i.putExtra("quiz_id", quizId);
    i.putExtra("userObj", userStats);
    i.putExtra("closeAfterAnswer", closeAfterAnswer);
    QuizActivity.pendingMedia = media;
    startActivityForResult(i, 5000);
    setLoading(false);
  }

  /**
   * The search fragment receives the query and its result together, plus the media selection
   * listener.
   */
  public void openSearch(Instance mInstance, SearchQuery query, Search search, MediaSelectionListener mediaListener) {
    SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
    searchResultsFragment.onInstanceUpdated(mInstance);
    searchResultsFragment.setQuery(query);
    searchResultsFragment.setSearchResult(search);
    searchResultsFragment.setSelectionListener(mediaListener);
    showFragment(searchResultsFragment);
    setLoading(false);
  }

  /**
   * Starts SubChannelPlayerActivity with request code 3000. openSubChannel calls this with a null
   * selected media.
   */
  public void playSubChannel(SubChannel subChannel, Instance mInstance, User user, GeneralMediaInfo generalMediaInfo, boolean playAll) {
    Intent intent = new Intent(this, SubChannelPlayerActivity.class);
    intent.putExtra("instance_info", mInstance);
    intent.putExtra("user_info", user);
    intent.putExtra("sub_channel", subChannel);
    intent.putExtra("selected_media", generalMediaInfo);
    startActivityForResult(intent, 3000);
    setLoading(false);
  }

  /**
   * The instance's subchannel_navigation flag picks the path. True plays the subchannel at once
   * with no selected media; false shows SubChannelFragment2 for browsing. mInstance and its
   * instanceInfo must be non-null.
   */
  public void openSubChannel(SubChannel subChannel, Instance mInstance, User user, MediaSelectionListener listener) {
    boolean playSingles = mInstance.instanceInfo.subchannel_navigation;
    if (playSingles) {
      playSubChannel(subChannel, mInstance, user, null, false);
    } else {
      SubChannelFragment2 subChannelFragment = new SubChannelFragment2();
      subChannelFragment.setSubChannel(subChannel);
      subChannelFragment.setSelectionListener(listener);
      subChannelFragment.onInstanceUpdated(mInstance);
      showFragment(subChannelFragment);
    }
    setLoading(false);
  }

  /**
   * A null user gets an OK dialog whose Runnable opens login in sign-in mode, keeping the group
   * and plan. Otherwise SubscribeActivity starts with request code 1000 and the mustReloadOnBack
   * flag.
   */
  public void openSubscribe(UserGroupInfo userGroupInfo, UserGroupInfo.PlanItem selectedPlan, Instance instance, User user, boolean mustReloadOnBack) {
    if (user == null) {
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          openLoginScreen(false, null, userGroupInfo, selectedPlan);
        }
      };
      DialogHelper.showOkDialog(this, instance, "", getString(R.string.need_login_warning), runnable);
    } else {
      Intent i = new Intent(this, SubscribeActivity.class);
      i.putExtra("instance", instance);
      i.putExtra("user", user);
      i.putExtra("userGroupInfo", userGroupInfo);
      i.putExtra("selectedPlan", selectedPlan);
      i.putExtra("mustReloadOnBack", mustReloadOnBack);
      startActivityForResult(i, 1000);
    }
  }

  @Override
  public void onLoaded() {
    //no op
  }

  /**
   * Keeps the toolbar so updateSystemUi can hide it in landscape and show it again otherwise.
   */
  @Override
  public void setSupportActionBar(Toolbar toolbar) {
    super.setSupportActionBar(toolbar);
    this.toolbar = toolbar;
  }

  /**
   * Request code 2000 is shared with openMediaSubscribe. Both start SubscribeActivity and differ
   * by the tvodId or mediaInfo extra.
   */
  public void openTvodSubscribe(String tvodId, Instance instance, User user) {
    Intent i = new Intent(this, SubscribeActivity.class);
    i.putExtra("instance", instance);
    i.putExtra("user", user);
    i.putExtra("tvodId", tvodId);
    startActivityForResult(i, 2000);
    setLoading(false);
  }

  /**
   * Without a user, asks for login through requireLogin with no access code, group or plan.
   */
  public void openMediaSubscribe(GeneralMediaInfo mediaInfo, Instance instance, User user) {
    if (user == null) {
      requireLogin(instance, "", getString(R.string.need_login), null, null, null);
    } else {
      Intent i = new Intent(this, SubscribeActivity.class);
      i.putExtra("instance", instance);
      i.putExtra("user", user);
      i.putExtra("mediaInfo", mediaInfo);
      startActivityForResult(i, 2000);
      setLoading(false);
    }
  }

  /**
   * Every fragment-opening method in this class ends here, so the subclass decides the container
   * and the back stack handling.
   */
  public abstract void showFragment(Fragment f);

  /**
   * Android calls this only when the activity is declared to handle configuration changes itself;
   * otherwise the activity is recreated. The stored orientation then drives updateSystemUi.
   */
  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    this.orientation = configuration.orientation;
    updateSystemUi();
  }

  /**
   * A non-null saved state means the activity is being recreated. In that case it starts the
   * splash screen and exits the process, so a restore goes back through the splash screen instead
   * of resuming here. Any exception from that restart is ignored. It then applies the stored
   * language again and turns on hardware acceleration unless CommonUtils reports low memory.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      try {
        startActivity(new Intent(this, SplashActivity.class));
        System.exit(0);
      } catch (Exception ignored) {
      }
    }
    if (language != null && !language.isEmpty()) {
      setLanguage(BaseActivity.language);
    }

    // decorView has to be set here, before any configuration change can reach updateSystemUi.
    this.decorView = getWindow().getDecorView();
    final int systemUiVisibility = decorView.getSystemUiVisibility();
    if (!CommonUtils.isLowMemory(this)) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
              WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }
  }

  /**
   * Clears the image cache when the activity is destroyed and cancels currentCall if one was
   * stored.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    CacheClearTask.clearCache();
    if (currentCall != null) {
      currentCall.cancel();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Registers this activity as the cookie cleanup listener on every resume, after the superclass
   * call.
   */
  @Override
  protected void onResume() {
    super.onResume();
    HttpRequester.setCookiesCleanupListener(this);
  }

  /**
   * Copies the launching intent's extras into the saved state before the superclass adds its own.
   * onCreate reacts to any non-null saved state by restarting from the splash screen.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    if (extras != null)
      outState.putAll(extras);
    super.onSaveInstanceState(outState);
  }

  /**
   * The achievement list fragment receives the list and a click listener, besides the instance and
   * user.
   */
  public void openAchievementsList(List<Achievement> achievements, AchievementClickListener listener, Instance mInstance, User user) {
    AchievementListFragment achievementListFragment = new AchievementListFragment();
    achievementListFragment.onInstanceUpdated(mInstance);
    achievementListFragment.setUser(user);
    achievementListFragment.setAchievements(achievements);
    achievementListFragment.setListener(listener);
    showFragment(achievementListFragment);
    setLoading(false);
  }

  /**
   * Builds a GeneralMediaInfo with only id, collection and type set, leaving every other field at
   * its default, then plays it through playMedia.
   */
  public void playMediaById(String mediaId, String mediaCollection, String mediaType, Instance mInstance, User user) {
    final GeneralMediaInfo generalMediaInfo = new GeneralMediaInfo();
    generalMediaInfo.id = mediaId;
    generalMediaInfo.collection = mediaCollection;
    generalMediaInfo.type = mediaType;
    playMedia(generalMediaInfo, mInstance, user);
  }

  /**
   * Starts UserConfigActivity with request code 4000, passing only the instance.
   */
  public void openUserConfig(Instance mInstance) {
    Intent i = new Intent(this, UserConfigActivity.class);
    i.putExtra("instance", mInstance);
    startActivityForResult(i, 4000);
    setLoading(false);
  }

  /**
   * Shows the donations fragment with the instance, user and donation list.
   */
  public void openDonations(DonationsList donationsList, Instance mInstance, User user) {
    DonationsFragment donationsFragment = new DonationsFragment();
    donationsFragment.onInstanceUpdated(mInstance);
    donationsFragment.setUser(user);
    donationsFragment.setDonations(donationsList);
    showFragment(donationsFragment);
    setLoading(false);
  }

  /**
   * Removes only the domain key, leaving stored notifications and other values in the same file.
   */
  protected void clearDomain() {
    final SharedPreferences preferences = getSharedPreferences("ebdemfoco_shared_prefs", Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = preferences.edit();
    editor.remove(HttpRequester.domainKey);
    editor.apply();
  }

  /**
   * DownloadManager2 is initialised with the instance and user before the fragment is built, so
   * the download manager already belongs to this user when the fragment appears.
   */
  public void openDownloadsList(Instance mInstance, User user, DownloadActionListener listener) {

    DownloadManager2.getInstance().init(mInstance, user);

    DownloadsFragment fragment = new DownloadsFragment();
    fragment.onInstanceUpdated(mInstance);
    fragment.setUser(user);
    fragment.setActionListener(listener);
    showFragment(fragment);
    setLoading(false);
  }

  /**
   * Wipes the whole preferences file, including stored notifications and the domain key.
   */
  public void clearPreferences() {
    final SharedPreferences preferences = getSharedPreferences("ebdemfoco_shared_prefs", Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = preferences.edit();
    editor.clear().apply();
  }

  /**
   * Request code 1000 is shared with openSubscribe, openUserGroupById and openChangeCard.
   */
  public void openUserGroup(UserGroupInfo userGroupInfo, Instance instance, User user) {
    Intent i = new Intent(this, UserGroupActivity.class);
    i.putExtra("userGroupInfo", userGroupInfo);
    i.putExtra("instance", instance);
    i.putExtra("user", user);
    startActivityForResult(i, 1000);
    setLoading(false);
  }

  /**
   * Walks the view tree depth-first. Image views are cleared through CacheClearTask, and each
   * group's children are visited before the group removes them, because removing them first would
   * make getChildCount return zero. Any exception from removeAllViews is ignored.
   */
  public void unbindDrawables(View view) {
    if (view == null) {
      return;
    }
    if (view instanceof ImageView) {
      CacheClearTask.clear((ImageView) view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        unbindDrawables(((ViewGroup) view).getChildAt(i));
      }
      try {
        ((ViewGroup) view).removeAllViews();
      } catch (Exception ignored) {
      }
      // Groups also lose a resource background. The setBackground(null) that follows applies to
      // every view, not only to groups.
      view.setBackgroundResource(0);
    }
    view.setBackground(null);
  }

  /**
   * Deletes the stored entry whose key is this message's notification id.
   */
  public void removeNotification(NotificationMessage message) {
    updateNotificationStore(message, true);
  }

  /**
   * Works like openUserGroup but passes only the id, so UserGroupActivity gets no UserGroupInfo
   * extra.
   */
  public void openUserGroupById(String userGroupId, Instance instance, User user) {
    Intent i = new Intent(this, UserGroupActivity.class);
    i.putExtra("userGroupId", userGroupId);
    i.putExtra("instance", instance);
    i.putExtra("user", user);
    startActivityForResult(i, 1000);
    setLoading(false);
  }

  /**
   * Called with false by most open and play methods once their work has been handed off, and with
   * true by handleUserChange.
   */
  public abstract void setLoading(boolean progress);

  /**
   * Does nothing for a null URL. On Android 6 and newer, if write permission for external storage
   * is missing, it requests it with code 1 and returns without downloading. The request carries
   * the current session cookies, allows Wi-Fi and mobile networks but not roaming, saves to the
   * public Downloads folder and shows a notification when the download completes.
   */
  public void downloadPdf(String description, String title, String date, String url) {
    if (url == null) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
        Log.d("Permission error", "You have asked for permission");
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        // The result arrives in onRequestPermissionsResult
        return;
      }
    } else {
      Log.e("Permission ok", "You already have the permission");
    }

    Uri uri = Uri.parse(url);
    DownloadManager.Request request = new DownloadManager.Request(uri);

    String cookie = HttpRequester.getCookies();

    request.addRequestHeader("Cookie", cookie);
    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
        | DownloadManager.Request.NETWORK_MOBILE);
    request.setAllowedOverRoaming(false);
    // Plain string concatenation builds the file name, so a null title or date becomes the text
    // null. Example: title Report and date 01 give Report01.pdf.
    request.setTitle("" + title + date + ".pdf");
    request.setDescription(description);
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "" + title + date + ".pdf");
    request.allowScanningByMediaScanner();
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    if (downloadManager != null) {
      final long downloadId = downloadManager.enqueue(request);
      downloading = true;
      // A new receiver is registered for each enqueued file. It clears downloading only when the
      // completed id equals this download's id, so completions of other downloads leave the flag
      // unchanged.
      registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
          if (downloadId == id) {
            downloading = false;
          }
        }
      }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
  }

  /**
   * Opens SubscribeActivity with the change-card and user-config flags set, with request code
   * 1000.
   */
  public void openChangeCard(String userGroupId, Instance instance, User user) {
    Intent i = new Intent(this, SubscribeActivity.class);
    i.putExtra("instance", instance);
    i.putExtra("user", user);
    i.putExtra("userGroupId", userGroupId);
    i.putExtra("showChangeCardButton", true);
    i.putExtra("isUserConfig", true);
    startActivityForResult(i, 1000);
  }

  /**
   * Treats every preferences entry as a JSON notification, so every value in the file must be a
   * string, as the cast outside the try requires. The type field picks the class by substring,
   * tested in order, so a type containing both "channel" and "notification" is read as a channel
   * update. Entries that fail to parse, lack a type or match none of the three are skipped; a
   * Gson-stored domain string is not a JSON object and lands in the catch.
   */
  public List<NotificationMessage> loadNotifications() {
    final List<NotificationMessage> messages = new LinkedList<>();
    final SharedPreferences preferences = getSharedPreferences("ebdemfoco_shared_prefs", Context.MODE_PRIVATE);

    final Map<String, ?> stringMap = preferences.getAll();

    for (String key : stringMap.keySet()) {
      final String message = (String) stringMap.get(key);
      NotificationMessage notificationMessage = null;

      try {
        final JSONObject jsonObject = new JSONObject(message);
        final Gson gson = new Gson();
        final String type = jsonObject.getString("type");
        if (type.contains("channel")) {
          notificationMessage = gson.fromJson(jsonObject.toString(), ChannelUpdateMessage.class);
          messages.add((ChannelUpdateMessage) notificationMessage);
        } else if (type.contains("notification")) {
          notificationMessage = gson.fromJson(jsonObject.toString(), CustomNotificationMessage.class);
          messages.add((CustomNotificationMessage) notificationMessage);
        } else if (type.contains("achievement")) {
          notificationMessage = gson.fromJson(jsonObject.toString(), AchievementNotificationMessage.class);
          messages.add((AchievementNotificationMessage) notificationMessage);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (!messages.isEmpty()) {
        // Newest first
        Collections.sort(messages, new Comparator<NotificationMessage>() {
          @Override
          public int compare(NotificationMessage o1, NotificationMessage o2) {
            final long sentTime = o1.getSentTime();
            final long otherSentTime = o2.getSentTime();
            // Sorts descending by sent time. When o1 was sent later than o2 the result is -1, so
            // o1 comes first; equal times give 0 and earlier times give 1. Example: sent times 5
            // and 9 compare as 1, which places 9 before 5.
            return otherSentTime <= sentTime ? otherSentTime < sentTime ? -1 : 0 : 1;
          }
        });
      }
    }

    // The list is sorted again after each key is handled, so the returned order is newest first.
    return messages;
  }

  /**
   * The group list is set before the instance here, unlike most openers. The user and listener
   * follow before showFragment.
   */
  public void openUserGroupList(UserGroupInfoList userGroupInfoList, Instance mInstance, User user, UserGroupActionListener listener) {
    UserGroupListFragment userGroupListFragment = new UserGroupListFragment();
    userGroupListFragment.setUserGroupInfoList(userGroupInfoList);
    userGroupListFragment.onInstanceUpdated(mInstance);
    userGroupListFragment.setUser(user);
    userGroupListFragment.setListener(listener);
    showFragment(userGroupListFragment);
    setLoading(false);
  }

  /**
   * Loads and parses the whole notification store on each call, then counts the messages whose
   * notificationWasRead returns false.
   */
  public int countUnreadNotifications() {
    final List<NotificationMessage> messages = loadNotifications();
    int unreadCount = 0;
    for (NotificationMessage message : messages) {
      if (!message.notificationWasRead()) {
        unreadCount++;
      }
    }
    return unreadCount;
  }

  /**
   * The subscriptions fragment receives a plan action listener besides the instance and user.
   */
  public void openSubscriptions(Subscriptions subscriptions, PlanActionListener planActionListener, Instance mInstance, User user) {
    SubscriptionsFragment fragment = new SubscriptionsFragment();
    fragment.onInstanceUpdated(mInstance);
    fragment.setSubscriptions(subscriptions);
    fragment.setListener(planActionListener);
    fragment.setUser(user);
    showFragment(fragment);
    setLoading(false);
  }

  @Override
  public void onInstanceUpdated(Instance instance) {
    // no op
  }

  /**
   * The TVOD list fragment receives its list and an action listener besides the instance and user.
   */
  public void openTvOdList(TvOdInfoList tvOdInfoList, TvodActionListener tvodActionListener, Instance mInstance, User user) {
    TvOdFragment fragment = new TvOdFragment();
    fragment.onInstanceUpdated(mInstance);
    fragment.setUser(user);
    fragment.setTvOdInfoList(tvOdInfoList);
    fragment.setListener(tvodActionListener);
    showFragment(fragment);
    setLoading(false);
  }

  @Override
  public void onReady() {
    // no op
  }

  @Override
  public void onRetry() {
    // no op
  }

}
