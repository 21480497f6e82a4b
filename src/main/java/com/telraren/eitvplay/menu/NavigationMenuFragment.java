/*
 * Builds the side navigation menu from the current Instance and User and reports selections and
 * navigation-bar items to a MenuCallback. onCreateView picks one of three paths. Guests get a
 * two-item default menu. Customized instances get the default menu plus a tree of the instance's
 * own menu items. Other instances first request the guide, then build the default menu and request
 * categories. The category response then triggers channel paging, each page appending to the same
 * layout. Callers must set the instance, user, guest flag and listener before the view is created,
 * because onCreateView reads them only once.
 */
package com.telraren.eitvplay.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Category;
import com.telraren.eitvcloudapi.model.CategoryInfoList;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.ChannelInfoList;
import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvcloudapi.model.MultiLanguageText;
import com.telraren.eitvcloudapi.model.Pagination;
import com.telraren.eitvcloudapi.model.instance.EitvMenuItem;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.offline.ConfigStore;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives both category and channel list responses through one Retrofit Callback, and every
 * MenuNodeAdapter it creates reports clicks back through onItemClick.
 */
public class NavigationMenuFragment extends BaseFragment implements Callback, MenuNodeAdapter.MenuItemListener {
    /**
     * Holds the category section and the channel pages; buildCustomMenu and buildCategoryMenu
     * clear it, buildChannelMenu only appends.
     */
    private LinearLayout customMenuLayout;
    private AppCompatImageView membersImage;
    private ScrollView leftScrollView;

    /**
     * Only the most recently received channel page, since each channel response replaces it.
     */
    private ChannelInfoList channels;
    private CategoryInfoList categories;

    private User currentUser;
    private MenuCallback listener;
    private Instance instance;
    /**
     * Copied from the instance in onCreateView; when true, several built-in default entries are
     * omitted and the instance's own menu tree is shown.
     */
    private boolean menuCustomization;
    private LinearLayout mainLayout;
    private LinearLayout hideMenuLayout;
    private View rootView;
    /**
     * Read only when the default menu is built, so setNotificationCount must come before
     * refreshDefaultMenu for a new count to show.
     */
    private int notificationCount;
    private boolean guest;

    /**
     * Set only when the guide request succeeds with a non-empty list; it gates the guide entry of
     * the default menu.
     */
    private boolean hasGuide;

    /**
     * Collects available items flagged for the navigation bar into storage, skipping items already
     * present (by equals); a null storage collects nothing.
     */
    private void addNavigableItems(EitvMenuItem item, List<EitvMenuItem> storage) {
        if (item.available && item.navigation_bar && storage != null && !storage.contains(item))
            storage.add(item);

        // Recursion only enters children that qualify, so a qualifying grandchild under a
        // non-qualifying child is never reached. Example: A(nav=true) → C(nav=false) → D(nav=true)
        // collects A but not D.
        List<EitvMenuItem> child_items = item.children;
        if (child_items == null || child_items.isEmpty()) return;

        for (EitvMenuItem child_item : child_items) {
            if (child_item.available && child_item.navigation_bar)
                addNavigableItems(child_item, storage);
        }
    }

