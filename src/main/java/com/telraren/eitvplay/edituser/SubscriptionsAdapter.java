/*
 * Renders a user's plan subscriptions as RecyclerView rows on top of GeneralMediaAdapter. Each
 * bound row shows the plan's thumbnail, fetched from the server by user group id, along with its
 * name, a duration label from getDurationLabel and a colored status label, and then applies the
 * instance theme. The row's user group id is stored in its holder. The click handlers, set once
 * per holder, report that plan to a PlanActionListener: a tap opens the plan, and the overflow
 * menu offers info or view. Binding the last item asks the selection listener for more.
 */
package com.telraren.eitvplay.edituser;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.media.adapter.GeneralMediaAdapter;

public class SubscriptionsAdapter extends GeneralMediaAdapter {

    private LayoutInflater inflater;
    private Instance instance;

    /**
     * Anchors the popup menus; string and color lookups during binding go through the application
     * instance instead.
     */
    private Context context;
    /**
     * Set through setListener; while it is null, taps and menu choices do nothing.
     */
    private PlanActionListener listener;

    public SubscriptionsAdapter(Context context, Instance instance, User user,
                                boolean previousSelectionShow, boolean nextSelectionShow) {
        // The selection flags go to the base adapter unchanged; SubscriptionsFragment passes false
        // for both.
        super(instance, user, previousSelectionShow, nextSelectionShow, null);

        this.context = context;
        this.instance = instance;
        inflater = LayoutInflater.from(EitvApplication.getInstance());
    }

    /**
     * Maps a duration code to display text. Recurrent plans use the short resource such as
     * R.string.monthly. One-off plans use the subscription_duration_ resource with its last word
     * dropped, so a resource reading "a b c" gives "a b". "perpetual" ignores recurrent, and an
     * unknown code yields an empty string. Each one-off resource needs a space, since lastIndexOf
     * returns -1 without one and substring(0, -1) throws.
     */
    private String getDurationLabel(String planDuration, boolean recurrent) {
        Context context = EitvApplication.getInstance();
        String planDurationText = "";
        // A null planDuration makes this string switch throw NullPointerException.
        switch (planDuration) {
            case "monthly":
                if (recurrent) {
                    planDurationText = context.getString(R.string.monthly);
                } else {
                    planDurationText = context.getString(R.string.subscription_duration_monthly);
                    int idx = planDurationText.lastIndexOf(" ");
                    planDurationText = planDurationText.substring(0, idx);
                }
                break;
            case "quarterly":
                if (recurrent) {
                    planDurationText = context.getString(R.string.quarterly);
                } else {
                    planDurationText = context.getString(R.string.subscription_duration_quarterly);
                    int idx = planDurationText.lastIndexOf(" ");
                    planDurationText = planDurationText.substring(0, idx);
                }
                break;
            case "semiannual":
                if (recurrent) {
                    planDurationText = context.getString(R.string.semiannual);
                } else {
                    planDurationText = context.getString(R.string.subscription_duration_semiannual);
                    int idx = planDurationText.lastIndexOf(" ");
                    planDurationText = planDurationText.substring(0, idx);
                }
                break;
            case "triannually":
                if (recurrent) {
                    planDurationText = context.getString(R.string.triannually);
                } else {
                    planDurationText = context.getString(R.string.subscription_duration_triannually);
                    int idx = planDurationText.lastIndexOf(" ");
                    planDurationText = planDurationText.substring(0, idx);
                }
                break;
            case "annual":
                if (recurrent) {
                    planDurationText = context.getString(R.string.annual);
                } else {
                    planDurationText = context.getString(R.string.subscription_duration_annual);
                    int idx = planDurationText.lastIndexOf(" ");
                    planDurationText = planDurationText.substring(0, idx);
                }
                break;
            case "biennial":
                if (recurrent) {
                    planDurationText = context.getString(R.string.biennial);
                } else {
                    planDurationText = context.getString(R.string.subscription_duration_biennial);
                    int idx = planDurationText.lastIndexOf(" ");
                    planDurationText = planDurationText.substring(0, idx);
                }
                break;
            case "perpetual":
                planDurationText = context.getString(R.string.subscription_duration_perpetual);
                break;
        }

        return planDurationText;
    }

    @Override
    public RecyclerView.ViewHolder createMediaViewHolder(@NonNull ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.user_subscription_layout, parent, false);

