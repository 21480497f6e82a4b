/*
 * Runs the main screen: onCreate picks offline mode, a reload of the signed-in user, or a plain
 * menu, and later menu items, category-bar taps, links and other activities' results are all
 * turned into paths for route. route closes the drawer, shows progress, and either starts an
 * HttpRequester request with this activity as the retrofit Callback or opens a screen directly.
 * onResponse then picks the screen from the type of the response body. A User response saves the
 * configuration, starts downloads, registers the device and rebuilds the menu, which on an empty
 * screen loads the home and replays the launch extras. Notifications are stored and counted for
 * the drawer badge and the menu.
 */
package com.telraren.eitvplay.userinterface.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.AccessCode;
import com.telraren.eitvcloudapi.model.Category;
import com.telraren.eitvcloudapi.model.CategoryInfoList;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.ChannelInfoList;
import com.telraren.eitvcloudapi.model.CommunityInfo;
import com.telraren.eitvcloudapi.model.CommunityInfoList;
import com.telraren.eitvcloudapi.model.DefaultMediaList;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Home;
import com.telraren.eitvcloudapi.model.Leaderboards;
import com.telraren.eitvcloudapi.model.Search;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.UserGroupInfoList;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.accesscode.AccessCodeListener;
import com.telraren.eitvplay.base.BaseActivity;
import com.telraren.eitvplay.callbacks.MediaSelectionListener;
import com.telraren.eitvplay.categorybar.CategoryBarFragment;
import com.telraren.eitvplay.categorybar.CategoryInfoListener;
import com.telraren.eitvplay.channel.ChannelListener;
import com.telraren.eitvplay.community.CommunityListener;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.download.DownloadActionListener;
import com.telraren.eitvplay.download.DownloadManager2;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.DrawerToggle;
import com.telraren.eitvplay.drawer.ProgressHelper;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.inbox.NotificationListener;
import com.telraren.eitvcloudapi.model.instance.EitvMenuItem;
import com.telraren.eitvplay.menu.MenuCallback;
import com.telraren.eitvplay.menu.NavigationMenuFragment;
import com.telraren.eitvplay.notification.firebase.AchievementNotificationMessage;
import com.telraren.eitvplay.notification.firebase.ChannelUpdateMessage;
import com.telraren.eitvplay.notification.firebase.EitvMessagingService;
import com.telraren.eitvplay.notification.firebase.NotificationMessage;
import com.telraren.eitvplay.offline.ConfigStore;
import com.telraren.eitvplay.screens.category.CategoryMediaActionListener;
import com.telraren.eitvplay.search.SearchFragment;
import com.telraren.eitvplay.search.SearchListener;
import com.telraren.eitvplay.search.SearchQuery;
import com.telraren.eitvplay.usergroup.UserGroupActionListener;
import com.telraren.eitvplay.userinterface.home.HomeFragment;
import com.telraren.eitvplay.userinterface.html.UrlListener;

import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The main browsing screen: drawer menu, navigation bar, content container, search and the inbox
 * badge. Menu items, internal links and the other screens' results are routed by their url.
 */
