/*
 * Shows one user group: icon, name, description, a line of plan prices, an optional HTML
 * description in a child fragment, a subscribe button and a paged channel list. The instance, user
 * and group must be set before the view is created. A signed-in, non-privileged user first has
 * every page of their subscriptions fetched; only after the last page, or a failure, does
 * bindUserGroup fill the views and choose the button state. bindUserGroup also requests the first
 * channel page, which onResponse appends to ChannelAdapter, and loadMore fetches later pages.
 */
package com.telraren.eitvplay.usergroup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Pagination;
import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.Subscriptions;
import com.telraren.eitvcloudapi.model.UserGroup;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.channel.ChannelListener;
import com.telraren.eitvplay.callbacks.LoadMoreListener;
import com.telraren.eitvplay.fragments.BaseMediaFragment;
import com.telraren.eitvplay.userinterface.html.HtmlWebViewFragment;
import com.telraren.eitvplay.userinterface.html.UrlListener;

import java.util.Locale;

public class UserGroupFragment extends BaseMediaFragment
        implements retrofit2.Callback, LoadMoreListener, UrlListener {

    private NestedScrollView mainLayout;
    private LinearLayout infoLayout;
    private ProgressBar progressBar;

    private AppCompatImageView iconView;
    private AppCompatTextView nameView;
    private AppCompatTextView durationView;
    private AppCompatTextView descView;
    private AppCompatButton subscribeButton;

    private LinearLayout htmlLayout;
    private RecyclerView channelsView;

    private ChannelAdapter channelAdapter;
    private ChannelListener channelClickListener;
    private UserGroupActionListener actionListener;
    private UrlListener htmlListener;

    private User user;
    private UserGroupInfo userGroupInfo;

    /**
     * Pagination of the channel list, replaced by each UserGroup reply.
     */
    private Pagination pagination;
    /**
     * All subscription entries loaded so far, merged across pages; it stays null until the first
     * reply.
     */
    private Subscriptions subscriptions;
    private Instance instance;

    /**
     * Starts as an empty string so the equals checks below also work when no user is set, and then
     * it matches none of the privileged roles.
     */
    private String permission = "";
    private boolean privileged = false;

    @Override
    public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_group_fragment_layout, container, false);

        mainLayout = rootView.findViewById(R.id.user_group_main_layout);
        infoLayout = rootView.findViewById(R.id.user_group_fragment_info_layout);
        progressBar = rootView.findViewById(R.id.user_group_fragment_progress);

        iconView = rootView.findViewById(R.id.user_group_fragment_icon);
        nameView = rootView.findViewById(R.id.user_group_fragment_name);
        durationView = (AppCompatTextView)
                rootView.findViewById(R.id.user_group_fragment_duration);
        descView = rootView.findViewById(R.id.user_group_fragment_desc);
        subscribeButton = (AppCompatButton)
                rootView.findViewById(R.id.user_group_fragment_subscribe);
        htmlLayout = rootView.findViewById(R.id.user_group_fragment_html);
        channelsView = rootView.findViewById(R.id.user_group_fragment_channels);

        channelsView.setLayoutManager(new LinearLayoutManager(getContext()));
        channelsView.setNestedScrollingEnabled(false);

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) {
                    actionListener.onSubscribeClick(userGroupInfo, null);
                }
            }
        });
        subscribeButton.setVisibility(View.GONE);

        // The instance and user are read here, so onInstanceUpdated and setUser must be called
        // before the view is built.
        channelAdapter = new ChannelAdapter(instance, user);
        channelAdapter.setChannelListener(channelClickListener);
        channelAdapter.setSelectionListener(this);
        channelsView.setAdapter(channelAdapter);

        if (user != null) {
            permission = user.userInfo.permission;
        }

        // The roles publisher, admin and custom count as privileged. Such users skip the
        // subscriptions fetch, and whenever subscriptions are on they see a non-clickable
        // subscribed label.
        privileged = permission.equals("publisher")
              || permission.equals("admin")
              || permission.equals("custom");

        // Signed-out and privileged users are bound at once. Other users wait for the subscription
        // pages, because bindUserGroup needs that list to decide the button.
        if (user == null) {
            bindUserGroup();
        } else if (privileged) {
            bindUserGroup();
        } else {
            HttpRequester.requestUserSubscriptions(this, user.userInfo.id, 1, false);
        }

        applyInstanceStyle(instance);

        return rootView;
    }

    private void bindUserGroup() {
        Context context = getContext();
        // Returns early when the fragment has no context or no group has been given; in that case
        // no channel request is sent either.
        if (context == null || userGroupInfo == null) return;

        ImageLoader.loadImage(context, userGroupInfo.thumb_url, iconView);
        nameView.setText(userGroupInfo.name);
        descView.setText(userGroupInfo.description);
        durationView.setText(buildPlanPriceText());

        // Existing child fragments are removed first, so a repeated bind replaces the HTML
        // fragment instead of adding a second one to htmlLayout.
        removeAllChildFragments();

        String htmlDesc = userGroupInfo.html_description;
        if (htmlDesc != null && !htmlDesc.isEmpty()) {
            HtmlWebViewFragment fragment = new HtmlWebViewFragment();
            fragment.setFullWidth(true);
            fragment.onInstanceUpdated(instance);
            fragment.setHtmlContent(htmlDesc);
            fragment.setListener(this);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(htmlLayout.getId(), fragment);
            // commitAllowingStateLoss lets the add go through even when it runs after the host's
            // state was saved, since a network reply can arrive late.
            transaction.commitAllowingStateLoss();
        }

        // States are checked in order. Subscriptions off hides the button. A subscribed, recurrent
        // group shows the edit label, or the subscribed label for privileged users. A subscribed,
        // non-recurrent group shows the subscribed label. An unsubscribed group shows the
        // subscribe label.
        if (!instance.instanceInfo.subscription_enabled) {
            subscribeButton.setVisibility(View.GONE);
        } else if (userGroupInfo.subscribed) {
            if (userGroupInfo.recurrent) {
                if(privileged){
                    subscribeButton.setText(getString(R.string.usergroup_subscribed));
                    subscribeButton.setClickable(false);
                }else{
                    // ASSINATURA ok ou em módulos recorrentes, ver se já está em subscriptions
                    subscribeButton.setText(getString(R.string.edit_signature));
                }

                subscribeButton.setVisibility(View.VISIBLE);
                boolean encontrou = false;
                // For a non-privileged user the edit label is kept only when a loaded subscription
                // has this group's id; with no match, or no list at all, the button is hidden.
                if (subscriptions != null) {
                    for (SubscriptionInfo myus: subscriptions.subscriptions) {
                        if (myus.user_group_id.equals(userGroupInfo.id)) {
                            encontrou = true;
                            break;
                        }
                    }
                }
                // Privileged users never have the subscriptions list fetched, so for them this
                // branch sets the same non-clickable subscribed label again.
                if (!encontrou) {
                    if(privileged){
                        subscribeButton.setText(getString(R.string.usergroup_subscribed));
                        subscribeButton.setClickable(false);
                        subscribeButton.setVisibility(View.VISIBLE);
                    }else{
                        subscribeButton.setVisibility(View.GONE);
                    }
                }

            } else {
                subscribeButton.setText(getString(R.string.usergroup_subscribed));

                if(privileged)
                    subscribeButton.setClickable(false);

                subscribeButton.setVisibility(View.VISIBLE);
            }

        } else {
            if(privileged){
                subscribeButton.setText(getString(R.string.usergroup_subscribed));
                subscribeButton.setClickable(false);
                subscribeButton.setVisibility(View.VISIBLE);
            }else {
            // NÃO ESTÁ SUBSCRITO
                subscribeButton.setText(getString(R.string.subscribe_plan));
                boolean encontrou = false;
                // When the instance does not allow several subscriptions, the button is hidden for
                // a user who already holds any subscription; when several are allowed, it is
                // always shown.
                if (!instance.instanceInfo.subscription_multiple) {
                    if (subscriptions != null && subscriptions.subscriptions.size() > 0) {
                        encontrou = true;
                    }
                }

                if (encontrou) {
                    subscribeButton.setVisibility(View.GONE);
                } else {
                    subscribeButton.setVisibility(View.VISIBLE);
                }
            }

        }

        // Each bind asks for page 1 of the group's channels; onResponse appends them and stores
        // the pagination that loadMore continues from.
        HttpRequester.requestUserGroup(this, userGroupInfo.id, 1);
    }

    /**
     * Joins one "label: symbol price" entry per plan that is set, in the fixed order monthly,
     * quarterly, triannually, semiannual, annual, biennial, perpetual, and returns an empty string
     * when no plan is set. Recurrent groups use the plain period labels instead of the duration
     * labels, while the perpetual entry always uses its duration label.
     */
    private String buildPlanPriceText() {
        String symbol = instance.instanceInfo.subscription_currency_symbol;

        UserGroupInfo.Plans plans = userGroupInfo.plans;
        boolean recurrent = userGroupInfo.recurrent;
        String plan_price = "";

        if (plans.monthly != null) {
            // full_price is in hundredths: in a locale that prints a dot, 2990 becomes "29.90" and
            // then "29,90". So a non-recurrent group with monthly 2990, annual 29900 and symbol S
            // gives "<monthly duration>: S29,90 | <annual duration>: S299,00".
            String item_price = String.format(Locale.getDefault(), "%.2f",
                    ((double) plans.monthly.full_price / 100)).replace(".", ",");

            plan_price = plan_price + ((plan_price.isEmpty() ? "" : ""));

            if (!recurrent) {
                plan_price += getResources().getString(R.string.subscription_duration_monthly) + ": " + symbol + item_price;
            } else {
                plan_price += getResources().getString(R.string.monthly) + ": " + symbol + item_price;
            }
        }

        if (plans.quarterly != null) {
            String item_price = String.format(Locale.getDefault(), "%.2f",
                    ((double) plans.quarterly.full_price / 100)).replace(".", ",");

            // The separator is added only when an earlier plan has already written text, so the
            // first entry has no leading " | ".
            plan_price = plan_price + ((plan_price.isEmpty() ? "" : " | "));

            if (!recurrent) {
                plan_price += getResources().getString(R.string.subscription_duration_quarterly) + ": " + symbol + item_price;
            } else {
                plan_price += getResources().getString(R.string.quarterly) + ": " + symbol + item_price;
            }
        }

        if (plans.triannually != null) {
            String item_price = String.format(Locale.getDefault(), "%.2f",
                    ((double) plans.triannually.full_price / 100)).replace(".", ",");

            plan_price = plan_price + ((plan_price.isEmpty() ? "" : " | "));

            if (!recurrent) {
                plan_price += getResources().getString(R.string.subscription_duration_triannually) + ": " + symbol + item_price;
            } else {
                plan_price += getResources().getString(R.string.triannually) + ": " + symbol + item_price;
            }
        }

        if (plans.semiannual != null) {
            String item_price = String.format(Locale.getDefault(), "%.2f",
                    ((double) plans.semiannual.full_price / 100)).replace(".", ",");

            plan_price = plan_price + ((plan_price.isEmpty() ? "" : " | "));

            if (!recurrent) {
                plan_price += getResources().getString(R.string.subscription_duration_semiannual) + ": " + symbol + item_price;
            } else {
                plan_price += getResources().getString(R.string.semiannual) + ": " + symbol + item_price;
            }
        }

        if (plans.annual != null) {
            String item_price = String.format(Locale.getDefault(), "%.2f",
                    ((double) plans.annual.full_price / 100)).replace(".", ",");

            plan_price = plan_price + ((plan_price.isEmpty() ? "" : " | "));

            if (!recurrent) {
                plan_price += getResources().getString(R.string.subscription_duration_annual) + ": " + symbol + item_price;
            } else {
                plan_price += getResources().getString(R.string.annual) + ": " + symbol + item_price;
            }
        }

        if (plans.biennial != null) {
            String item_price = String.format(Locale.getDefault(), "%.2f",
                    ((double) plans.biennial.full_price / 100)).replace(".", ",");

            plan_price = plan_price + ((plan_price.isEmpty() ? "" : " | "));

            if (!recurrent) {
                plan_price += getResources().getString(R.string.subscription_duration_biennial) + ": " + symbol + item_price;
            } else {
                plan_price += getResources().getString(R.string.biennial) + ": " + symbol + item_price;
            }
        }

        if (plans.perpetual != null) {
            String item_price = String.format(Locale.getDefault(), "%.2f",
                    ((double) plans.perpetual.full_price / 100)).replace(".", ",");

            plan_price = plan_price + ((plan_price.isEmpty() ? "" : " | "));

            plan_price += getResources().getString(R.string.subscription_duration_perpetual) + ": " + symbol + item_price;
        }

        return plan_price;
    }

    @Override
    public void onFailure(retrofit2.Call call, Throwable t) {
        Log.d("FAILURE_USERGROUP","failure");
        // Like onResponse, this ignores failures that arrive after the fragment is detached or its
        // view is destroyed.
        if (!isAdded() || getView() == null) return;
        // A failed channel page only hides the progress bar; the request path ending in
        // subscriptions.json tells the two calls apart.
        progressBar.setVisibility(View.GONE);
        // Without the subscription list the group is still bound, as for a user with none.
        if (call.request().url().encodedPath().endsWith("subscriptions.json")) bindUserGroup();
    }

    @Override
    public void onResponse(retrofit2.Call call, retrofit2.Response response) {
        // A reply that arrives after the fragment is detached, or after its view is destroyed, is
        // dropped, since the views and context may be gone.
        if (!isAdded() || getView() == null) return;

        // Subscription pages accumulate: the first reply becomes the stored object, and each later
        // page's entries are appended to its list. Until the last page the next request asks for
        // page current + 1, and only the last page triggers bindUserGroup, so the button is
        // decided on the full list.
        if (response.body() instanceof Subscriptions) {
            Subscriptions sts = (Subscriptions) response.body();

            if (subscriptions == null) {
                subscriptions = sts;
            } else {
                subscriptions.subscriptions.addAll(sts.subscriptions);
            }

            if (sts.pagination.last) {
                bindUserGroup();
            } else {
                int current = sts.pagination.current + 1;
                HttpRequester.requestUserSubscriptions(this, user.userInfo.id, current, false);
            }
        }

        // Channel pages are appended rather than replacing earlier ones, and the latest pagination
        // is the one loadMore continues from.
        if (response.body() instanceof UserGroup) {
            UserGroup userGroup = (UserGroup) response.body();
            channelAdapter.addAll(userGroup.channelsInfo);
            channelAdapter.notifyDataSetChanged();
            pagination = userGroup.pagination;

            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // Views are released before the base teardown so the detached view hierarchy is not kept
        // alive through these fields. The group, instance, user and listeners stay for a view
        // rebuilt from the back stack.
        clearViews(mainLayout);

        channelsView.setAdapter(null);

        // Cleared because onResponse appends into an existing list; a rebuilt view fetches
        // subscriptions from page 1 again and would otherwise repeat entries.
        subscriptions = null;
        pagination = null;

        mainLayout = null;
        progressBar = null;

        iconView = null;
        nameView = null;
        durationView = null;
        descView = null;
        subscribeButton = null;

        htmlLayout = null;

        channelAdapter = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The group, instance, user and the channel and HTML listeners are released only when the
        // fragment itself is destroyed, not with its view.
        userGroupInfo = null;
        instance = null;
        user = null;
        channelClickListener = null;
        htmlListener = null;
        super.onDestroy();
    }

    @Override
    public void loadMore() {
        // Relies on a UserGroup reply having set pagination first; the next channel page is
        // requested only while the last page has not been reached.
        progressBar.setVisibility(View.VISIBLE);

        if (!pagination.last) {
            HttpRequester.requestUserGroup(this, userGroupInfo.id, pagination.current + 1);
        }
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
     * Applies the instance theme to the backgrounds, the progress bar tint, the text colours and
     * the subscribe button; it uses the view fields, so it only works while the view exists.
     */
    public void applyInstanceStyle(Instance instance) {
        ThemeUtils.setBodyBackground(mainLayout, instance);
        ThemeUtils.setBodyBackground(infoLayout, instance);

        ThemeUtils.tintProgressBar(progressBar, instance);

        ThemeUtils.setBodyTextColor(nameView, instance);
        ThemeUtils.setBodyTextColor(durationView, instance);
        ThemeUtils.setBodyTextColor(descView, instance);
        ThemeUtils.stylePrimaryButton(subscribeButton, instance);
    }

    public void setChannelClickListener(ChannelListener listener) {
        this.channelClickListener = listener;
    }

    public void setHtmlListener(UrlListener listener) {
        this.htmlListener = listener;
    }

    public void setUserGroupInfo(UserGroupInfo userGroupInfo) {
        this.userGroupInfo = userGroupInfo;
    }

    public void setActionListener(UserGroupActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void reload() {

    }


    /**
     * Links tapped in the HTML child fragment, which has this fragment as its listener, are passed
     * on to htmlListener and dropped when none is set.
     */
    @Override
    public void onUrlSelected(String url) {
        if (htmlListener != null) {
            htmlListener.onUrlSelected(url);
        }
    }
}