        return new SubscriptionViewHolder(itemView);
    }

    /**
     * Handlers read this field only when clicked, so it takes effect for rows bound before or
     * after the call.
     */
    public void setListener(PlanActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The base class binds first; only SubscriptionViewHolder rows are filled below.
        super.onBindViewHolder(holder, position);

        if (holder instanceof SubscriptionViewHolder) {
            SubscriptionViewHolder viewHolder = (SubscriptionViewHolder) holder;

            // The cast relies on SubscriptionsFragment.addItems adding only SubscriptionInfo
            // objects. The user_group_id is copied into the holder because the constructor's
            // handlers read it at click time, so a recycled holder reports the plan it currently
            // shows.
            SubscriptionInfo subscriptionInfo = (SubscriptionInfo) items.get(position);
            // plan id
            viewHolder.userGroupId = subscriptionInfo.user_group_id;

            // The thumbnail URL is the https server address plus
            // /user_groups/<id>/retrieve?format=thumb, so id 42 gives
            // .../user_groups/42/retrieve?format=thumb.
            Context context = EitvApplication.getInstance();

            // plan image
            ImageLoader.loadImage(context,
                    HttpRequester.SERVER_ADDR_HTTPS + "/user_groups/" + subscriptionInfo.user_group_id + "/retrieve?format=thumb",
                    viewHolder.thumbnailView);
            viewHolder.titleView.setText(subscriptionInfo.name);

            // plan duration
            viewHolder.dateView.setText(getDurationLabel(subscriptionInfo.duration,
                    subscriptionInfo.recurrent));

            // situação da reserva
            switch (subscriptionInfo.status) {
                // Unlike donation and rental rows, canceled has its own label and color here; any
                // other status leaves the previous binding's text and color.
                case "pending":
                    viewHolder.situationView.setText(context.getString(R.string.subscription_status_pending));
                    viewHolder.situationView.setBackgroundColor(ContextCompat.getColor(context, R.color.status_pending_color));
                    break;
                case "paid":
                    viewHolder.situationView.setText(context.getString(R.string.subscription_status_paid));
                    viewHolder.situationView.setBackgroundColor(ContextCompat.getColor(context, R.color.status_paid_color));
                    break;
                case "expired":
                    viewHolder.situationView.setText(context.getString(R.string.subscription_status_expired));
                    viewHolder.situationView.setBackgroundColor(ContextCompat.getColor(context, R.color.status_expired_color));
                    break;
                case "canceled":
                    viewHolder.situationView.setText(context.getString(R.string.subscription_status_canceled));
                    viewHolder.situationView.setBackgroundColor(ContextCompat.getColor(context, R.color.status_canceled_color));
                    break;
            }

            // Theming tints the row with the body font color through withAlpha at 0.15; an
            // unparseable color_body_font makes Color.parseColor throw.
            if (ThemeUtils.isThemeEnabled()) {
                int color = Color.parseColor(instance.instanceInfo.color_body_font);
                int adjustColor = ThemeUtils.withAlpha(color, 0.15f);
                viewHolder.mainLayout.setBackgroundColor(adjustColor);
            }

            ThemeUtils.setBodyTextColor(viewHolder.titleView, instance);
            ThemeUtils.setBodyTextColor(viewHolder.dateView, instance);
        }

        // Reaching the last position hands paging to the fragment, which stops once pagination
        // reports the last page.
        if (selectionListener != null && position == items.size() - 1) {
            selectionListener.loadMore();
        }
    }

    /**
     * Holds one row's views and the user group id of the plan it currently shows; both listeners
     * are created once per holder and read that id at click time.
     */
    public class SubscriptionViewHolder extends RecyclerView.ViewHolder {

        String userGroupId;

        LinearLayout mainLayout;
        AppCompatImageView thumbnailView;
        AppCompatTextView titleView;
        AppCompatTextView dateView;
        AppCompatTextView situationView;
        AppCompatImageView menuButton;

        public SubscriptionViewHolder(@NonNull View itemView) {
            super(itemView);

            mainLayout = itemView.findViewById(R.id.subscription_main_layout);
            thumbnailView = itemView.findViewById(R.id.subscription_thumbnail);
            titleView = itemView.findViewById(R.id.subscription_title);
            dateView = itemView.findViewById(R.id.subscription_date);
            situationView = itemView.findViewById(R.id.subscription_situation);
            menuButton = itemView.findViewById(R.id.subscription_menu);

            // Each tap builds a new PopupMenu anchored to the button, using the adapter's context
            // field rather than the application instance.
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //creating a popup menu
                    PopupMenu popup = new PopupMenu(context, menuButton);
                    //inflating menu from xml resource
                    popup.getMenuInflater().inflate(R.menu.popup_user_plans, popup.getMenu());
                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Info reports onPlanInfo and view reports onPlanView, both with the
                            // id stored at bind time; returning true marks every choice as
                            // handled, including unmatched ones.
                            switch (item.getItemId()) {
                                case R.id.info_plan_id:
                                    if (listener != null) {
                                        listener.onPlanInfo(userGroupId);
                                    }
                                    break;
                                case R.id.view_plan_id:
                                    if (listener != null) {
                                        listener.onPlanView(userGroupId);
                                    }
                                    break;
                            }
                            return true;
                        }
                    });
                    //displaying the popup
                    popup.show();
                }
            });

            // A tap on the thumbnail, title, duration or status opens the plan, the same as the
            // menu's view entry; mainLayout itself gets no handler.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPlanView(userGroupId);
                    }
                }
            };

            thumbnailView.setOnClickListener(clickListener);
            titleView.setOnClickListener(clickListener);
            dateView.setOnClickListener(clickListener);
            situationView.setOnClickListener(clickListener);
        }
    }
}
