/*
 * Shows a collapsible header for a media entry: name, item count, description, optional HTML and
 * custom fields. setMediaInfo must run before the view is created; with no info the view is
 * hidden. Tapping the name or the arrow switches between collapsed and expanded. Expanding with
 * HTML attaches a child HtmlWebViewFragment, whose link taps are forwarded to htmlListener. When
 * the info has properties, field definitions are requested, and the reply is built into
 * customFieldsLayout.
 */
package com.telraren.eitvplay.player.media;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.customfields.CustomField;
import com.telraren.eitvcloudapi.model.customfields.CustomFieldsList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.userinterface.html.HtmlWebViewFragment;
import com.telraren.eitvplay.userinterface.html.UrlListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Locale;

public class MediaTopInfoFragment extends BaseFragment implements Callback, UrlListener{

    private View view;
    private Instance instance;
    /**
     * The field is kept so that later expands find the fragment already added and reuse it.
     */
    private HtmlWebViewFragment htmlFragment;
    /**
     * Read once in onCreateView; when it is null, the whole view stays hidden.
     */
    private TopInfo mediaInfo;
    private LinearLayout topLayout;
    private AppCompatTextView nameText;
    private AppCompatTextView countText;
    private AppCompatTextView descText;
    private LinearLayout webviewLayout;
    private LinearLayout customFieldsLayout;
    private AppCompatImageView descButton;
    /**
     * Receives URLs tapped inside the HTML content; taps are dropped while it is null.
     */
    private UrlListener htmlListener;

    private void applyColors() {
        if (instance != null && ThemeUtils.isThemeEnabled()) {
            // The header background and text colors come from the instance's header color strings;
            // parseColor throws IllegalArgumentException on a string it cannot parse.
            int color = Color.parseColor(instance.instanceInfo.color_header_bg);
            int fontColor = Color.parseColor(instance.instanceInfo.color_header_font);
            this.topLayout.setBackgroundColor(color);
            this.nameText.setTextColor(fontColor);
            this.countText.setTextColor(fontColor);
            this.descText.setTextColor(fontColor);
            this.descButton.setColorFilter(fontColor, PorterDuff.Mode.SRC_IN);
            this.webviewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The HTML fragment is created and committed only when none is attached, so later expands reuse
     * it and keep its first content until it is removed.
     */
    private void loadWebView(String html) {
        if (htmlFragment == null || !htmlFragment.isAdded()) {
            htmlFragment = new HtmlWebViewFragment();
            htmlFragment.onInstanceUpdated(instance);
            htmlFragment.setHtmlContent(html);
            htmlFragment.setListener(this);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(this.webviewLayout.getId(), htmlFragment);
            // Once this entry is popped and the fragment is no longer added, the next expand
            // builds a new fragment.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private void collapseDescription() {
        // Hides every expanded part and switches the arrow to point down.
        this.descText.setVisibility(View.GONE);
        this.descButton.setImageResource(R.drawable.down_arrow);
        this.webviewLayout.setVisibility(View.GONE);
        this.customFieldsLayout.setVisibility(View.GONE);
    }

    private void expandDescription() {
        // Shows the description, HTML area and fields, and switches the arrow to point up.
        this.descText.setVisibility(View.VISIBLE);
        this.descButton.setImageResource(R.drawable.up_arrow);
        this.webviewLayout.setVisibility(View.VISIBLE);
        this.customFieldsLayout.setVisibility(View.VISIBLE);
        // The web view loads only on an expand with non-empty HTML, so collapsed headers
        // never build it.
        if (mediaInfo != null && mediaInfo.html != null && (!mediaInfo.html.isEmpty())){
            loadWebView(mediaInfo.html);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.top_info_frag_layout, container, false);
        topLayout = view.findViewById(R.id.top_info_main_layout);
        nameText = view.findViewById(R.id.top_info_name);
        countText = view.findViewById(R.id.top_info_count);
        descText = view.findViewById(R.id.top_info_desc);
        webviewLayout = view.findViewById(R.id.top_info_webview_layout);
        customFieldsLayout = view.findViewById(R.id.top_info_custom_fields_layout);
        descButton = view.findViewById(R.id.top_info_desc_btn);
        // Without info, the view is inflated but hidden, and no listeners or requests are set up.
        if (mediaInfo == null) {
            view.setVisibility(View.GONE);
            return view;
        }
        nameText.setText(mediaInfo.name);
        // Chooses the count label. For example, a count of 3 gives "3" plus the media_s string, a
        // count of 1 or 0 uses the media string, and a negative count hides the label.
        if (mediaInfo.count > 1) {
            String suffix = getString(R.string.media_s);
            countText.setText(String.format(Locale.getDefault(), "%d %s", mediaInfo.count, suffix));
        } else if (mediaInfo.count < 0){
            countText.setVisibility(View.GONE);
        } else {
            String suffix = getString(R.string.media);
            countText.setText(String.format(Locale.getDefault(), "%d %s", mediaInfo.count, suffix));
        }
        nameText.setText(mediaInfo.name);
        nameText.requestFocusFromTouch();
        descText.setText(mediaInfo.description);
        descText.setVisibility(View.GONE);
        View.OnClickListener mediaNameListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description's visibility is the only toggle state, so both the name and the
                // arrow flip the same state.
                if (descText.getVisibility() == View.VISIBLE) {
                    collapseDescription();
                } else {
                    expandDescription();
                }
            }
        };
        nameText.setOnClickListener(mediaNameListener);
        descButton.setOnClickListener(mediaNameListener);
        customFieldsLayout.setVisibility(View.GONE);

        // Custom fields are requested by the info's id only when properties is non-empty; the
        // reply arrives in onResponse.
        if (mediaInfo.properties != null && !mediaInfo.properties.isEmpty()) {
            HttpRequester.requestCustomFields(this, mediaInfo.id);
        }

        applyColors();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clearViews runs on the top layout before the references are cleared.
        clearViews(topLayout);
        view = null;
        instance = null;
        mediaInfo = null;
        htmlFragment = null;
        topLayout = null;
        nameText = null;
        countText = null;
        descText = null;
        webviewLayout = null;
        customFieldsLayout = null;
        descButton = null;
        htmlListener = null;
    }

    @Override
    public void onInstanceUpdated(Instance instance) {
        this.instance = instance;
    }

    public void setHtmlListener(UrlListener listener) {
        this.htmlListener = listener;
    }

    public void setMediaInfo(TopInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Only successful CustomFieldsList replies are used; other bodies are ignored, and
        // onFailure does nothing.
        if (response.isSuccessful()) {
            if (response.body() instanceof CustomFieldsList) {
                CustomFieldsList list = (CustomFieldsList) response.body();
                Activity a = getActivity();
                // Fields are built only for a non-empty list while an activity is attached. The
                // language stays empty when no instance is set.
                if (list.customFieldsList.size() > 0 && a != null) {
                    String lang = "";
                    if (instance != null)
                        lang = instance.instanceInfo.language;
                    CustomField.buildCustomFields(a.getApplicationContext(), mediaInfo.properties, list, customFieldsLayout, lang, a.getResources().getColor(R.color.top_info_general_text));
                }
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {

    }

    @Override
    public void onUrlSelected(String url) {
        if (htmlListener != null) {
            htmlListener.onUrlSelected(url);
        }
    }
}
