/*
 * Builds the information panel shown under the player for either a media item or a program. The
 * host first hands over instance, user, media or program and the optional listeners. onCreateView
 * then fills the name, description, age and view count from whichever model is set. Depending on
 * the model's flags, it adds a rating fragment and a download fragment into the same child
 * container. It also asks the server for custom field definitions and fills in an HTML
 * description. For media of type "event", it subscribes to live Faye updates that refresh the
 * description and the viewer count. onDestroyView drops these subscriptions and every view
 * reference.
 */
package com.telraren.eitvplay.player.media;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.Program;
import com.telraren.eitvcloudapi.model.Property;
import com.telraren.eitvcloudapi.model.customfields.CustomField;
import com.telraren.eitvcloudapi.model.customfields.CustomFieldsList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.download.DownloadActionListener;
import com.telraren.eitvplay.download.MediaDownloadFragment;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.faye.ChannelMessage;
import com.telraren.eitvplay.faye.FayeManager;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.userinterface.html.HtmlWebViewFragment;
import com.telraren.eitvplay.userinterface.html.UrlListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;
import java.util.Locale;

public class MediaInfoFragment extends BaseFragment implements Callback, FayeManager.FayeListener, UrlListener {

    /**
     * The root layout, which receives the theme background and is passed to clearViews on
     * teardown.
     */
    private View container;
    private AppCompatTextView nameText;
    private AppCompatTextView timeAgoText;
    private AppCompatImageView viewIcon;
    private AppCompatTextView viewCountText;
    private AppCompatImageView descButton;
    private AppCompatTextView descText;
    private LinearLayout webviewLayout;
    private LinearLayout customFieldsLayout;

    // Passed on to the download fragment.
    private DownloadActionListener likeCallback;
    
    /**
     * Only one of media and program is expected at a time; onCreateView checks media first.
     */
    private GeneralMedia media;
    private Program program;

    // HTML Description and URL press
    private HtmlWebViewFragment htmlFragment;
    /**
     * Receives URL taps that the HTML description forwards through onUrlSelected; taps are dropped
     * while it is null.
     */
    private UrlListener htmlListener;


    private Instance instance;
    private User user;

