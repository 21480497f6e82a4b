/*
 * Shows one achievement in detail: its name, points and plain description, plus optional web views
 * for a certificate and an HTML description. onCreateView reads the achievement, user, instance,
 * HTML listener and download listener straight from fields, so they must come in through the
 * setters, setUser and onInstanceUpdated before the view is created. The certificate and HTML
 * content are each hosted in a child HtmlWebViewFragment placed into a container of the layout.
 * Once content is in place, applyInstanceStyle colours the texts and the download button from the
 * instance theme.
 */
package com.telraren.eitvplay.edituser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Achievement;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.userinterface.html.HtmlWebViewFragment;
import com.telraren.eitvplay.userinterface.html.UrlListener;
import com.telraren.eitvplay.userinterface.widgets.FixedAspectRatioFrameLayout;

import java.util.Locale;

public class AchievementDetailFragment extends BaseFragment {
    private User user;
    private Instance instance;
    /**
     * Passed to every child web fragment created here; it may be null.
     */
    private UrlListener htmlConfig;
    /**
     * Checked when the button is tapped; if it is null, the download button does nothing.
     */
    private DownloadListener downloadListener;
    private Achievement achievement;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_achievement_detail, container, false);

        AppCompatTextView name = rootView.findViewById(R.id.achievement_detail_name);
        AppCompatTextView points = rootView.findViewById(R.id.achievement_detail_points);
        AppCompatTextView download = rootView.findViewById(R.id.achievement_detail_download);
        AppCompatTextView desc = rootView.findViewById(R.id.achievement_detail_desc);

        LinearLayout htmlDescLayout = rootView.findViewById(R.id.achievement_detail_htm_desc);

        // The cast throws if the layout view is not a FixedAspectRatioFrameLayout; after that,
        // only FrameLayout methods are used on it.
        FrameLayout certificate = (FixedAspectRatioFrameLayout) rootView.findViewById(R.id.achievement_detail_web_certificate);

        // achievement must already be set, or this dereference throws.
        name.setText(achievement.name);

        // The certificate branch needs both the instance certificate flag and an unlocked
        // achievement; every other case, including an unlocked achievement on an instance without
        // certificates, takes the blocked-style else branch.
        if (instance.instanceInfo.achievement_certificate
                && !achievement.blocked) {
            HtmlWebViewFragment webFragment = new HtmlWebViewFragment();
            webFragment.onInstanceUpdated(instance);
            webFragment.setListener(htmlConfig);
            // Certificate page URL is the server base + "users/" + user id + "/achievements/" +
            // achievement id + "/play"; user.userInfo must be set.
            webFragment.setUrl(HttpRequester.SERVER_ADDR_HTTPS + "users/"
                    + user.userInfo.id + "/achievements/" + achievement.id + "/play");

            // Using the child fragment manager ties the web fragment to this fragment's life, and
            // replace swaps out any fragment already in the container.
            androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(certificate.getId(), webFragment);
            transaction.commit();

            certificate.setVisibility(View.VISIBLE);

            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (downloadListener != null) {
                        // This PDF URL matches the certificate page URL except that it ends in
                        // ".pdf" instead of "/play"; it is built only when tapped.
                        String url = HttpRequester.SERVER_ADDR_HTTPS + "users/"
                                + user.userInfo.id + "/achievements/" + achievement.id + ".pdf";
                        // Arguments follow DownloadListener.startDownload in order: message, the
                        // "cert_" file name prefix, the achievement id as code, and the URL.
                        downloadListener.startDownload(getString(R.string.downloading_certificate), "cert_", achievement.id, url);
                    }
                }
            });
            download.setVisibility(View.VISIBLE);

            points.setText(String.format(Locale.getDefault(), "+%d", achievement.points));
            points.setEnabled(true);

        } else {
            certificate.setVisibility(View.GONE);
            download.setVisibility(View.GONE);

            // The blocked form appends the localized blocked label; for example, 5 points shows
            // "+5 " followed by that label.
            points.setText(String.format(Locale.getDefault(), "+%d %s", achievement.points, getString(R.string.achievement_blocked)));
            points.setEnabled(true);
            // In this branch the points view ends up disabled, so its disabled text state applies.
            points.setEnabled(false);
        }

        desc.setText(achievement.description);

        // The HTML description appears only when it is non-null and non-empty; otherwise its
        // container is hidden.
        if (achievement.html_description != null && !achievement.html_description.isEmpty()) {
            HtmlWebViewFragment webFragment = new HtmlWebViewFragment();
            webFragment.onInstanceUpdated(instance);
            webFragment.setListener(htmlConfig);
            // Here the child fragment renders the given HTML string instead of loading a URL.
            webFragment.setHtmlContent(achievement.html_description);

            androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(htmlDescLayout.getId(), webFragment);
            transaction.commit();

            htmlDescLayout.setVisibility(View.VISIBLE);
        } else {
            htmlDescLayout.setVisibility(View.GONE);
        }

        // Runs after all content is set, using the instance stored by onInstanceUpdated.
        applyInstanceStyle(instance);

        return rootView;
    }

    @Override
    public void onInstanceUpdated(Instance instance) {
        this.instance = instance;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Looks the views up again from rootView, so it can run only after onCreateView has set
     * rootView. Here points get the body colour, not the accent colour used in the list rows.
     */
    public void applyInstanceStyle(Instance instance) {
        AppCompatTextView name = rootView.findViewById(R.id.achievement_detail_name);
        AppCompatTextView points = rootView.findViewById(R.id.achievement_detail_points);
        AppCompatTextView download = rootView.findViewById(R.id.achievement_detail_download);
        AppCompatTextView desc = rootView.findViewById(R.id.achievement_detail_desc);

        ThemeUtils.setBodyTextColor(name, instance);
        ThemeUtils.setBodyTextColor(points, instance);
        ThemeUtils.setBodyTextColor(desc, instance);

        ThemeUtils.styleButtonBar(download, instance);
    }

    public void setAchievement(Achievement achievement) {
        this.achievement = achievement;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setHtmlConfig(UrlListener htmlConfig) {
        this.htmlConfig = htmlConfig;
    }
}
