/*
 * Builds the user profile menu: name, picture, rank and points at the top, then rows for channels,
 * achievements, leaderboards, plans, tvods, donations, edit, terms and logout. Each conditional
 * row is shown or hidden from the instance feature flags, the user's permission or the user's
 * data. A shown row forwards its tap to the MenuListener from setListener, which is read at tap
 * time. A row's title comes from the instance TypeInfo entry when that entry exists; otherwise the
 * layout's own text stays. applyMenuStyle then colours every text and icon from the instance
 * theme.
 */
package com.telraren.eitvplay.edituser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.image.RoundedBitmapTarget;
import com.telraren.eitvplay.fragments.BaseFragment;

import java.util.Locale;

public class UserMenuFragment extends BaseFragment {

    /**
     * Null until setListener is called and again after onDestroy; every click handler checks it
     * before calling.
     */
    private MenuListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_configs_frag_layout, container, false);

        Instance instance = getInstance();
        User user = getUser();
        // permission must not be null, since equals is called on it.
        String permission = user.userInfo.permission;
        // Both "publisher" and "admin" count here; the flag hides plans, tvods and donations and
        // feeds the edit rule below.
        boolean isPublisher = permission.equals("publisher") || permission.equals("admin");

        AppCompatTextView name = rootView.findViewById(R.id.profile_name);
        AppCompatImageView picture = rootView.findViewById(R.id.profile_picture);
        AppCompatTextView rank = rootView.findViewById(R.id.profile_rank);
        AppCompatTextView points = rootView.findViewById(R.id.profile_points);

        name.setText(user.userInfo.name);
        // The picture goes into a RoundedBitmapTarget wrapping the image view, not straight into
        // the view.
        ImageLoader.loadIntoTarget(getContext(), user.userInfo.thumb_url, new RoundedBitmapTarget(getContext(), picture, null));

        LinearLayout channelsLayout = rootView.findViewById(R.id.user_channels_layout);
        AppCompatTextView channelsTxt = rootView.findViewById(R.id.channels_txt);
        // The channels row appears only if the user has at least one channel id; channelsIds must
        // not be null.
        if (!user.channelsIds.isEmpty()) {
            channelsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onChannelsClick();
                    }
                }
            });
        } else {
            channelsLayout.setVisibility(View.GONE);
        }
        // The channels title is set even when its row is hidden.
        TypeInfo channelInfo = instance.instanceInfo.channelInfo;
        if (channelInfo != null) {
            channelsTxt.setText(channelInfo.title);
        }

        LinearLayout achievementsLayout = rootView.findViewById(R.id.user_achievements_layout);
        if (instance != null) {
            if (instance.instanceInfo.achievement_enabled) {
                // Rank shows with a hash, so rank 3 gives "#3"; points add the localized label, so
                // 120 gives "120 " followed by that label.
                rank.setText(String.format(Locale.getDefault(), "#%d", user.achievement_rank));
                points.setText(String.format(Locale.getDefault(), "%d %s", user.achievement_points, getString(R.string.points_count)));

                achievementsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAchievementsClick();
                        }
                    }
                });
                AppCompatTextView achievementsTxt = rootView.findViewById(R.id.user_achievements_txt);
                // Falls back to the layout's text when the instance has no achievement type info.
                TypeInfo achievementInfo = instance.instanceInfo.achievementInfo;
                if (achievementInfo != null) {
                    achievementsTxt.setText(achievementInfo.title);
                }
            } else {
                // With achievements off, only points and the achievements row are hidden; the rank
                // text is left to the leaderboard rule below.
                points.setVisibility(View.GONE);
                achievementsLayout.setVisibility(View.GONE);
            }

            LinearLayout leaderboardsLayout = rootView.findViewById(R.id.user_leaderboards_layout);

            // The leaderboard flag alone decides rank visibility, while the rank text is written
            // only in the achievements branch above.
            if (instance.instanceInfo.achievement_display_leaderboard) {
                leaderboardsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onLeaderboardsClick();
                        }
                    }
                });
                AppCompatTextView leaderboardsTxt = rootView.findViewById(R.id.user_leaderboards_txt);
                TypeInfo leaderboardInfo = instance.instanceInfo.leaderboardInfo;
                if (leaderboardInfo != null) {
                    leaderboardsTxt.setText(leaderboardInfo.title);
                }

            } else {
                rank.setVisibility(View.GONE);
                leaderboardsLayout.setVisibility(View.GONE);
            }

        }

        LinearLayout plansLayout = rootView.findViewById(R.id.user_plans_layout);
        // Plans, tvods and donations each need their own instance flag on and a user who is
        // neither publisher nor admin.
        if (instance.instanceInfo.subscription_enabled && !isPublisher) {
            plansLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPlansClick();
                    }
                }
            });
            AppCompatTextView plansTxt = rootView.findViewById(R.id.plans_txt);
            // Plans take their title from the user group type info when it exists.
            TypeInfo userGroupInfo = instance.instanceInfo.userGroupInfo;
            if (userGroupInfo != null) {
                plansTxt.setText(userGroupInfo.title);
            }
        } else {
            plansLayout.setVisibility(View.GONE);
        }

        LinearLayout tvodsLayout = rootView.findViewById(R.id.user_tvods_layout);
        if (instance.instanceInfo.tvod_enabled && !isPublisher) {
            tvodsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTvodsClick();
                    }
                }
            });
            AppCompatTextView tvodsTxt = rootView.findViewById(R.id.tvods_txt);
            TypeInfo tvodInfo = instance.instanceInfo.tvodInfo;
            if (tvodInfo != null) {
                tvodsTxt.setText(tvodInfo.title);
            }
        } else {
            tvodsLayout.setVisibility(View.GONE);
        }

        LinearLayout donationsLayout = rootView.findViewById(R.id.user_donations_layout);
        if (instance.instanceInfo.donation_enabled && !isPublisher) {
            donationsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDonationsClick();
                    }
                }
            });
            AppCompatTextView donationsTxt = rootView.findViewById(R.id.donations_txt);
            TypeInfo donationInfo = instance.instanceInfo.donationInfo;
            if (donationInfo != null) {
                donationsTxt.setText(donationInfo.title);
            }
        } else {
            donationsLayout.setVisibility(View.GONE);
        }

        // Edit is hidden only for a publisher or admin whose id, after CommonUtils.trimAtDash,
        // equals "1"; every other user gets the row.
        boolean hideEdit = isPublisher && CommonUtils.trimAtDash(user.userInfo.id).equals("1");
        LinearLayout editLayout = rootView.findViewById(R.id.user_edit_layout);
        if (hideEdit) {
            editLayout.setVisibility(View.GONE);
        } else {
            editLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEditClick();
                    }
                }
            });
            editLayout.setVisibility(View.VISIBLE);
        }

        // Terms and logout have no visibility rule here, so they show whenever the layout shows
        // them.
        LinearLayout termsLayout = rootView.findViewById(R.id.user_terms_layout);
        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTermsClick();
                }
            }
        });

        LinearLayout logoutLayout = rootView.findViewById(R.id.user_logout_layout);
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onLogoutClick();
            }
        });

        // Runs after every row is set up, and styles hidden rows as well as shown ones.
        applyMenuStyle(getInstance());

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the listener stops taps from reaching the host once the fragment is destroyed.
        listener = null;
    }

    /**
     * Needs rootView from onCreateView. It sets the body background, body text colour and body
     * icon tint on every row, while profile points take the accent colour. Each call looks the
     * views up again, so it can be repeated with another instance.
     */
    public void applyMenuStyle(Instance instance) {
        ThemeUtils.setBodyBackground(rootView, instance);

        AppCompatTextView profileName = rootView.findViewById(R.id.profile_name);
        AppCompatTextView profileRank = rootView.findViewById(R.id.profile_rank);
        AppCompatTextView profilePoints = rootView.findViewById(R.id.profile_points);
        ThemeUtils.setBodyTextColor(profileName, instance);
        ThemeUtils.setBodyTextColor(profileRank, instance);
        ThemeUtils.setAccentTextColor(profilePoints, instance);

        AppCompatTextView channelsTxt = rootView.findViewById(R.id.channels_txt);
        AppCompatImageView channelsThumb = rootView.findViewById(R.id.channels_thumb);
        ThemeUtils.setBodyTextColor(channelsTxt, instance);
        ThemeUtils.tintBodyIcon(channelsThumb, instance);

        AppCompatTextView achievementsTxt = rootView.findViewById(R.id.user_achievements_txt);
        AppCompatImageView achievementsThumb = rootView.findViewById(R.id.user_achievements_thumb);
        ThemeUtils.setBodyTextColor(achievementsTxt, instance);
        ThemeUtils.tintBodyIcon(achievementsThumb, instance);

        AppCompatTextView leaderboardsTxt = rootView.findViewById(R.id.user_leaderboards_txt);
        AppCompatImageView leaderboardsThumb = rootView.findViewById(R.id.user_leaderboards_thumb);
        ThemeUtils.setBodyTextColor(leaderboardsTxt, instance);
        ThemeUtils.tintBodyIcon(leaderboardsThumb, instance);

        AppCompatTextView plansTxt = rootView.findViewById(R.id.plans_txt);
        AppCompatImageView plansThumb = rootView.findViewById(R.id.plans_thumb);
        ThemeUtils.setBodyTextColor(plansTxt, instance);
        ThemeUtils.tintBodyIcon(plansThumb, instance);

        AppCompatTextView tvodsTxt = rootView.findViewById(R.id.tvods_txt);
        AppCompatImageView tvodsThumb = rootView.findViewById(R.id.tvods_thumb);
        ThemeUtils.setBodyTextColor(tvodsTxt, instance);
        ThemeUtils.tintBodyIcon(tvodsThumb, instance);

        AppCompatTextView donationsTxt = rootView.findViewById(R.id.donations_txt);
        AppCompatImageView donationsThumb = rootView.findViewById(R.id.donations_thumb);
        ThemeUtils.setBodyTextColor(donationsTxt, instance);
        ThemeUtils.tintBodyIcon(donationsThumb, instance);

        AppCompatTextView editTxt = rootView.findViewById(R.id.user_edit_txt);
        AppCompatImageView editThumb = rootView.findViewById(R.id.user_edit_thumb);
        ThemeUtils.setBodyTextColor(editTxt, instance);
        ThemeUtils.tintBodyIcon(editThumb, instance);

        AppCompatTextView termsTxt = rootView.findViewById(R.id.user_terms_txt);
        AppCompatImageView termsThumb = rootView.findViewById(R.id.user_terms_thumb);
        ThemeUtils.setBodyTextColor(termsTxt, instance);
        ThemeUtils.tintBodyIcon(termsThumb, instance);

        AppCompatTextView logoutTxt = rootView.findViewById(R.id.user_logout_txt);
        AppCompatImageView logoutThumb = rootView.findViewById(R.id.user_logout_thumb);
        ThemeUtils.setBodyTextColor(logoutTxt, instance);
        ThemeUtils.tintBodyIcon(logoutThumb, instance);

    }

    /**
     * Works before or after onCreateView, since the handlers read the field only when tapped.
     */
    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * One callback per menu row; each is called only from its own row's click handler, and only
     * when a listener is set.
     */
    public interface MenuListener {

        void onChannelsClick();

        void onAchievementsClick();

        void onLeaderboardsClick();

        void onPlansClick();

        void onTvodsClick();

        void onDonationsClick();

        void onEditClick();

        void onTermsClick();

        void onLogoutClick();

    }

}