    /**
     * The download fragment gets instance, user, media info and listener before it is attached. It
     * goes into media_info_like_frag_layout, the same container the rating fragment uses, so both
     * can sit there together.
     */
    private void showLikeFragment () {
        MediaDownloadFragment likeFragment = new MediaDownloadFragment();
        likeFragment.onInstanceUpdated(instance);
        likeFragment.setUser(user);
        likeFragment.setMediaInfo(media.info);
        likeFragment.setListener(likeCallback);
        FragmentTransaction manager = getChildFragmentManager().beginTransaction();
        manager.add(R.id.media_info_like_frag_layout, likeFragment);
        manager.commit();
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a malformed color string, so the
     * instance's color_body_font and color_body_bg must be valid color strings when the theme is
     * on.
     */
    private void applyColors () {
        if (instance != null) {
            if (ThemeUtils.isThemeEnabled()) {

                int color = Color.parseColor(instance.instanceInfo.color_body_font);
                int bgColor = Color.parseColor(instance.instanceInfo.color_body_bg);

                // set the background
                container.setBackgroundColor(bgColor);

                nameText.setTextColor(color);
                descText.setTextColor(color);
                timeAgoText.setTextColor(color);
                viewCountText.setTextColor(color);
                viewIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                descButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        // The HTML description is shown whether or not the theme is enabled, so this method also
        // runs when theming is off.
        if (media != null && media.info.html_description != null && !media.info.html_description.isEmpty()) {
            showHtmlDescription(media.info.html_description);
        }
    }

    /**
     * Both branches produce a MediaLikesFragment subclass. Here program wins over media, which is
     * the reverse of the order onCreateView uses.
     */
    private void showRatingFragment () {

        MediaLikesFragment f;

        if (program != null) {
            ProgramDetailFragment progFrag = new ProgramDetailFragment();
            progFrag.setProgram(program);
            f = progFrag;
        }
        else {
            MediaDetailFragment mediaFrag = new MediaDetailFragment();
            mediaFrag.setMedia(media);
            f = mediaFrag;
        }

        f.onInstanceUpdated(instance);
        f.setUser(user);

        FragmentTransaction manager = getChildFragmentManager().beginTransaction();
        manager.add(R.id.media_info_like_frag_layout, f);
        manager.commit();
    }

    /**
     * Each check returns early. For example, with a user, instance app_download true, media
     * app_download false, archive_download true, tvod_enabled true and tvod_user false, nothing is
     * added. The same case with tvod_user true adds the download fragment.
     */
    private void showLikeIfAllowed () {
        if (user == null) {
            return;
        }
        // If downloads is off, don't show the like button.
        if (!instance.instanceInfo.app_download) {
            return;
        }
        // Neither app download nor archive download is available.
        if (!media.info.app_download && !media.info.archive_download) {
            return;
        }

        if (media.info.tvod_enabled) {
            // If the user has tvod access, show the like fragment.
            if (media.info.tvod_user) {
                showLikeFragment();
            }
        }
        else {
            // If TVOD is disabled, download should be visible for everyone.
            showLikeFragment();
        }
    }

    /**
     * Runs once from onCreateView. Children are added and subscriptions are made here, so calling
     * it again would stack duplicate fragments.
     */
    private void configureMedia () {

        Log.d("MEDIA_INFO", "CONFIGURE MEDIA INFO");

        if (media != null && media.info != null) {
            nameText.setText(media.info.name.toUpperCase());
            descText.setText(media.info.description);
            timeAgoText.setText(media.info.time_ago_in_words);

            // When neither plain nor HTML description has text, the arrow is hidden and both click
            // listeners are removed, so tapping the name does nothing.
            if ((media.info.description == null || media.info.description.isEmpty())
                    && (media.info.html_description == null || media.info.html_description.isEmpty()) ) {
                descButton.setVisibility(View.GONE);
                nameText.setOnClickListener(null);
                descButton.setOnClickListener(null);
            } else {
                // The toggle uses descText visibility as the single open or closed state for all
                // description views.
                View.OnClickListener descButtonListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (descText.getVisibility() == View.VISIBLE) {
                            collapseDescription();
                        } else {
                            expandDescription();
                        }
                    }
                };
                nameText.setOnClickListener(descButtonListener);
                descButton.setOnClickListener(descButtonListener);
            }

            // show rating fragment
            if (media.info.rating_perm) {
                showRatingFragment();
            }

            showLikeIfAllowed();

            // Custom field definitions are fetched only when the media carries properties. The
            // reply arrives in onResponse at the end of this class.
            if (media.info.properties != null && !media.info.properties.isEmpty()) {
                HttpRequester.requestCustomFields(this, media.info.collection);
            }

            // Colors are applied after the child fragments are queued; this call also starts the
            // HTML description if there is one.
            applyColors();

            // Check if media is an Event. If it is,
            // open Faye connection and listen to it.
            if (media.info.type.equals("event")) {
                FayeManager faye = FayeManager.getInstance();

                // Three subscriptions, all reporting to this fragment, feed onView and
                // onDescription. They are released through disconnectAll in onDestroyView.
                faye.subscribeViewers(media.info.id, this, user);
                faye.subscribeDescription(media.info.id, this, user);
                faye.subscribePlayer(media.info.id, this, user);

                // Hide the views info in the player.
                viewIcon.setVisibility(View.GONE);
                viewCountText.setVisibility(View.GONE);

                // Events open with the description expanded, unlike other media, which start
                // collapsed.
                expandDescription();
            }
            else {
                viewIcon.setVisibility(View.VISIBLE);
                // %d with the default locale adds no digit grouping, so 1234 views display as
                // "1234".
                viewCountText.setText(String.format(Locale.getDefault(), "%d", media.info.views));
            }
        }
    }

    /**
     * Requires program and program.info to be non-null. Programs get no age text and no live
     * subscriptions.
     */
    private void configureProgram () {
        nameText.setText(program.info.name.toUpperCase());
        descText.setText(program.info.description);

        // Only the plain description decides here, and no listeners are cleared in the empty case,
        // unlike configureMedia.
        if (program.info.description == null || program.info.description.isEmpty()) {
            descButton.setVisibility(View.GONE);
        }
        else {
            View.OnClickListener descButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (descText.getVisibility() == View.VISIBLE) {
                        collapseDescription();
                    } else {
                        expandDescription();
                    }
                }
            };
            nameText.setOnClickListener(descButtonListener);
            descButton.setOnClickListener(descButtonListener);
        }