    /**
     * Rebuilds the custom layout as a titled category section, hands the navigation-bar items to
     * the listener, and starts channel paging at page 1.
     */
    private void buildCategoryMenu() {
        Context context = getContext();

        if (context == null) return;
        if (instance == null) return;
        int color_menu_font, color_menu_back, color_title_text, color_title_back;

        // Themed mode uses the instance's menu font and background colors for both the title and
        // the items; otherwise fixed color resources are used.
        if (ThemeUtils.isThemeEnabled()) {
            color_menu_font = Color.parseColor(instance.instanceInfo.color_menu_font);
            color_menu_back = Color.parseColor(instance.instanceInfo.color_menu_bg);
            color_title_text = Color.parseColor(instance.instanceInfo.color_menu_font);
            color_title_back = Color.parseColor(instance.instanceInfo.color_menu_bg);

        } else {
            color_menu_font = getResources().getColor(R.color.navigation_menu_category_text);
            color_menu_back = getResources().getColor(R.color.navigation_menu_category_back);
            color_title_text = getResources().getColor(R.color.navigation_menu_category_title_text);
            color_title_back = getResources().getColor(R.color.navigation_menu_category_title_back);
        }

        // Clearing happens before the empty check, so an empty or missing category list leaves the
        // custom layout blank, sends no items to the listener, and never requests channels.
        customMenuLayout.removeAllViews();

        List<EitvMenuItem> list = new LinkedList<>();
        if (categories == null || categories.list == null || categories.list.isEmpty())
            return;

        // The instance's category title overrides the localized default when category info is
        // present.
        String title = getString(R.string.categories);
        if (instance.instanceInfo.categoryInfo != null)
            title = instance.instanceInfo.categoryInfo.title;

        customMenuLayout.addView(createSectionTitle(context, color_title_text, color_title_back, title));

        for (Category.CategoryInfo item : categories.list) {
            // Each category becomes an item with no icon resource and a URL built from its id; for
            // example id 42 gives "categories/42".
            EitvMenuItem menu_item = createMenuItem(item.id, 0, item.thumb_url, item.name, "categories/" + item.id);
            menu_item.available = true;
            menu_item.navigation_bar = true;
            list.add(menu_item);
        }

        TreeNode root_menu = TreeNode.root();
        List<EitvMenuItem> items = new ArrayList<>();
        // Categories are flat, so items receives each category, because every one is marked
        // available and for the navigation bar.
        addMenuItems(root_menu, list, items, color_menu_font, color_menu_font, 0, false);
        AndroidTreeView adapter = new AndroidTreeView(context, root_menu);
        View menuView = adapter.getView();
        menuView.setBackgroundColor(color_menu_back);
        customMenuLayout.addView(menuView);
        // The channel request is sent here, so channel pages only ever follow a non-empty category
        // list; their responses arrive in onResponse.
        HttpRequester.requestChannelList(this, 1);
        if (!menuCustomization) {
            // the navigation bar items get no text when the menu is not customized
            for (EitvMenuItem item : items) item.menu_text = null;
        }

        if (listener != null) {
            // The bar is placed at the top only when the position string is exactly "top"; any
            // other value is passed as false.
            boolean isOrientationTop = instance.instanceInfo.app_navigation_bar_position.equals("top");
            listener.showItems(items, isOrientationTop, menuCustomization);
            listener.onMenuReady();
        }
    }


    /**
     * Appends one page of channels to the custom layout and requests the next page until the
     * pagination marks the last one.
     */
    private void buildChannelMenu() {
        Context context = getContext();

        int title_text, title_back, channel_text, channel_back;
        if (context == null) return;
        if (instance == null) return;

        if (channels.list == null || channels.list.isEmpty())
            HttpRequester.setKeepRunningCalls(false);

        // In themed mode the channel section swaps the menu palette: the text uses the menu
        // background color and the background uses the menu font color.
        if (this.instance != null && ThemeUtils.isThemeEnabled()) {
            channel_text = Color.parseColor(instance.instanceInfo.color_menu_bg);
            channel_back = Color.parseColor(instance.instanceInfo.color_menu_font);
            title_text = Color.parseColor(instance.instanceInfo.color_menu_bg);
            title_back = Color.parseColor(instance.instanceInfo.color_menu_font);

        } else {
            channel_text = getResources().getColor(R.color.navigation_menu_channel_text);
            channel_back = getResources().getColor(R.color.navigation_menu_channel_back);
            title_text = getResources().getColor(R.color.navigation_menu_channel_title_text);
            title_back = getResources().getColor(R.color.navigation_menu_channel_title_back);
        }

        List<EitvMenuItem> list = new LinkedList<>();

        Pagination pagination = channels.pagination;

        // The section title is added only for page 1, so the following pages appear as
        // continuations beneath it.
        if (pagination.current == 1) {
            String title = getString(R.string.channels);
            if (instance.instanceInfo.channelInfo != null)
                title = instance.instanceInfo.channelInfo.title;

            customMenuLayout.addView(createSectionTitle(context, title_text, title_back, title));
        }


        for (ChannelInfo item : channels.list) {
            // Channel items carry no id and no icon resource; their URL is "channels/" plus the
            // channel id, and following mirrors the subscription flag.
            EitvMenuItem menu_item = createMenuItem("", 0, item.thumb_url, item.name, "channels/" + item.id);
            menu_item.following = item.subscribed;

            list.add(menu_item);
        }

        TreeNode root_menu = TreeNode.root();
        // No storage list is passed, so channels never reach the navigation bar. This is the only
        // caller that passes a placeholder tint, the link color resource.
        addMenuItems(root_menu, list, null, channel_text, channel_text, R.color.link_color, true);
        AndroidTreeView adapter = new AndroidTreeView(context, root_menu);
        View menuView = adapter.getView();
        menuView.setBackgroundColor(channel_back);
        customMenuLayout.addView(menuView);

        // Example with three pages: page 1 requests 2, page 2 requests 3, and page 3 is last, so
        // running calls are switched off instead of requesting again.
        if (pagination.last)
            HttpRequester.setKeepRunningCalls(false);
        else
            HttpRequester.requestChannelList(this, pagination.current + 1);
    }


