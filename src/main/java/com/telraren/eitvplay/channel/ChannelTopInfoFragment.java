/*
 * Shows a channel's header: its name, a collapsible description, an optional embedded HTML
 * description, custom fields and a follow button for logged-in users. The channel must be given
 * through setChannelInfo before the view is created. The fragment is the Retrofit callback for
 * both requests it sends, the custom field definitions and the subscription toggle, so onResponse
 * tells the two apart by body type. The follow button is disabled while a subscription request is
 * in flight and re-enabled by onFailure or onResponse.
 */
package com.telraren.eitvplay.channel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.customfields.CustomField;
import com.telraren.eitvcloudapi.model.customfields.CustomFieldsList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.DefaultPostResponse;

import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.fragments.BaseMediaFragment;
import com.telraren.eitvplay.userinterface.html.HtmlWebViewFragment;
import com.telraren.eitvplay.userinterface.html.UrlListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChannelTopInfoFragment extends BaseMediaFragment implements Callback {

    /**
     * Read only at view creation and in the callbacks; when null the header shows only themed,
     * empty views and no request is sent.
     */
    private ChannelInfo channelInfo;
    private AppCompatTextView nameText;
    private AppCompatTextView descText;
    private LinearLayout mainLayout;
    private LinearLayout descLayout;
    private AppCompatButton followButton;
    private AppCompatImageView openDescIcon;
    private LinearLayout customFieldsLayout;
    /**
     * Handed to the embedded HTML fragment only in onCreateView, so it has to be set before the
     * view is built.
     */
    private UrlListener htmlCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.channel_top_info_fagment, container, false);

        Context c = getContext();

        // Without a context no view is returned at all, before any lookup or styling.
        if (c == null) {
            return null;
        }

        nameText = rootView.findViewById(R.id.channel_top_info_name);
        descText = rootView.findViewById(R.id.channel_top_info_desc_text);
        mainLayout = rootView.findViewById(R.id.channel_top_info_main_layout);
        descLayout = rootView.findViewById(R.id.channel_top_info_desc);
        followButton = rootView.findViewById(R.id.channel_top_info_desc_follow);
        openDescIcon = rootView.findViewById(R.id.channel_top_info_open_desc);
        customFieldsLayout = rootView.findViewById(R.id.channel_top_info_custom_fields);

        // Styling runs before the null check, so background and text colors apply even when there
        // is no channel.
        applyStyle(getInstance());

        if (channelInfo == null) {
            descLayout.setVisibility(View.GONE);
            openDescIcon.setSelected(false);
            return rootView;
        }

        nameText.setText(channelInfo.name);
        descText.setText(channelInfo.description);

        // The description starts collapsed on every view creation; the header tap below toggles
        // it.
        descLayout.setVisibility(View.GONE);

        // Subscribing is only offered to a logged-in user
        if (getUser() != null) {
            followButton.setTag(channelInfo);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the opposite of the current state, e.g. subscribed false requests
                    // true; the button stays disabled until a reply or failure, which blocks a
                    // second request in flight.
                    HttpRequester.subscribeChannel(ChannelTopInfoFragment.this, channelInfo.id, !channelInfo.subscribed);
                    followButton.setEnabled(false);
                }
            });
            followButton.setVisibility(View.VISIBLE);
        } else {
            followButton.setVisibility(View.GONE);
        }

        // Tapping the header expands or collapses the description
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (descLayout.getVisibility() == View.VISIBLE) {
                    descLayout.setVisibility(View.GONE);
                    openDescIcon.setSelected(false);
                } else {
                    descLayout.setVisibility(View.VISIBLE);
                    openDescIcon.setSelected(true);
                }
            }
        });

        // Hidden until field definitions arrive; they are only requested when the channel has
        // property values to map onto them.
        customFieldsLayout.setVisibility(View.GONE);
        if (channelInfo.properties != null &&
                !channelInfo.properties.isEmpty()) {

            HttpRequester.requestCustomFields(this, channelInfo.collection);
        }

        LinearLayout htmlLayout = rootView.findViewById(R.id.channel_top_info_html_desc);

        if (channelInfo.html_description != null &&
                !channelInfo.html_description.isEmpty()) {

            // The HTML is shown in a child fragment added into htmlLayout, themed with the current
            // instance, full width, with links passed to htmlCallback.
            HtmlWebViewFragment htmlFragment = new HtmlWebViewFragment();
            htmlFragment.onInstanceUpdated(getInstance());
            htmlFragment.setHtmlContent(channelInfo.html_description);
            htmlFragment.setListener(htmlCallback);
            htmlFragment.setFullWidth(true);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(htmlLayout.getId(), htmlFragment);
            transaction.commit();
        } else {
            htmlLayout.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Does nothing; the header content comes only from setChannelInfo and onCreateView.
     */
    @Override
    public void reload() {

    }

    @Override
    public void onDestroy() {
        // Views are cleared and references dropped before super.onDestroy(), so a late network reply
        // finds channelInfo null and is ignored by onResponse.
        clearViews(mainLayout);
        channelInfo = null;
        descLayout = null;
        followButton = null;
        openDescIcon = null;
        customFieldsLayout = null;
        htmlCallback = null;
        super.onDestroy();
    }

    /**
     * Themes the background and texts, then sets the follow button's text, background and style
     * from the subscription state; without a channel only the first part runs.
     */
    public void applyStyle(Instance instance) {
        ThemeUtils.setBodyBackground(mainLayout, instance);
        ThemeUtils.setBodyTextColor(nameText, instance);
        ThemeUtils.setBodyTextColor(descText, instance);

        if (channelInfo != null) {
            if (channelInfo.subscribed) {
                followButton.setText(getString(R.string.cancel_subscription));
                followButton.setBackground(getResources().getDrawable(R.drawable.round_negative_red_button_background));
                ThemeUtils.styleAccentButton(followButton, instance);
            } else {
                followButton.setText(getString(R.string.subscribe));
                followButton.setBackground(getResources().getDrawable(R.drawable.round_confirm_button_background));
                ThemeUtils.stylePrimaryButton(followButton, instance);
            }
        }
    }

    /**
     * A transport failure only re-enables the button; the subscription state and custom fields
     * stay as they were.
     */
    @Override
    public void onFailure(Call call, Throwable throwable) {
        if (followButton != null) {
            followButton.setEnabled(true);
        }
    }

    public void setChannelInfo(ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    public void setHtmlCallback(UrlListener htmlCallback) {
        this.htmlCallback = htmlCallback;
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Any unsuccessful HTTP status re-enables the button, whichever of the two requests it
        // answers.
        if (!response.isSuccessful() && followButton != null) {
            followButton.setEnabled(true);
        }
        // Both branches below need channelInfo, which onDestroy clears.
        if (response.isSuccessful() && channelInfo != null) {

            if (response.body() instanceof CustomFieldsList) {
                CustomFieldsList customFields = (CustomFieldsList) response.body();

                // Fields are built from the channel's properties and the returned definitions, in
                // the instance language with a fixed text color; an empty definition list leaves
                // the layout hidden.
                if (customFields.customFieldsList.size() > 0) {
                    CustomField.buildCustomFields(getContext(), channelInfo.properties, customFields, customFieldsLayout,
                            getInstance().instanceInfo.language,
                            getResources().getColor(R.color.channel_top_info_text));
                    customFieldsLayout.setVisibility(View.VISIBLE);
                }
            }

            if (response.body() instanceof DefaultPostResponse) {
                // The subscription state only flips when the server accepted the request
                if (response.code() == 200) {
                    channelInfo.subscribed = !channelInfo.subscribed;
                }

                // The button is redrawn from the state even when it did not flip, e.g. a 204 reply
                // keeps the old text; without a context only the re-enable below runs.
                Context c = getContext();
                if (c != null) {
                    if (channelInfo.subscribed) {
                        followButton.setText(getString(R.string.cancel_subscription));
                        followButton.setBackground(c.getResources().getDrawable(R.drawable.general_red_button_background));
                        ThemeUtils.styleAccentButton(followButton, getInstance());
                    } else {
                        followButton.setText(getString(R.string.subscribe));
                        followButton.setBackground(c.getResources().getDrawable(R.drawable.general_confirm_button_background));
                        ThemeUtils.stylePrimaryButton(followButton, getInstance());
                    }
                }

                followButton.setEnabled(true);
            }
        }
    }
}
