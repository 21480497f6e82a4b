/*
 * Abstract base for a like/dislike widget that shows two counts and tints the icon matching the
 * user's current rating. Counts and rating come either from a Comment.CommentInfo, which takes
 * precedence, or from setLikeState, and refreshLikes draws them. A tap by a signed-in user works
 * out the toggled rating and passes it to the subclass through updateRating or createRating. The
 * busy flag and a spinner block further taps until a response or failure reaches this class's
 * callbacks.
 */
package com.telraren.eitvplay.player.media;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Comment;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.fragments.BaseFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.MessageFormat;

public abstract class MediaLikesFragment extends BaseFragment implements Callback{

    /**
     * Passed to clearViews when the view is destroyed.
     */
    private LinearLayout mainLayout;
    private AppCompatTextView upCount;

    private int likes;
    private int dislikes;
    /**
     * When set, it supplies the counts and rating in refreshLikes, and a non-null rating in it
     * sends votes through updateRating instead of createRating.
     */
    protected Comment.CommentInfo commentInfo;
    /**
     * Holds "up", "down" or "" for no vote; refreshLikes turns null into "".
     */
    private String rating;

    private AppCompatImageView upIcon;
    private AppCompatTextView downCount;
    private AppCompatImageView downIcon;

    private Instance instance;
    private User user;

    private ProgressBar upProgress;
    private ProgressBar downProgress;

    /**
     * True while a vote request is pending. Taps on either icon are ignored until a response or
     * failure clears it.
     */
    private boolean busy;

    /**
     * Tapping the active vote clears it. For example, current "down" sends "", while current "up"
     * or "" sends "down". The existing rating in commentInfo takes the update path; otherwise the
     * local rating is toggled and sent to createRating.
     */
    private void voteDown () {

        if (busy) {
            return;
        }

        // busy is set before the request starts, so a second tap on either icon is ignored while
        // this one is pending.
        setLoading(true, downProgress);

        if (commentInfo != null && commentInfo.rating != null) {
            String newRating = commentInfo.rating.equals("down") ? "" : "down";
            updateRating(newRating);
        }
        else {
            String newRating = rating.equals("down") ? "" : "down";
            createRating(newRating);
        }
    }

    /**
     * Mirror of voteDown: current "up" sends "", anything else sends "up".
     */
    private void voteUp () {

        if (busy) {
            return;
        }

        setLoading(true, upProgress);

        if (commentInfo != null && commentInfo.rating != null) {
            String newRating = commentInfo.rating.equals("up") ? "" : "up";
            updateRating(newRating);
        }
        else {
            String newRating = rating.equals("up") ? "" : "up";
            createRating(newRating);
        }
    }

    /**
     * busy is cleared only by onResponse, onFailure or setLoading here, so an implementation whose
     * request never reaches one of these callbacks leaves both icons ignoring taps.
     */
    public abstract void updateRating (String newRating);

    public abstract void createRating (String newRating);

    /**
     * One busy flag serves both icons, but each call shows or hides only the spinner it is given.
     */
    private void setLoading (boolean loading, ProgressBar progressBar) {
        busy = loading;

        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.media_likes_frag_layout, container, false);
        mainLayout = rootView.findViewById(R.id.media_likes_main_layout);
        upCount = rootView.findViewById(R.id.media_likes_up_count);
        upIcon = rootView.findViewById(R.id.media_likes_up);
        downCount = rootView.findViewById(R.id.media_likes_down_count);
        downIcon = rootView.findViewById(R.id.media_likes_down);

        upProgress = rootView.findViewById(R.id.progress_bar_like);
        downProgress = rootView.findViewById(R.id.progress_bar_dislike);

        // Spinners are tinted only when the instance arrived before the view was created.
        if (instance != null) {
            ThemeUtils.tintProgressBar(upProgress, instance);
            ThemeUtils.tintProgressBar(downProgress, instance);
        }

        upProgress.setVisibility(View.GONE);
        downProgress.setVisibility(View.GONE);