    /**
     * Replaces the custom layout with a tree of the instance's own menu items and sends their
     * navigable items to the listener.
     */
    private void buildCustomMenu(List<EitvMenuItem> menuItems) {
        Context context = getContext();

        int color_item_text, color_item_icon;
        Drawable menu_color;

        if (context == null) return;
        if (instance == null) return;

        if (ThemeUtils.isThemeEnabled()) {
            color_item_text = Color.parseColor(instance.instanceInfo.color_menu_font);
            color_item_icon = Color.parseColor(instance.instanceInfo.color_menu_font);
            menu_color = new ColorDrawable(Color.parseColor(instance.instanceInfo.color_menu_bg));

        } else {
            color_item_text = getResources().getColor(R.color.menu_custom_node_text_color);
            color_item_icon = getResources().getColor(R.color.white);
            menu_color = getResources().getDrawable(R.drawable.navigation_menu_background);
        }

        customMenuLayout.removeAllViews();
        TreeNode root_menu = TreeNode.root();
        List<EitvMenuItem> items = new ArrayList<>();
        addMenuItems(root_menu, menuItems, items, color_item_icon, color_item_text, 0, true);
        AndroidTreeView adapter = new AndroidTreeView(context, root_menu);
        View statue = adapter.getView();
        statue.setBackground(menu_color);
        // The top padding of 15 is in raw pixels, unlike the dp-based padding of the section
        // titles.
        statue.setPadding(0, 15, 0, 0);
        customMenuLayout.addView(statue);
        // When no item qualifies for the navigation bar the listener is not told at all;
        // onMenuReady is left to onCreateView.
        if (items.isEmpty()) return;

        if (listener != null) {
            boolean isOrientationTop = instance.instanceInfo.app_navigation_bar_position.equals("top");
            listener.showItems(items, isOrientationTop, menuCustomization);
        }

    }