        // remove the time ago.
        timeAgoText.setVisibility(View.GONE);

        // show rating fragment
        if (program.info.rating_perm) {
            showRatingFragment();
        }

        if (program.info.properties != null && !program.info.properties.isEmpty()) {
            HttpRequester.requestCustomFields(this, program.info.collection);
        }

        viewIcon.setVisibility(View.VISIBLE);
        viewCountText.setText(String.format(Locale.getDefault(), "%d", program.info.views));

        applyColors();
    }

    /**
     * The first call creates the web view fragment, puts it in webviewLayout and adds that
     * transaction to the back stack. Later calls reuse the same fragment and only swap its content
     * and reload it.
     */
    private void showHtmlDescription (String htmlContent) {
        if (htmlFragment == null) {
            htmlFragment = new HtmlWebViewFragment();
            htmlFragment.onInstanceUpdated(instance);
            htmlFragment.setHtmlContent(htmlContent);
            htmlFragment.setListener(this);
            FragmentTransaction manager = getChildFragmentManager().beginTransaction();
            manager.replace(webviewLayout.getId(), htmlFragment);
            manager.addToBackStack(null);
            manager.commit();
        }
        else {
            htmlFragment.setHtmlContent(htmlContent);
            htmlFragment.reload();
        }
    }

    /**
     * The description text, HTML view and custom fields always hide and show together, and the
     * arrow icon tracks their state.
     */
    private void collapseDescription () {
        descText.setVisibility(View.GONE);
        descButton.setImageResource(R.drawable.down_arrow);
        webviewLayout.setVisibility(View.GONE);
        customFieldsLayout.setVisibility(View.GONE);
    }

    private void expandDescription () {
        descText.setVisibility(View.VISIBLE);
        descButton.setImageResource(R.drawable.up_arrow);
        webviewLayout.setVisibility(View.VISIBLE);
        customFieldsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Used after a live description update. It reapplies only the text fields and the HTML, so the
     * fragments and subscriptions from configureMedia are not created again.
     */
    private void refreshMedia () {
        nameText.setText(media.info.name.toUpperCase());
        descText.setText(media.info.description);
        timeAgoText.setText(media.info.time_ago_in_words);

        if (media.info.html_description != null && !media.info.html_description.isEmpty()) {
            showHtmlDescription(media.info.html_description);
        }
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.media_info_frag_layout, container, false);
        this.container = rootView.findViewById(R.id.media_info_main_layout);
        nameText = rootView.findViewById(R.id.media_info_name);
        timeAgoText = rootView.findViewById(R.id.media_info_time_ago);
        viewIcon = rootView.findViewById(R.id.media_info_view_icon);
        viewCountText = rootView.findViewById(R.id.media_info_view_count);
        descButton = rootView.findViewById(R.id.media_info_desc_btn);
        descText = rootView.findViewById(R.id.media_info_desc);
        webviewLayout = rootView.findViewById(R.id.media_info_webview_layout);
        customFieldsLayout = rootView.findViewById(R.id.media_info_custom_fields_layout);

        // All description views start hidden, so the first tap on the name or arrow expands them.
        descText.setVisibility(View.GONE);
        webviewLayout.setVisibility(View.GONE);
        customFieldsLayout.setVisibility(View.GONE);

        // With neither model set, the layout stays empty and unconfigured.
        if (media != null) {
            configureMedia();
        } else if (program != null) {
            configureProgram();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        clearViews(container);
        FayeManager faye = FayeManager.getInstance();
        // The shared FayeManager is told to disconnectAll, which pairs with the event
        // subscriptions made in configureMedia.
        faye.disconnectAll();

        // The model and listeners are cleared along with the views, so the host must supply media
        // or program again before the view is recreated.
        instance = null;
        user = null;
        media = null;
        program = null;
        htmlFragment = null;
        this.container = null;
        nameText = null;
        timeAgoText = null;
        viewIcon = null;
        viewCountText = null;
        descButton = null;
        descText = null;
        webviewLayout = null;
        customFieldsLayout = null;
        htmlListener = null;

        rootView = null;
    }

    @Override
    public void onInstanceUpdated(Instance instance) {
        this.instance = instance;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    public void setLikeCallback(DownloadActionListener callback) {
        this.likeCallback = callback;
    }

    public void setHtmlListener(UrlListener htmlListener) {
        this.htmlListener = htmlListener;
    }

    public void setMedia(GeneralMedia media) {
        Log.d("MEDIA_INFO", "SET MEDIA INFO");
        this.media = media;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    /**
     * HTML Description
     */
    @Override
    public void onUrlSelected(String url) {
        if (htmlListener != null) {
            htmlListener.onUrlSelected(url);
        }
    }

    /**
     * FAYE LISTENER
     */

    @Override
    public void onDescription() {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, Throwable throwable) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A failed or empty response leaves the body null, and such a response is skipped
                // so media keeps its current value.
                GeneralMedia newMedia = (GeneralMedia) response.body();
                if (newMedia == null || newMedia.info == null) {
                    return;
                }
                media = newMedia;
                refreshMedia();
            }
        };

        HttpRequester.requestMedia(callback, media.info.collection, media.info.id, 1, false, false);

        Activity act = getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (descText != null) {
                        expandDescription();
                    }
                }
            });
        }
    }

    @Override
    public void onView(int count) {
        Activity act = getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (viewCountText != null) {
                        viewCountText.setVisibility(View.VISIBLE);
                        viewCountText.setText(String.format(Locale.getDefault(), "%d %s", count, getString(R.string.watching_now)));
                    }
                }
            });
        }
    }

    @Override
    public void onComment() {

    }

    @Override
    public void onPublished() {

    }

    @Override
    public void onTerminated() {

    }

    @Override
    public void onMessage(ChannelMessage message) {

    }

    @Override
    public void onFailure(Call call, Throwable throwable) {

    }

    /**
     * Handles only the custom fields reply; bodies of other types and unsuccessful responses are
     * ignored. It does nothing once the view is destroyed or when the list is empty. The text
     * color comes from the theme, otherwise from general_text_color, and stays 0 if neither is
     * available. The properties come from media, or from program when media is absent. The
     * language is "" without an instance.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            if (response.body() instanceof CustomFieldsList) {
                CustomFieldsList customFieldsList = (CustomFieldsList) response.body();
                if (customFieldsLayout != null && customFieldsList.customFieldsList.size() > 0) {
                    int color = 0;
                    if (ThemeUtils.isThemeEnabled()) {
                        color = Color.parseColor(instance.instanceInfo.color_body_font);
                    }
                    else if (getActivity() != null) {
                        color = getActivity().getResources().getColor(R.color.general_text_color);
                    }

                    List<Property> propertyList = null;

                    if (media != null) {
                        propertyList = media.info.properties;
                    }
                    else if (program != null) {
                        propertyList = program.info.properties;
                    }

                    String lang = "";

                    if (instance != null) {
                        lang = instance.instanceInfo.language;
                    }

                    CustomField.buildCustomFields(getContext(), propertyList, customFieldsList, customFieldsLayout, lang, color);
                }
            }
        }
    }
}