public class MainActivity extends BaseActivity implements Callback, MenuCallback, MediaSelectionListener, ChannelListener,
        UserGroupActionListener, CategoryInfoListener, CategoryMediaActionListener, CommunityListener, NotificationListener,
        EitvMessagingService.NotificationListener, DownloadActionListener, SearchListener, UrlListener, AccessCodeListener {

    private Instance instance;
    private User user;
    /**
     * Fixed once in onCreate. When true, search is hidden, the menu is in guest mode, no home is
     * loaded and Back finishes the activity.
     */
    private boolean offline;
    /**
     * Starts as whether the preferences hold HttpRequester.domainKey, and is applied to the menu
     * header once the menu reports it is ready.
     */
    private boolean appMembersMode;
    /**
     * Set by route (false) and onChannelSelected, and read only when a Channel response arrives,
     * so the latest selection decides how the channel opens.
     */
    private boolean liveChannel;
    private DrawerLayout drawerLayout;
    private DrawerToggle drawerToggle;
    private ProgressBar progressBar;
    private View searchButton;
    private NavigationMenuFragment menuFragment;
    /**
     * Null whenever no bar is shown; every method that uses it checks for null first.
     */
    private CategoryBarFragment categoryBarFragment;
    private ProgressHelper progressHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.main_drawer_layout);
        progressBar = findViewById(R.id.main_progress);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerToggle = new DrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        searchButton = findViewById(R.id.main_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchForm();
            }
        });

        instance = EitvApplication.getInstance().getCurrentInstance();
        progressHelper = new ProgressHelper(this);
        // Only whether the key is present matters; its value is not read here.
        appMembersMode = getSharedPreferences("ebdemfoco_shared_prefs", Context.MODE_PRIVATE).contains(HttpRequester.domainKey);
        // Pushes that arrive while this screen is registered reach onNotificationArrived, which
        // moves the badge update onto the UI thread.
        EitvMessagingService.setNotificationListener(this);
        offline = !HttpRequester.isOnline();
        if (offline) {
            // Offline start: the saved user, the downloads and nothing else.
            ConfigStore configStore = ConfigStore.loadConfiguration();
            // Without a saved configuration the offline menu is built with no user.
            user = configStore != null ? configStore.user : null;
            showMenu();
            openArchive(instance);
        } else if (HttpRequester.haveCookies()) {
            // No menu exists until this request answers: a User response builds it, and onFailure
            // or an unsuccessful response builds it without a user.
            HttpRequester.requestUser(this);
        } else {
            showMenu();
        }
    }

    /**
     * Called at start, after each User response and on retry; each call replaces the menu fragment
     * with one built from the current instance and user, so instance must not be null.
     */
    private void showMenu() {
        setLanguage(instance.instanceInfo.language);
        ThemeUtils.styleToolbar((Toolbar) findViewById(R.id.toolbar), instance);
        ThemeUtils.styleActionBar(drawerToggle, instance);
        searchButton.setVisibility(instance.instanceInfo.app_search && !offline ? View.VISIBLE : View.GONE);
        menuFragment = new NavigationMenuFragment();
        menuFragment.onInstanceUpdated(instance);
        menuFragment.setUser(user);
        menuFragment.setGuest(offline);
        menuFragment.setListener(this);
        menuFragment.setNotificationCount(countUnreadNotifications());
        getSupportFragmentManager().beginTransaction().replace(R.id.main_navigation_menu, menuFragment).commitAllowingStateLoss();
        updateNotificationCount();
        // A customised menu opens its first item itself.
        if (!offline && getSupportFragmentManager().findFragmentById(R.id.main_fragments_layout) == null) {
            if (!instance.instanceInfo.menu_customization) route("/");
            handleLaunchExtras();
        }
    }

    /**
     * The text is always set, but the badge is shown only for a positive count: 0 hides it, 3
     * shows "3". Before the first showMenu there is no menu to update.
     */
    private void updateNotificationCount() {
        int count = countUnreadNotifications();
        drawerToggle.setBadgeVisible(count > 0);
        drawerToggle.setBadgeText(String.valueOf(count));
        if (menuFragment != null) {
            menuFragment.setNotificationCount(count);
            menuFragment.refreshDefaultMenu();
        }
    }

    /**
     * What the user was doing before signing in, and the tapped notification, go on once the user
     * is known.
     */
    private void handleLaunchExtras() {
        Intent intent = getIntent();
        UserGroupInfo userGroupInfo = (UserGroupInfo) intent.getSerializableExtra("userGroupInfo");
        // Subscribing resumes only with a known user; without one the group from the intent is
        // dropped, because the extra is removed below.
        if (userGroupInfo != null && user != null) {
            openSubscribe(userGroupInfo, (UserGroupInfo.PlanItem) intent.getSerializableExtra("selectedPlan"), instance, user, false);
        }
        NotificationMessage notification = (NotificationMessage) intent.getSerializableExtra("notification");
        if (notification != null) onNotificationOpened(notification);
        // Removing the extras keeps a later showMenu on an empty screen from replaying them.
        intent.removeExtra("userGroupInfo");
        intent.removeExtra("notification");
    }

    public void setAppMembersMode(boolean enabled, boolean clearDomain) {
        appMembersMode = enabled;
        if (clearDomain) clearDomain();
        View membersImage = findViewById(R.id.image_view_appmembers);
        // The header image can be missing before the menu's header is attached, hence the null
        // check.
        if (membersImage != null) membersImage.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void loadInstance(String serverName) {
        setLoading(true);
        clearFragments();
        // An empty name loads the default portal again.
        HttpRequester.setServerName(serverName.isEmpty() ? "demoportal" : serverName);
        progressHelper.loadInstance(false);
    }

    public void openMedia(GeneralMediaInfo mediaInfo) {
        onMediaSelected(mediaInfo);
    }

    /**
     * Needs menuFragment, so it works only after showMenu; the button is hidden offline and when
     * the instance turns search off.
     */
    private void openSearchForm() {
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.onInstanceUpdated(instance);
        searchFragment.setCategoryList(menuFragment.getCategories());
        searchFragment.setChannelList(menuFragment.getChannels());
        searchFragment.setListener(this);
        showFragment(searchFragment);
    }

    /**
     * Opens a menu item's or an internal link's path, e.g. "/", "categories/12", "channels/3",
     * "videos/5", "signout".
     */
    private void route(String url) {
        if (url == null) return;
        // Leading slashes are stripped before splitting: "/categories/12" gives ["categories",
        // "12"] and id "12", while "/" gives [""] and lands on the home case. Parts after the
        // second one are ignored.
        String[] parts = url.replaceAll("^/+", "").split("/");
        String id = parts.length > 1 ? parts[1] : null;
        drawerLayout.closeDrawer(findViewById(R.id.main_navigation_menu));
        // Progress is shown for every path; the cases that finish at once, such as show_terms or
        // an unknown path without an id, hide it again themselves.
        setLoading(true);
        switch (parts[0]) {
            case "":
            case "home":
                HttpRequester.requestHome(this, 1);
                break;
            case "categories":
                if (id == null) HttpRequester.requestCategoryList(this, false);
                else HttpRequester.requestCategory(this, id, 1);
                break;
            case "channels":
                // Navigating to a channel through a path never starts its video.
                liveChannel = false;
                if (id == null) HttpRequester.requestChannelList(this, 1);
                else HttpRequester.requestChannel(this, id, 1, 1, false);
                break;
            case "videos":
            case "audios":
            case "embeds":
            case "events":
            case "playlists":
                if (id == null) requestMediaList(parts[0]);
                else playMediaById(id, parts[0], parts[0].replaceAll("s$", ""), instance, user);
                break;
            case "user_groups":
                HttpRequester.requestUserGroupList(this, 1);
                break;
            case "communities":
                HttpRequester.requestCommunityList(this, 1);
                break;
            case "achievements":
                HttpRequester.requestLeaderboards(this, 1);
                break;
            case "guide":
                playMultiEpg(instance, user);
                break;
            case "code_redeems":
                openProgramFragment(instance, user, this);
                break;
            case "downloads":
                openDownloadsList(instance, user, this);
                break;
            case "notifications":
                openNotifications(instance, user, this);
                break;
            case "signin":
                openLoginScreen(false, null, null, null);
                break;
            case "signout":
            case "app_members":
                // Both keywords go to handleUserChange together with the current user.
                handleUserChange(user, false, parts[0]);
                break;
            case "show_terms":
                setLoading(false);
                DialogHelper.showTermsOfServiceInfo(this, instance);
                break;
            case "management":
                openUserConfig(instance);
                break;
            case "urls":
                // The whole path is kept after the server address: "/urls/7" opens
                // SERVER_ADDR_HTTPS + "urls/7".
                openHtmlFragment(HttpRequester.SERVER_ADDR_HTTPS + url.replaceAll("^/+", ""), instance, this, null);
                break;
            default:
                // Other collections play by id. "quizzes" is special-cased because removing its
                // "s" would give "quizze"; "articles/9" would play as type "article". An unknown
                // path without an id only hides the progress.
                if (id != null) playMediaById(id, parts[0], parts[0].equals("quizzes") ? "quiz" : parts[0].replaceAll("s$", ""), instance, user);
                else setLoading(false);
        }
    }

    private void requestMediaList(String collection) {
        // route calls this with exactly the five collection names, so the default is reached only
        // by "playlists"; every list starts at page 1.
        switch (collection) {
            case "videos":
                HttpRequester.requestVideoList(this, 1);
                break;
            case "audios":
                HttpRequester.requestAudioList(this, 1);
                break;
            case "embeds":
                HttpRequester.requestEmbedMediaList(this, 1);
                break;
            case "events":
                HttpRequester.requestEventList(this, 1);
                break;
            default:
                HttpRequester.requestPlaylistList(this, 1);
        }
    }

    @Override
    public void onMenuReady() {
        // The custom menu is ready inside its onCreateView, before its header is attached.
        drawerLayout.post(() -> setAppMembersMode(appMembersMode, false));
    }

    @Override
    public void showItems(List<EitvMenuItem> items, boolean top, boolean focus) {
        FragmentManager manager = getSupportFragmentManager();
        // The old bar is always removed first, so an empty item list, or an instance with the
        // navigation bar turned off, leaves no bar at all.
        if (categoryBarFragment != null) manager.beginTransaction().remove(categoryBarFragment).commitAllowingStateLoss();
        categoryBarFragment = null;
        if (items == null || items.isEmpty() || !instance.instanceInfo.app_navigation_bar) return;
        categoryBarFragment = new CategoryBarFragment();
        categoryBarFragment.onInstanceUpdated(instance);
        categoryBarFragment.setItems(items);
        categoryBarFragment.setShowThumbs(focus);
        categoryBarFragment.setListener(this);
        // top picks the container above or below the content, and focus decides whether thumbnails
        // are shown.
        manager.beginTransaction().replace(top ? R.id.main_category_bar_top : R.id.main_category_bar_bottom, categoryBarFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onItemSelected(EitvMenuItem item) {
        // The item is highlighted in the bar before its path is loaded.
        if (categoryBarFragment != null) categoryBarFragment.selectCategory(item.getUrl());
        route(item.getUrl());
    }

    @Override
    public void clearSelection() {
        if (categoryBarFragment != null) categoryBarFragment.clearSelection();
    }

    @Override
    public void selectCategory(String categoryPath) {
        if (categoryBarFragment != null) categoryBarFragment.selectCategory(categoryPath);
    }

    @Override
    public void onMediaSelected(GeneralMediaInfo mediaInfo) {
        // Private media needs a signed-in user.
        if ("private".equals(mediaInfo.security) && user == null) {
            requireLogin(instance, getString(R.string.private_media), getString(R.string.need_login), null, null, null);
        } else {
            setLoading(true);
            playMediaById(mediaInfo.id, mediaInfo.collection, mediaInfo.type, instance, user);
        }
    }

    @Override
    public void onChannelSelected(ChannelInfo channelInfo, boolean startVideo) {
        setLoading(true);
        // Kept so the Channel response knows whether to start the video.
        liveChannel = startVideo;
        HttpRequester.requestChannel(this, channelInfo.id, 1, 1, startVideo);
    }

    @Override
    public void onSubChannelSelected(SubChannel subChannel, boolean fullScreen) {
        setLoading(true);
        openSubChannel(subChannel, instance, user, this);
    }

    @Override
    public void onMediaSelected(SubChannel subChannel, GeneralMediaInfo mediaInfo, boolean startVideo) {
        playSubChannel(subChannel, instance, user, mediaInfo, startVideo);
    }

    @Override
    public void onUserGroupClick(UserGroupInfo userGroupInfo, UserGroupInfo.PlanItem plan) {
        // The plan is not used when opening the group.
        openUserGroup(userGroupInfo, instance, user);
    }

    @Override
    public void onSubscribeClick(UserGroupInfo userGroupInfo, UserGroupInfo.PlanItem plan) {
        openSubscribe(userGroupInfo, plan, instance, user, false);
    }

    @Override
    public void onCategoryInfoSelected(Category.CategoryInfo category) {
        route("categories/" + category.id);
    }

    @Override
    public void onCommunityClick(CommunityInfo info) {
        route("channels/" + info.id);
    }

    @Override
    public void onNotificationOpened(NotificationMessage note) {
        // The tray's intent carries the message as it arrived: the stored one tells whether the inbox opened it since.
        boolean read = note.notificationWasRead();
        for (NotificationMessage stored : loadNotifications()) {
            if (Objects.equals(stored.getNotificationId(), note.getNotificationId())) read |= stored.notificationWasRead();
        }
        if (!read) HttpRequester.confirmOpenNotification(null, note.getNotificationId());
        note.setNotificationWasRead(true);
        storeNotification(note);
        updateNotificationCount();
        // Channel updates open their channel, achievements open the user settings, and any other
        // message is shown as a dialog with its body.
        if (note instanceof ChannelUpdateMessage) {
            route("channels/" + ((ChannelUpdateMessage) note).getChannelId());
        } else if (note instanceof AchievementNotificationMessage) {
            openUserConfig(instance);
        } else {
            DialogHelper.showInfoDialog(this, instance, getString(R.string.notifications), note.getBody());
        }
    }

    @Override
    public void onNotificationLongPressed(NotificationMessage note) {
        // After removal the inbox is opened again, so the list matches the store.
        removeNotification(note);
        updateNotificationCount();
        openNotifications(instance, user, this);
    }

    @Override
    public void onNotificationArrived(NotificationMessage notificationMessage) {
        // Storing happens on the caller's thread; only the badge and menu update is moved to the
        // UI thread.
        storeNotification(notificationMessage);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNotificationCount();
            }
        });
    }

    @Override
    public void onItemClick(DownloadInfo downloadInfo) {
        openDownload(downloadInfo, instance, user);
    }

    @Override
    public void onItemLongClick(final DownloadInfo downloadInfo) {
        // Only when the user confirms is the download cancelled, its files deleted and the list
        // reopened without it.
        DialogHelper.showOkCancelDialog(this, instance, "", getString(R.string.download_cancel_confirmation), new Runnable() {
            @Override
            public void run() {
                DownloadManager2.getInstance().cancelDownload(downloadInfo);
                DownloadManager2.getInstance().deleteFiles(downloadInfo);
                openDownloadsList(instance, user, MainActivity.this);
            }
        }, null, true, true);
    }

    @Override
    public void onSearchStarted() {
        setLoading(true);
    }

    @Override
    public void onSearchCompleted(SearchQuery query, Search search) {
        openSearch(instance, query, search, this);
    }

    @Override
    public void onSearchFailed(Throwable t) {
        setLoading(false);
        DialogHelper.showError(this, instance, getString(R.string.error_try_again_later));
    }

    @Override
    public void onUrlSelected(String url) {
        route(url);
    }

    @Override
    public void onAccessCodeValidated(AccessCode accessCode) {
        // The code's content comes with the reloaded user and home.
        HttpRequester.requestUser(this);
    }

    @Override
    public void onInstanceUpdated(Instance instance) {
        // Later routes and screens use the new instance; this alone does not rebuild the menu.
        this.instance = instance;
    }

    @Override
    public void onRetry() {
        // A reloaded instance rebuilds the menu, whose readiness opens the home; a signed-out user is dropped.
        if (!HttpRequester.haveCookies()) user = null;
        showMenu();
    }

    @Override
    public void onLoaded() {
        setLoading(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Progress is hidden for any returning screen. 3200 signs out through onCookiesCleanup,
        // 1100, 4200 and 2100 reload the user (which rebuilds the menu), and any other result
        // carrying a "url" extra is routed, e.g. "categories/12".
        setLoading(false);
        if (resultCode == 3200) {
            onCookiesCleanup();
        } else if (resultCode == 1100 || resultCode == 4200 || resultCode == 2100) {
            HttpRequester.requestUser(this);
        } else if (data != null && data.getStringExtra("url") != null) {
            route(data.getStringExtra("url"));
        }
    }

    /**
     * Back leads home, loaded afresh (the home's sections are built once per view), and leaves
     * from there.
     */
    @Override
    public void onBackPressed() {
        View menu = findViewById(R.id.main_navigation_menu);
        if (drawerLayout.isDrawerOpen(menu)) {
            drawerLayout.closeDrawer(menu);
        } else if (!offline && !(getSupportFragmentManager().findFragmentById(R.id.main_fragments_layout) instanceof HomeFragment)) {
            route("/");
        } else {
            finish();
        }
    }

    @Override
    public void onCookiesCleanup() {
        // Losing the session is handled as a sign-out of the current user.
        handleUserChange(user, false, "signout");
    }

    @Override
    public void showFragment(Fragment fragment) {
        // Nothing goes on the back stack here; Back is handled entirely by onBackPressed.
        // commitAllowingStateLoss lets a network callback replace the content even after the
        // activity's state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragments_layout, fragment).commitAllowingStateLoss();
    }

    @Override
    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // If the first user request fails, the menu is still built, with no user.
        setLoading(false);
        if (menuFragment == null) showMenu();
    }

    @Override
    public void onResponse(Call call, Response response) {
        setLoading(false);
        // A failed first load still gets a menu; later failures only hide the progress.
        if (!response.isSuccessful()) {
            if (menuFragment == null) showMenu();
            return;
        }
        Object body = response.body();
        // The screen is chosen by the body's type; a body of any other type is ignored.
        if (body instanceof User) {
            user = (User) body;
            // Saved so that a later offline start, through ConfigStore.loadConfiguration in
            // onCreate, has this user.
            ConfigStore.saveConfiguration(instance, user);
            DownloadManager2.getInstance().init(instance, user);
            // The device is registered with its push token, once Firebase has one.
            com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                    new com.google.android.gms.tasks.OnCompleteListener<String>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                            if (task.isSuccessful()) HttpRequester.setFirebaseDeviceToken(task.getResult());
                            // The device is registered even if no token was obtained. user is
                            // checked again because onRetry can clear it before this callback
                            // runs.
                            if (user != null) registerDevice(user.userInfo.id);
                        }
                    });
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(user.userInfo.id);
            // Rebuilds the menu for this user; on an empty screen this also loads the home and
            // handles the launch extras.
            showMenu();
        } else if (body instanceof Home) {
            openHome((Home) body, instance, user, this, this, this);
        } else if (body instanceof Category) {
            openCategoryMedia((Category) body, instance, this, this);
        } else if (body instanceof CategoryInfoList) {
            openCategoryList((CategoryInfoList) body, instance, user, this);
        } else if (body instanceof Channel) {
            Channel channel = (Channel) body;
            ChannelInfo channelInfo = channel.channelInfo;
            // Only a live linear channel the user may access plays directly.
            if (channelInfo.live_linear && !CommonUtils.isRestricted(channel.restricted, true, channelInfo.security, user, null)) {
                playChannel(channel, instance, user);
            } else {
                // Any other channel opens its page, starting playback according to liveChannel.
                openChannel(channel, liveChannel, instance, user, this, this, this, null);
            }
        } else if (body instanceof ChannelInfoList) {
            openChannelList((ChannelInfoList) body, instance, user, this, false);
        } else if (body instanceof UserGroupInfoList) {
            openUserGroupList((UserGroupInfoList) body, instance, user, this);
        } else if (body instanceof CommunityInfoList) {
            openCommunitiesList((CommunityInfoList) body, instance, user, this);
        } else if (body instanceof Leaderboards) {
            openLeaderboards((Leaderboards) body, instance);
        } else if (body instanceof DefaultMediaList) {
            openDefaultMedia((DefaultMediaList) body, instance, this);
        }
    }
}