    /**
     * Builds two trees: the main entries go into the default menu layout inside view, and the
     * extra entries go into hideMenuLayout, which the options button shows or hides.
     */
    private void buildDefaultMenu(View view, boolean isRequestCategoryList) {
        Context context = getContext();

        if (context == null) return;
        if (instance == null) return;

        List<EitvMenuItem> menus = new LinkedList<>();
        List<EitvMenuItem> more = new LinkedList<>();

        // Guests get only downloads and exit, and nothing goes into the extra list.
        if (guest) {
            menus.add(createMenuItem("", R.drawable.download, "", getString(R.string.my_downloads), "downloads"));
            menus.add(createMenuItem("", R.drawable.ic_exit, "", getString(R.string.exit), "signout"));
        } else {

            EitvMenuItem home = null, code_redeems = null, user_groups = null, guide = null, leaderboards = null, community = null;
            EitvMenuItem download = null, sign_in = null, sign_out = null, notifications = null, terms = null, user = null;


            // Entries depending on instance settings stay null when disabled. Home, code, guide,
            // leaderboard and community entries are also left out under menu customization.
            if (instance.instanceInfo.homeInfo != null && instance.instanceInfo.homeInfo.enabled && !menuCustomization)
                home = createMenuItem("", R.drawable.home, "", instance.instanceInfo.homeInfo.title, "/");


            if (instance.instanceInfo.codeInfo != null && instance.instanceInfo.codeInfo.enabled && !menuCustomization)
                code_redeems = createMenuItem("", R.drawable.access_code, "", instance.instanceInfo.codeInfo.title, "code_redeems");


            if (instance.instanceInfo.subscription_enabled && !instance.instanceInfo.menu_customization)
                if (instance.instanceInfo.userGroupInfo != null)
                    user_groups = createMenuItem("", R.drawable.price_tag, "", instance.instanceInfo.userGroupInfo.title, "user_groups");

            // The guide entry also needs hasGuide, which is set only after the guide request in
            // onCreateView returns a non-empty list.
            if (instance.instanceInfo.guideInfo != null && instance.instanceInfo.guideInfo.enabled && hasGuide && !menuCustomization)
                guide = createMenuItem("", R.drawable.ic_epg, "", instance.instanceInfo.guideInfo.title, "guide");

            if (instance.instanceInfo.leaderboardInfo != null && instance.instanceInfo.leaderboardInfo.enabled && !menuCustomization)
                leaderboards = createMenuItem("", R.drawable.leaderboard, "", instance.instanceInfo.leaderboardInfo.title, "achievements/leaderboards");

            if (instance.instanceInfo.communityInfo != null && instance.instanceInfo.communityInfo.enabled && !menuCustomization)
                community = createMenuItem("", R.drawable.ic_community, "", instance.instanceInfo.communityInfo.title, "communities");

            if (instance.instanceInfo.app_download)
                download = createMenuItem("", R.drawable.download, "", getString(R.string.my_downloads), "downloads");


            // These five entries are always created, but only some of them are added, depending on
            // whether a user is signed in.
            sign_in = createMenuItem("", R.drawable.ic_exit, "", getString(R.string.login_str), "signin");
            sign_out = createMenuItem("", R.drawable.ic_exit, "", getString(R.string.exit), "signout");
            notifications = createMenuItem("", R.drawable.notification, "", getString(R.string.notifications), "notifications");

            user = createMenuItem("", R.drawable.user1, "", getString(R.string.my_account), "/management/users/edit");
            terms = createMenuItem("", R.drawable.ic_terms, "", getString(R.string.show_terms), "show_terms");


            notifications.count = notificationCount;
            // Null entries may be added to these lists; addMenuItems skips nulls, so disabled
            // features simply do not appear.
            if (currentUser == null) {
                // add all items which are not in the more list in here
                menus.add(home);
                menus.add(sign_in);
                menus.add(code_redeems);
                menus.add(notifications);
                menus.add(user_groups);

                more.add(terms);

            } else {
                // add all items which are not in the more list in here
                menus.add(home);
                menus.add(code_redeems);
                menus.add(notifications);
                menus.add(user_groups);
                menus.add(guide);
                menus.add(leaderboards);
                menus.add(community);

                // A signed-in user gets guide, leaderboard and community in the main list, and
                // downloads, account and sign-out in the extra list instead of sign-in and terms.
                more.add(download);
                more.add(user);
                more.add(sign_out);
            }
        }

        TreeNode root_menu;
        LinearLayout menuLayout = view.findViewById(R.id.menu_default_menu_layout);
        int color;

        if (instance != null && ThemeUtils.isThemeEnabled()) {
            color = Color.parseColor(instance.instanceInfo.color_primary_font);
            ThemeUtils.setPrimaryBackground(menuLayout, instance);

        } else
            color = getResources().getColor(R.color.navigation_menu_header_text_color);


        root_menu = TreeNode.root();
        addMenuItems(root_menu, menus, null, color, color, 0, false);

        AndroidTreeView rootMenu = new AndroidTreeView(context, root_menu);

        root_menu = TreeNode.root();
        addMenuItems(root_menu, more, null, color, color, 0, false);
        AndroidTreeView moreMenu = new AndroidTreeView(context, root_menu);

        // Both layouts are cleared first, so refreshDefaultMenu replaces the trees instead of
        // stacking duplicates.
        menuLayout.removeAllViews();
        hideMenuLayout.removeAllViews();
        menuLayout.addView(rootMenu.getView());
        hideMenuLayout.addView(moreMenu.getView());

        // Only the non-customized path passes true, which chains the category request and, through
        // it, the channel pages.
        if (isRequestCategoryList)
            HttpRequester.requestCategoryList(this, false);

    }

