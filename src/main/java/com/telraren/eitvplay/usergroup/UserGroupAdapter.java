/*
 * Renders each user group as a card in a RecyclerView list: a themed title, a rounded thumbnail, a
 * ViewPager of the group's plans with arrow buttons, a strip of channel thumbnails and a subscribe
 * button. onBindViewHolder colours the card from the instance theme or from resources, and builds
 * a fresh plan pager and click listeners on each bind. It picks the button state from the group's
 * own flag, the subscriptions set by the fragment and the user's role. Each view holder loads its
 * own channel strip: it requests pages of the group from the server when the model carries no
 * channels and appends each page as it arrives. Recycling clears a holder's images, strip and
 * request, so a reused card starts empty. Taps on the title, thumbnail or subscribe button go to
 * the UserGroupActionListener together with the plan on the pager's current page.
 */
package com.telraren.eitvplay.usergroup;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.Pagination;
import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.Subscriptions;
import com.telraren.eitvcloudapi.model.UserGroup;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.media.adapter.GeneralMediaAdapter;
import com.telraren.eitvplay.media.adapter.ImageListAdapter;
import com.telraren.eitvplay.callbacks.LoadMoreListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class UserGroupAdapter extends GeneralMediaAdapter {

    /**
     * Receives card and subscribe taps; while it is null, the click listeners do nothing.
     */
    private UserGroupActionListener listener;
    private LayoutInflater inflater;
    /**
     * Subscriptions collected by the fragment; each bind scans them for one matching the card's
     * group, and null leaves every card unmatched.
     */
    private Subscriptions subscriptions;
    /**
     * Set through setUser, not by the constructor; while it is null, the role check in
     * onBindViewHolder is skipped.
     */
    private User user;
    /**
     * Source of theme colours; when it is null or theming is off, every colour comes from
     * resources.
     */
    private Instance instance;
    /**
     * Shared by every card: the last page selected in any pager, not per card.
     */
    private int currentPage;


    /**
     * Only the instance is kept here; the user handed to the base adapter must still be given to
     * setUser for the role check.
     */
    UserGroupAdapter(Instance selectedInstance, User mUser) {
        super(selectedInstance, mUser, false, false, null);

        instance = selectedInstance;

        // Inflates from the application context, so inflation does not depend on any activity.
        inflater = LayoutInflater.from(EitvApplication.getInstance());
    }

    @Override
    public RecyclerView.ViewHolder createMediaViewHolder(ViewGroup parent) {
        // The view is inflated without being attached, because RecyclerView attaches it itself.
        View view = inflater.inflate(R.layout.user_group_list_item, parent, false);
        return new UserGroupViewHolder(view);
    }

    public void setUser(User mUser) {
        user = mUser;
    }

    void setListener(UserGroupActionListener actionListener) {
        listener = actionListener;
    }

    void setSubscriptions(Subscriptions subscriptionsCollected) {
        subscriptions = subscriptionsCollected;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base adapter binds first; the card setup below runs only for UserGroupViewHolder,
        // and every holder still reaches the load-more check at the end.
        super.onBindViewHolder(holder, position);

        if (holder instanceof UserGroupViewHolder) {
            Context context = EitvApplication.getInstance();
            UserGroupViewHolder planHolder = (UserGroupViewHolder) holder;
            // The position indexes items directly, so every item that reaches this branch must be
            // a UserGroupInfo.
            UserGroupInfo userGroup = (UserGroupInfo) items.get(position);


            // Starts the channel strip first; this may send a network request whose reply fills
            // the strip later.
            planHolder.bind(userGroup);
            // Plain title; the recommended branch below replaces it with a two-line version.
            planHolder.titleView.setText(userGroup.name.toUpperCase());

            ImageLoader.loadRounded(context, userGroup.thumb_url, planHolder.thumbView);

            // The thumbnail's parent must be a RelativeLayout for this cast, and the 70 dp top
            // margin is set again on every bind.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) planHolder.thumbView.getLayoutParams();
            params.setMargins(0, CommonUtils.dpToPx(context, 70), 0, 0);
            planHolder.thumbView.setLayoutParams(params);

            // The arrow images are restored on each bind because onViewRecycled clears them.
            planHolder.arrowLeft.setImageResource(R.drawable.arrow_backward);
            planHolder.arrowRight.setImageResource(R.drawable.arrow_forward);

            // Both branches set the layout background, title colours, arrow tint, button style and
            // title text, so a recycled holder keeps nothing from the other style.
            if (userGroup.recommended) {
                int color;
                int txtColor;
                int btnColor;
                int mainColor;
                int secondaryColor;
                int differentAccent;

                // Theme colours are used only when there is an instance and theming is on;
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
                if (instance != null && ThemeUtils.isThemeEnabled()) {
                    mainColor = Color.parseColor(instance.instanceInfo.color_primary_bg);
                    txtColor = Color.parseColor(instance.instanceInfo.color_primary_font);
                    // The title bar takes the colour that adjustForContrast derives from the card
                    // background.
                    secondaryColor = ThemeUtils.adjustForContrast( mainColor);

                    ThemeUtils.styleInvertedButton(planHolder.subscribeButton, instance);
                    // Themed arrows share the title's font colour.
                    differentAccent = txtColor;
                } else {
                    mainColor = context.getResources().getColor(R.color.square_recommended_usergroup_background);
                    secondaryColor = ThemeUtils.adjustForContrast(mainColor);
                    txtColor = context.getResources().getColor(R.color.square_recommended_usergroup_title_text_color);
                    differentAccent = context.getResources().getColor(R.color.square_recommended_usergroup_arrows_color);
                    // color and btnColor are assigned only on this path; the themed path leaves
                    // the button to styleInvertedButton.
                    color = context.getResources().getColor(R.color.square_recommended_usergroup_btn_txt_color);
                    btnColor = context.getResources().getColor(R.color.square_recommended_usergroup_btn_color);
                    planHolder.subscribeButton.setBackgroundColor(btnColor);
                    planHolder.subscribeButton.setTextColor(color);
                }

                planHolder.mainLayout.setBackgroundColor(mainColor);
                planHolder.titleView.setBackgroundColor(secondaryColor);
                planHolder.titleView.setTextColor(txtColor);
                planHolder.arrowLeft.setColorFilter(differentAccent);
                planHolder.arrowRight.setColorFilter(differentAccent);

                // Replaces the plain title with the upper-cased name above a smaller, upper-cased
                // recommended label.
                String recommendedText = context.getResources().getString(R.string.recommended).toUpperCase();

                SpannableString upperSpan = new SpannableString(userGroup.name.toUpperCase());
                SpannableString recommendedSpan = new SpannableString(recommendedText);

                upperSpan.setSpan(new RelativeSizeSpan(1.0f), 0, upperSpan.length(), 0);
                // The label is drawn at 70% of the title's text size, while the name's 1.0 span
                // keeps it at full size.
                recommendedSpan.setSpan(new RelativeSizeSpan(0.7f), 0, recommendedSpan.length(), 0);

                // TextUtils.concat keeps both spans, giving the name, a newline, then the label.
                CharSequence text = TextUtils.concat(upperSpan, "\n", recommendedSpan);

                planHolder.titleView.setText(text);
            } else {

                int color;
                int txtColor;
                int btnColor;
                int secondaryColor;
                int differentAccent;

                if (instance != null && ThemeUtils.isThemeEnabled()) {
                    secondaryColor = Color.parseColor(instance.instanceInfo.color_body_bg);
                    txtColor = Color.parseColor(instance.instanceInfo.color_body_font);
                    // On this path color holds the title bar background derived from the body
                    // background, not a button text colour.
                    color = ThemeUtils.adjustForContrast(secondaryColor);

                    // The themed button style comes from the theme helper instead of resource
                    // colours.
                    ThemeUtils.stylePrimaryButton(planHolder.subscribeButton, instance);
                    differentAccent = txtColor;
                } else {
                    secondaryColor = context.getResources().getColor(R.color.square_usergroup_background);
                    color = ThemeUtils.adjustForContrast(secondaryColor);
                    txtColor = context.getResources().getColor(R.color.square_usergroup_title_text_color);
                    differentAccent = context.getResources().getColor(R.color.square_usergroup_arrows_color);
                    int btnTxtColor = context.getResources().getColor(R.color.square_usergroup_btn_txt_color);
                    btnColor = context.getResources().getColor(R.color.square_usergroup_btn_color);
                    planHolder.subscribeButton.setBackgroundColor(btnColor);
                    planHolder.subscribeButton.setTextColor(btnTxtColor);
                }

                // Back to the layout's background, which a recommended card may have changed.
                planHolder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.square_usergroup_background));
                planHolder.titleView.setBackgroundColor(color);
                planHolder.titleView.setTextColor(txtColor);
                planHolder.arrowLeft.setColorFilter(differentAccent);
                planHolder.arrowRight.setColorFilter(differentAccent);
                // Overwrites any two-line recommended title left on a recycled holder.
                planHolder.titleView.setText(userGroup.name.toUpperCase());
            }

            // Each bind builds a new page listener and a new pager adapter from this group; the
            // listener updates the arrows as pages change.
            PlanPageChangeListener cl = new PlanPageChangeListener();
            cl.holder = planHolder;

            UserGroupPagerAdapter adapter = new UserGroupPagerAdapter(context, userGroup,instance);
            planHolder.plansPager.setAdapter(adapter);
            planHolder.plansPager.addOnPageChangeListener(cl);

            // The title and the thumbnail share one listener, which reports the group with the
            // plan currently shown.
            PlanClickListener pcl = new PlanClickListener();
            pcl.planAdapter = adapter;
            pcl.userGroupInfo = userGroup;
            pcl.holder = planHolder;

            planHolder.titleView.setOnClickListener(pcl);
            planHolder.thumbView.setOnClickListener(pcl);

            // The arrows start as they should on the first page: one plan hides both, several show
            // only the right arrow. With no plans the arrows keep whatever visibility they had,
            // and pageCount is fixed at the count taken here.
            int numItems = adapter.getCount();
            if (numItems == 1) {
                planHolder.arrowLeft.setVisibility(View.GONE);
                planHolder.arrowRight.setVisibility(View.GONE);
            } else if (numItems > 1) {
                planHolder.arrowLeft.setVisibility(View.GONE);
                planHolder.arrowRight.setVisibility(View.VISIBLE);

                PreviousPageClickListener previous = new PreviousPageClickListener();
                previous.holder = planHolder;
                planHolder.arrowLeft.setOnClickListener(previous);

                NextPageClickListener next = new NextPageClickListener();
                next.holder = planHolder;
                next.pageCount = numItems;
                planHolder.arrowRight.setOnClickListener(next);
            }

            // Scans the collected subscriptions for one whose user_group_id equals this group's id
            // and stops at the first match; with no subscriptions set, the group counts as not
            // subscribed.
            boolean subscribed = false;
            if (subscriptions != null) {
                List<SubscriptionInfo> subs = subscriptions.subscriptions;
                for (SubscriptionInfo subscriptionInfo : subs) {
                    if (subscriptionInfo.user_group_id.equals(userGroup.id)) {
                        subscribed = true;
                        break;
                    }
                }
            }

            // The listener is set on every bind, but taps reach it only while the button is
            // visible, enabled and clickable.
            SubscribeClickListener sl = new SubscribeClickListener();
            sl.planAdapter = adapter;
            sl.userGroupInfo = userGroup;
            sl.holder = planHolder;
            planHolder.subscribeButton.setOnClickListener(sl);

            // Three outcomes: flag set with a matching subscription shows a disabled subscribed
            // label; flag set without a match hides the button; flag clear shows an enabled
            // subscribe button.
            if (userGroup.subscribed) {
                if (subscribed) {
                    planHolder.subscribeButton.setText(R.string.usergroup_subscribed);
                    planHolder.subscribeButton.setVisibility(View.VISIBLE);
                    planHolder.subscribeButton.setEnabled(false);
                } else {
                    planHolder.subscribeButton.setVisibility(View.GONE);
                }
            } else {
                planHolder.subscribeButton.setText(R.string.subscribe_plan);
                planHolder.subscribeButton.setVisibility(View.VISIBLE);
                planHolder.subscribeButton.setEnabled(true);
            }

            // For a publisher, admin or custom user this overrides the outcome above and shows the
            // subscribed label.
            if (user != null) {

                String permission = user.userInfo.permission;

                // These are exact, case-sensitive string matches; any other role keeps the state
                // chosen above.
                boolean isPublisher = permission.equals("publisher") || permission.equals("admin") || permission.equals("custom");

                if (isPublisher) {
                    planHolder.subscribeButton.setText(context.getResources().getString(R.string.usergroup_subscribed));
                    // This must stay after setOnClickListener, which makes the view clickable
                    // again; that same call restores clickability on the next bind for other
                    // users.
                    planHolder.subscribeButton.setClickable(false);
                    planHolder.subscribeButton.setVisibility(View.VISIBLE);
                }
            }

        }

        // Binding the last item asks the selection listener for the next page; this runs again
        // whenever that position is rebound, so the listener can see repeated calls.
        if (selectionListener != null && position == (items.size() - 1)) {
            this.selectionListener.loadMore();
        }
    }


    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // Clears images, strip and bound group so a reused card shows nothing from its previous
        // group.
        UserGroupViewHolder groupHolder = (UserGroupViewHolder) holder;
        groupHolder.thumbView.setImageDrawable(null);
        groupHolder.arrowLeft.setImageDrawable(null);
        groupHolder.arrowRight.setImageDrawable(null);
        groupHolder.pagination = null;
        groupHolder.channelsAdapter = null;
        // Dropping the strip adapter makes bind or onResponse create a fresh one, so the old
        // group's thumbnails are not appended to.
        groupHolder.channelsList.setAdapter(null);
        groupHolder.userGroupInfo = null;

        // Cancelling the request in flight keeps a late reply from filling the reused card;
        // onResponse also ignores replies once userGroupInfo is null.
        if (groupHolder.pendingRequest != null) {
            groupHolder.pendingRequest.cancel();
            groupHolder.pendingRequest = null;
        }

    }

    /**
     * Holds one card's views and loads its channel strip; it is both the Retrofit callback for
     * group-page requests and the strip's load-more listener.
     */
    class UserGroupViewHolder extends RecyclerView.ViewHolder implements Callback, LoadMoreListener {

        AppCompatTextView titleView;
        AppCompatImageView thumbView;
        ViewPager plansPager;
        AppCompatImageView arrowLeft;
        AppCompatImageView arrowRight;
        AppCompatButton subscribeButton;
        RecyclerView channelsList;
        RelativeLayout mainLayout;

        /**
         * Strip state for the bound group: pagination stays null until a page arrives from the
         * server, and pendingRequest is the latest request, kept so recycling can cancel it.
         */
        ImageListAdapter channelsAdapter;
        Pagination pagination;
        UserGroupInfo userGroupInfo;
        Call pendingRequest;

        UserGroupViewHolder(View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.usergroup_main_layout);
            titleView = itemView.findViewById(R.id.usergroup_title);
            thumbView = itemView.findViewById(R.id.usergroup_thumb);
            plansPager = itemView.findViewById(R.id.usergroup_plans_pager);
            arrowLeft = itemView.findViewById(R.id.item_arrow_left);
            arrowRight = itemView.findViewById(R.id.item_arrow_right);
            subscribeButton = itemView.findViewById(R.id.usergroup_subscribe_btn);
            channelsList = itemView.findViewById(R.id.usergroup_channels);

            // Creates the strip adapter with this holder as its load-more listener.
            if (channelsAdapter == null) {
                channelsAdapter = new ImageListAdapter();
                channelsAdapter.setSelectionListener(this);
                channelsList.setAdapter(channelsAdapter);
            }


            if (userGroupInfo != null) {
                List<ChannelInfo> channels = userGroupInfo.channelsInfo;
                if(channels != null) {
                    for (ChannelInfo channel : channels) {
                        channelsAdapter.addItem(channel.thumb_url);
                    }

                    channelsAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Records the group, then either requests the first page of its channels when the model
         * has none, or fills the strip from the channels it already carries; in that second case
         * pagination stays null, so loadMore fetches nothing more.
         */
        public void bind(UserGroupInfo userGroup) {

            userGroupInfo = userGroup;

            if (userGroupInfo != null) {
                List<ChannelInfo> channels = userGroupInfo.channelsInfo;
                if (channels == null || channels.isEmpty()) {
                    // The reply arrives in onResponse, which stores the channels on the model and
                    // keeps the pagination for later pages.
                    pendingRequest = HttpRequester.requestUserGroup(this, userGroup.id, 1);
                } else {
                    // Needed after recycling, which drops the strip adapter.
                    if (channelsAdapter == null) {
                        channelsAdapter = new ImageListAdapter();
                        channelsAdapter.setSelectionListener(this);
                        channelsList.setAdapter(channelsAdapter);
                    }
                    for (ChannelInfo channel : userGroupInfo.channelsInfo) {
                        channelsAdapter.addItem(channel.thumb_url);
                    }
                }
            }
        }

        @Override
        public void loadMore() {
            if (pagination != null && !pagination.last) {
                pendingRequest = HttpRequester.requestUserGroup(this, userGroupInfo.id, pagination.current + 1);
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            // Ignores failed replies, bodies of other types and replies that arrive after the
            // holder was recycled.
            if (response.isSuccessful()) {
                Object responseObj = response.body();
                if (responseObj instanceof UserGroup) {
                    UserGroup details = (UserGroup) responseObj;
                    if (userGroupInfo != null) {
                        // Appends this page to the group's channel list, as the strip keeps
                        // accumulating thumbnails from every page.
                        if (pagination != null && userGroupInfo.channelsInfo != null) {
                            List<ChannelInfo> merged = new ArrayList<>(userGroupInfo.channelsInfo);
                            merged.addAll(details.channelsInfo);
                            userGroupInfo.channelsInfo = merged;
                        } else {
                            // First reply: the model's channels were null or empty when the
                            // request was sent, so this page replaces them.
                            userGroupInfo.channelsInfo = details.channelsInfo;
                        }
                        // Saved after the merge test, so that test can tell whether an earlier
                        // page had already arrived.
                        pagination = details.pagination;

                        if (channelsAdapter == null) {
                            channelsAdapter = new ImageListAdapter();
                            channelsAdapter.setSelectionListener(this);
                            channelsList.setAdapter(channelsAdapter);
                        }

                        // Only this page's thumbnails are added, since the earlier pages are
                        // already in the strip.
                        for (ChannelInfo channel : details.channelsInfo) {
                            channelsAdapter.addItem(channel.thumb_url);
                        }

                        channelsAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
        }
    }

    /**
     * Keeps the arrows in step with the selected plan page; one of these is added to the pager on
     * each bind.
     */
    class PlanPageChangeListener implements ViewPager.OnPageChangeListener {

        UserGroupViewHolder holder;

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            PagerAdapter adapter = holder.plansPager.getAdapter();
            if (adapter != null) {
                int numItems = adapter.getCount();
                if (numItems == 1) {
                    holder.arrowLeft.setVisibility(View.GONE);
                    holder.arrowRight.setVisibility(View.GONE);
                } else if (numItems > 1) {
                    if (position == (numItems - 1)) {
                        holder.arrowLeft.setVisibility(View.VISIBLE);
                        holder.arrowRight.setVisibility(View.GONE);
                    } else if (position == 0) {
                        holder.arrowLeft.setVisibility(View.GONE);
                        holder.arrowRight.setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowLeft.setVisibility(View.VISIBLE);
                        holder.arrowRight.setVisibility(View.VISIBLE);
                    }
                }
            }

            currentPage = position;
        }
    }

    /**
     * Moves the pager one plan forward and stops at pageCount - 1: with pageCount 3 and the pager
     * on 2, nextPage is 3 and nothing happens.
     */
    class NextPageClickListener implements View.OnClickListener {
        UserGroupViewHolder holder;
        int pageCount;

        @Override
        public void onClick(View v) {
            int nextPage = holder.plansPager.getCurrentItem() + 1;
            if (nextPage < pageCount) {
                holder.plansPager.setCurrentItem(nextPage);
            }
        }
    }

    /**
     * Moves back one plan; on page 0, prevPage is -1 and the tap is ignored.
     */
    class PreviousPageClickListener implements View.OnClickListener {

        UserGroupViewHolder holder;

        @Override
        public void onClick(View v) {
            int prevPage = holder.plansPager.getCurrentItem() - 1;
            if (prevPage >= 0) {
                holder.plansPager.setCurrentItem(prevPage);
            }
        }
    }

    /**
     * Attached to the title and the thumbnail; it does nothing while the adapter has no action
     * listener.
     */
    class PlanClickListener implements View.OnClickListener {
        UserGroupPagerAdapter planAdapter;
        UserGroupInfo userGroupInfo;
        UserGroupViewHolder holder;

        @Override
        public void onClick(View v) {

            if (listener != null) {
                UserGroupInfo.PlanItem plan = null;
                if (planAdapter != null) {
                    // Uses the current page of this card's own pager.
                    plan = (UserGroupInfo.PlanItem) planAdapter.getItemAt(holder.plansPager.getCurrentItem());
                }

                listener.onUserGroupClick(userGroupInfo, plan);
            }
        }
    }

    /**
     * Reports a subscribe tap with the group and the plan on the card's current page; without an
     * action listener the tap is dropped.
     */
    class SubscribeClickListener implements View.OnClickListener {

        UserGroupPagerAdapter planAdapter;
        UserGroupInfo userGroupInfo;
        UserGroupViewHolder holder;

        @Override
        public void onClick(View v) {

            if (listener != null) {
                UserGroupInfo.PlanItem plan = null;
                if (planAdapter != null) {
                    plan = (UserGroupInfo.PlanItem) planAdapter.getItemAt(holder.plansPager.getCurrentItem());
                }

                listener.onSubscribeClick(userGroupInfo, plan);
            }
        }
    }
}