        // Without a user, no listeners are attached, so the counts are shown but the icons do
        // nothing.
        if (user != null) {
            upIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    voteUp();
                }
            });

            downIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    voteDown();
                }
            });
        }
        
        // Drawn once at creation, so setCommentInfo or setLikeState must come before the view is
        // built.
        refreshLikes();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        clearViews(mainLayout);

        mainLayout = null;
        upCount = null;
        upIcon = null;
        downCount = null;
        downIcon = null;
        instance = null;
        user = null;
        commentInfo = null;
        rating = null;

        upProgress = null;
        downProgress = null;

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

    /**
     * Values from commentInfo overwrite anything from setLikeState. A null rating becomes ""
     * because switching on a null String throws NullPointerException. Tints come from the theme
     * colors when themed with an instance, otherwise from color resources, and stay 0 without an
     * activity. For example, rating "up" tints the up icon with likeTint and the down icon with
     * defaultTint.
     */
    public void refreshLikes () {
        if (commentInfo != null) {
            likes = commentInfo.likes;
            dislikes = commentInfo.deslikes;
            String newRating = commentInfo.rating;
            rating = newRating;
        }

        if (rating == null) {
            rating = "";
        }

        // MessageFormat formats numbers with locale grouping, so 1234 shows as "1,234" in an
        // English locale.
        upCount.setText(MessageFormat.format("{0}", likes));
        downCount.setText(MessageFormat.format("{0}", dislikes));

        int defaultTint = 0;
        int likeTint = 0;

        if (ThemeUtils.isThemeEnabled() && instance != null) {
            defaultTint = Color.parseColor(instance.instanceInfo.color_body_font);
            likeTint = Color.parseColor(instance.instanceInfo.color_primary_bg);

        }
        else if (getActivity() != null) {
            defaultTint = getActivity().getResources().getColor(R.color.media_like_default_tint);
            likeTint = getActivity().getResources().getColor(R.color.media_liked_up_tint);
        }

        PorterDuffColorFilter defaultColorFilter = new PorterDuffColorFilter(defaultTint, PorterDuff.Mode.SRC_ATOP);
        PorterDuffColorFilter likeColorFilter = new PorterDuffColorFilter(likeTint, PorterDuff.Mode.SRC_ATOP);


        upCount.setTextColor(defaultTint);
        downCount.setTextColor(defaultTint);

        // Any rating other than "up" or "down", including "", falls to default and leaves both
        // icons in the default tint.
        if (getContext() != null) {
            switch (rating) {
                default:
                    upIcon.getDrawable().setColorFilter(defaultColorFilter);
                    downIcon.getDrawable().setColorFilter(defaultColorFilter);
                    break;

                case "up":
                    upIcon.getDrawable().setColorFilter(likeColorFilter);
                    downIcon.getDrawable().setColorFilter(defaultColorFilter);
                    break;

                case "down":
                    upIcon.getDrawable().setColorFilter(defaultColorFilter);
                    downIcon.getDrawable().setColorFilter(likeColorFilter);
                    break;
            }
        }
    }
    
    public void setCommentInfo (Comment.CommentInfo commentInfo) {
        this.commentInfo = commentInfo;
    }
    
    /**
     * Used when there is no commentInfo; refreshLikes applies these values only if commentInfo is
     * null.
     */
    public void setLikeState (int likes, int dislikes, String rating) {
        this.likes = likes;
        this.dislikes = dislikes;
        this.rating = rating;
    }

    @Override
    public void onFailure(Call call, Throwable throwable) {
        busy = false;
        if (upProgress != null && downProgress != null) {
            setLoading(false, upProgress);
            setLoading(false, downProgress);
        }
        if (getContext() != null) {
            Toast.makeText(getContext(), "Error: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Any response, successful or not, clears busy and hides the spinners.
        busy = false;
        setLoading(false, upProgress);
        setLoading(false, downProgress);
    }
}