    /**
     * A section header in capitals, 18sp, with 15dp padding on every side, colored as given.
     */
    private AppCompatTextView createSectionTitle(Context context, int color_text, int back_color, String title) {
        AppCompatTextView textView = new AppCompatTextView(context);
        textView.setAllCaps(true);
        textView.setTextColor(color_text);
        textView.setBackgroundColor(back_color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        textView.setText(title);
        int padding = CommonUtils.dpToPx(context, 15);
        textView.setPadding(padding, padding, padding, padding);
        return textView;

    }


    /**
     * Creates an available menu item whose label is the same string in all four languages, so
     * these labels do not change with the language.
     */
    private EitvMenuItem createMenuItem(String id, int thumb_id, String thumb_url, String name, String url) {
        EitvMenuItem item = new EitvMenuItem();
        item.id = id;
        item.available = true;
        item.thumb_id = thumb_id;
        item.thumb_url = thumb_url;
        item.menu_text = new MultiLanguageText();
        item.menu_text.en = name;
        item.menu_text.es = name;
        item.menu_text.pt = name;
        item.menu_text.de = name;
        item.url = url;
        return item;
    }

    /**
     * Reads the instance, user and guest flag once; if the instance or context is missing, the
     * view is returned hidden and no menu is built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        rootView = inflater.inflate(R.layout.navigation_menu_fragment, parent, false);

        if (instance == null) {
            rootView.setVisibility(View.GONE);
            return rootView;
        }
        menuCustomization = instance.instanceInfo.menu_customization;
        RelativeLayout customLayout;
        AppCompatImageView user_thumb;
        AppCompatTextView user_name;
        ImageView showHideMenuButton;

        leftScrollView = rootView.findViewById(R.id.menu_left_scrollview);
        mainLayout = rootView.findViewById(R.id.menu_main_layout);
        hideMenuLayout = rootView.findViewById(R.id.menu_hide_menu_layout);
        customMenuLayout = rootView.findViewById(R.id.menu_custom_menu_layout);
        membersImage = rootView.findViewById(R.id.image_view_appmembers);
        customLayout = rootView.findViewById(R.id.menu_user_header);
        user_thumb = rootView.findViewById(R.id.menu_user_thumb);
        user_name = rootView.findViewById(R.id.menu_user_name);
        showHideMenuButton = rootView.findViewById(R.id.menu_user_options_btn);

        ThemeUtils.setPrimaryBackground(customLayout, instance);
        ThemeUtils.setPrimaryBackground(mainLayout, instance);
        ThemeUtils.setPrimaryBackground(hideMenuLayout, instance);
        ThemeUtils.setPrimaryTextColor(user_name, instance);
        ThemeUtils.setMenuBackground(customMenuLayout, instance);
        ThemeUtils.setMenuBackground(leftScrollView, instance);
        Context context = getContext();

        if (context == null) {
            rootView.setVisibility(View.GONE);
            return rootView;
        }
        // The guest and signed-in paths share the "userThumb" key: guests read a stored bitmap,
        // signed-in users load the remote thumbnail under that key.
        if (currentUser != null) {
            user_name.setText(currentUser.userInfo.name);
            if (guest) {
                Bitmap bitmap = ConfigStore.loadImage("userThumb");
                if (bitmap != null)
                    user_thumb.setImageBitmap(bitmap);
            } else {
                ImageLoader.loadRoundedSaved(context.getApplicationContext(), currentUser.userInfo.thumb_url, user_thumb, "userThumb");
                // Only signed-in non-guest users can open their profile by tapping the thumbnail
                // or the name.
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NavigationMenuFragment.this.openUserProfile();
                    }
                };

                user_thumb.setOnClickListener(listener);
                user_name.setOnClickListener(listener);
            }
        }

        showHideMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the button's selected state and shows the extra list only while selected;
                // it then scrolls to the top so the change is in view.
                v.setSelected(!v.isSelected());
                if (v.isSelected())
                    hideMenuLayout.setVisibility(View.VISIBLE);
                else
                    hideMenuLayout.setVisibility(View.GONE);
                leftScrollView.smoothScrollTo(0, 0);
            }
        });
        membersImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only when the dialog is confirmed: it leaves app-members mode through
                // MainActivity and reloads the instance.
                Runnable closeAppAction = new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) NavigationMenuFragment.this.getActivity()).setAppMembersMode(false, true);
                        ((MainActivity) NavigationMenuFragment.this.getActivity()).loadInstance("");

                    }
                };
                DialogHelper.showOkDialog(NavigationMenuFragment.this.getContext(), instance, NavigationMenuFragment.this.getResources().getString(R.string.title_close_app_members), NavigationMenuFragment.this.getResources().getString(R.string.message_close_app_members), closeAppAction);


            }
        });
        if (guest) {
            showHideMenuButton.setVisibility(View.GONE);
            buildDefaultMenu(mainLayout, false);

        } else {
            showHideMenuButton.setVisibility(View.VISIBLE);
            showHideMenuButton.setSelected(true);
            // Customized menus still build the default trees, without the category request, and
            // then add the instance's menu tree below them.
            if (menuCustomization) {
                buildDefaultMenu(mainLayout, false);
                List<EitvMenuItem> items = new ArrayList<>();
                for (EitvMenuItem item : instance.instanceInfo.menu_items) {
                    items.add(item);
                }

                if (!items.isEmpty()) {
                    buildCustomMenu(items);
                    // open the first available item, or the home page when there is none
                    EitvMenuItem item = null;
                    // Selects the first available item of the instance list. Example: [A
                    // unavailable, B available] selects B. If none is available, a synthetic item
                    // pointing to "/home" is selected.
                    for (int i = 0; i < instance.instanceInfo.menu_items.size(); i++) {
                        item = instance.instanceInfo.menu_items.get(i);
                        if (item.available) break;
                        else item = null;
                    }
                    if (item != null) {
                        if (listener != null)
                            listener.onItemSelected(item);

                    } else {
                        if (listener != null) {
                            EitvMenuItem fakeItem = new EitvMenuItem();
                            fakeItem.setUrl("/home");
                            listener.onItemSelected(fakeItem);
                        }
                    }
                }
                // onMenuReady is reported even when the custom item list is empty.
                if (listener != null)
                    listener.onMenuReady();

            } else {
                // Running calls are switched on before the guide request; buildChannelMenu
                // switches them off once channel paging ends.
                HttpRequester.setKeepRunningCalls(true);
                HttpRequester.requestGuide(new Callback() {
                    @Override
                    public void onFailure(Call call, Throwable t) {
                        // A failed guide request still builds the default menu and starts the
                        // category request, just without the guide entry.
                        buildDefaultMenu(mainLayout, true);

                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful() && response.body() instanceof Guide) {
                            Guide guide = (Guide) response.body();
                            hasGuide = guide.list != null && guide.list.size() > 0;
                        }
                        buildDefaultMenu(mainLayout, true);
                    }
                });
            }
        }
        return rootView;
    }

    /**
     * Opens the profile editor for the current user; for example user id 7 gives
     * "/management/users/7/edit". Does nothing without a user.
     */
    private void openUserProfile() {
        if (currentUser == null) return;
        EitvMenuItem item = new EitvMenuItem();
        item.url = "/management/users/" + currentUser.userInfo.id + "/edit";
        if (listener != null)
            listener.onItemSelected(item);
    }

    /**
     * Adds each available, non-null item as a node, with its own MenuNodeAdapter wired to this
     * fragment's click handling. Items that have children get a subtree built recursively.
     */
    private void addMenuItems(TreeNode menu, List<EitvMenuItem> items, List<EitvMenuItem> storage, int iconColor, int textColor, int placeholderTint, boolean showPlaceholder) {
        Context context = getContext();

        if (context == null) return;
        if (instance == null) return;

        for (EitvMenuItem nodeItem : items) {
            if (nodeItem == null || !nodeItem.available)
                continue;

            // stores all navigable items inside a list
            addNavigableItems(nodeItem, storage);

            List<EitvMenuItem> childItems = nodeItem.children;
            MenuNodeAdapter itemAdapter = new MenuNodeAdapter(context, this, instance);
            itemAdapter.setIconTint(iconColor);
            itemAdapter.setTextColor(textColor);
            itemAdapter.setPlaceholderTint(placeholderTint);
            itemAdapter.setCircleThumbs(showPlaceholder);

            TreeNode node_menu;
            if (childItems != null && !childItems.isEmpty()) {
                node_menu = new TreeNode(nodeItem);
                node_menu.setViewHolder(itemAdapter);
                addMenuItems(node_menu, childItems, null, iconColor, textColor, placeholderTint, showPlaceholder);

            } else {
                node_menu = new TreeNode(nodeItem);
                node_menu.setViewHolder(itemAdapter);
            }
            menu.addChild(node_menu);
        }
    }

    /**
     * Clears the references; any build method reached afterwards returns early because instance is
     * null.
     */
    @Override
    public void onDestroy() {
        clearViews(mainLayout);
        instance = null;
        currentUser = null;
        listener = null;

        hideMenuLayout = null;
        customMenuLayout = null;
        leftScrollView = null;
        mainLayout = null;

        rootView = null;

        super.onDestroy();
    }

    /**
     * Only stores the instance; existing menus are not rebuilt until a build method runs again.
     */
    @Override
    public void onInstanceUpdated(Instance instance) {
        this.instance = instance;

    }

    @Override
    public void setUser(User user) {
        this.currentUser = user;
    }

    public CategoryInfoList getCategories() {
        return categories;
    }

    public ChannelInfoList getChannels() {
        return channels;
    }

    public void refreshDefaultMenu() {
        buildDefaultMenu(mainLayout, false);
    }

    public void setListener(MenuCallback listener) {
        this.listener = listener;
    }

    /**
     * Dispatches on the body type. Categories rebuild the category section; a channel page is
     * drawn only when it holds entries, so an empty page requests no further pages.
     */
    @Override
    public void onResponse(Call call, Response response) {

        if (response.isSuccessful()) {
            if (response.body() instanceof CategoryInfoList) {
                categories = (CategoryInfoList) response.body();
                buildCategoryMenu();
            }

            if (response.body() instanceof ChannelInfoList) {
                channels = (ChannelInfoList) response.body();
                if (channels != null && channels.list != null && !channels.list.isEmpty())
                    buildChannelMenu();
            }
        }
    }

    /**
     * Failed category or channel requests are ignored, leaving the menu as it is and requesting
     * nothing further.
     */
    @Override
    public void onFailure(Call call, Throwable t) {

    }

    public void setNotificationCount(int count) {
        this.notificationCount = count;
    }

    /**
     * Every node adapter reports clicks here, and they are passed straight to the listener when
     * one is set.
     */
    @Override
    public void onItemClick(EitvMenuItem item) {
        if (listener != null)
            listener.onItemSelected(item);
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }

}
