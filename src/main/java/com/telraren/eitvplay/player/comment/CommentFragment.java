/*
 * Shows one comment with its author, age, text, reply box and delete control, and lists its
 * replies as child CommentFragment instances nested inside it. Every network call passes this
 * fragment as the Retrofit callback. onResponse then dispatches on the body type: a replies page
 * adds child fragments, a delete result detaches the fragment, a posted reply starts a fetch of
 * the new comment, and that fetched comment goes to the listener or is added here. Instance, user,
 * media, comment and nesting must be set before onCreateView, which reads them to bind and wire
 * the views. Children report back through CommentActionListener, so a parent updates its reply
 * count and hosts new replies.
 */
package com.telraren.eitvplay.player.comment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Comment;
import com.telraren.eitvcloudapi.model.CommentReplies;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.CommentMediaResponse;
import com.telraren.eitvcloudapi.network.responses.DeleteCommentResponse;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.player.media.MediaDetailFragment;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.fragments.BaseFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.MessageFormat;

/**
 * Callback is used raw, so response bodies arrive as Object and are told apart with instanceof in
 * onResponse. As a CommentActionListener it receives events from the child fragments it creates
 * itself.
 */
public class CommentFragment extends BaseFragment implements Callback, CommentActionListener {

    /**
     * Set through onInstanceUpdated; supplies the theme colors and is passed down to child
     * fragments.
     */
    private Instance instance;
    /**
     * Signed-in user, or null; when null the delete and reply controls are hidden.
     */
    private User user;
    /**
     * Media the comment belongs to; its collection and id go into every request made here.
     */
    private GeneralMedia media;
    /**
     * Comment shown by this fragment; onCreateView binds no comment views when it is null.
     */
    private Comment.CommentInfo comment;
    /**
     * Latest page of replies received, holding the pagination state; stays null until the first
     * page arrives, which setupResponses checks so page 1 is requested only while nothing is held.
     */
    private CommentReplies replies;

    //view variables
    private LinearLayout mainLayout;
    private AppCompatTextView userNameText;
    private AppCompatTextView timeAgoText;
    private AppCompatTextView commentText;
    private AppCompatImageView replyImage;
    private AppCompatImageView deleteButton;
    private LinearLayout showResponsesLayout;
    private AppCompatTextView showResponsesText;
    private AppCompatTextView showResponsesCount;
    private AppCompatImageView showResponsesArrow;
    private LinearLayout replyLayout;
    private AppCompatButton loadMoreButton;
    private ProgressBar loadMoreProgress;
    /**
     * Parent fragment that created this one, told about deletions and new replies; setListener is
     * private, so only fragments created by another CommentFragment have one.
     */
    private CommentActionListener listener;
    private RelativeLayout sendCommentLayout;
    private AppCompatEditText commentEditText;
    private AppCompatImageButton clearButton;
    private AppCompatImageButton sendButton;

    //side variables
    private boolean nested;

    /**
     * Also serves as the liveness check in onResponse, since onDestroy sets it to null.
     */
    private View rootView;

    /**
     * Adds one nested child fragment per reply in the page just received. Earlier pages stay in
     * replyLayout, so pages accumulate. Returns early when no page is loaded or isAdded() is false.
     */
    private void addReplyFragments() {
        if (replies==null || !isAdded()) {
            return;
        }

        // Each child gets this fragment as listener, so a child's deletion decrements this
        // comment's count through onReplyDeleted.
        for (Comment.CommentInfo reply : replies.children) {

            CommentFragment fragment=new CommentFragment();
            fragment.onInstanceUpdated(instance);
            fragment.setUser(user);
            fragment.setMedia(media);
            fragment.setComment(reply);
            fragment.setListener(this);
            fragment.setNested(true);

            // One transaction per reply; children are appended to replyLayout, which stays hidden
            // until toggleReplies shows it.
            FragmentTransaction ft=getChildFragmentManager().beginTransaction();
            ft.add(replyLayout.getId(),fragment);
            ft.commit();
        }
    }

    /**
     * Used by the clear button and after sending. Needs the send views, which onCreateView binds
     * only when comment is non-null.
     */
    private void resetSendBox() {
        if ( getActivity()!=null ) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if ( inputMethodManager!=null ) {
                inputMethodManager.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
            }
        }
        commentEditText.setText("");
        sendCommentLayout.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
    }

    /**
     * Runs only when an instance is set and theming is enabled; Color.parseColor throws
     * IllegalArgumentException if any of the three color strings is not a valid color.
     */
    private void applyTheme() {
        if (instance==null || !ThemeUtils.isThemeEnabled()) return;

        int normalColor = Color.parseColor(instance.instanceInfo.color_body_font);
        // Alpha 127 of 255 makes the hint the body font color at about half opacity.
        int grayColor = ColorUtils.setAlphaComponent(normalColor, 127);
        int accentColor = Color.parseColor(instance.instanceInfo.color_primary_bg);
        int primaryFontColor = Color.parseColor(instance.instanceInfo.color_primary_font);

        userNameText.setTextColor(normalColor);
        timeAgoText.setTextColor(normalColor);
        commentText.setTextColor(normalColor);
        replyImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        deleteButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        showResponsesText.setTextColor(normalColor);
        showResponsesCount.setTextColor(normalColor);
        showResponsesArrow.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        loadMoreButton.setTextColor(primaryFontColor);
        loadMoreButton.setBackgroundColor(accentColor);
        loadMoreProgress.getIndeterminateDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        commentEditText.setTextColor(normalColor);
        commentEditText.setHintTextColor(grayColor);
        commentEditText.setHighlightColor(accentColor);
        ThemeUtils.tintCursor(commentEditText, accentColor);
        ColorStateList colorStateList=ColorStateList.valueOf(accentColor);
        ViewCompat.setBackgroundTintList(commentEditText, colorStateList);
        clearButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        sendButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Everything starts collapsed; the toggle and load-more handlers are wired only when the
     * comment has children, so a comment with none shows no reply controls.
     */
    private void setupResponses() {

        replyLayout.setVisibility(View.GONE);
        loadMoreButton.setVisibility(View.GONE);

        showResponsesLayout.setVisibility(View.GONE);

        if (comment.num_children>0) {
            showResponsesLayout.setVisibility(View.VISIBLE);
            // For example 5 children shows " (5)"; MessageFormat applies locale number formatting,
            // so 1234 can show as " (1,234)".
            showResponsesCount.setText(MessageFormat.format(" ({0})", comment.num_children));
            View.OnClickListener toggleOnClicked = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleReplies();
                }
            };
            showResponsesText.setOnClickListener(toggleOnClicked);
            showResponsesArrow.setOnClickListener(toggleOnClicked);

            loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMoreReplies();
                }
            });

            // The first page is fetched right away, while the list is still collapsed, so replies
            // are ready when the user expands it.
            if ( replies==null ) {
                HttpRequester.requestCommentReplies(this, media.info.collection, media.info.id, comment.id, 1, 0);
            }
        }

    }

    /**
     * The result arrives in onResponse as a DeleteCommentResponse.
     */
    private void deleteComment() {
        HttpRequester.deleteMediaComment(this, media.info.collection, media.info.id, comment.id);
    }

    /**
     * deleteComment runs only as the dialog's positive action.
     */
    private void confirmDeleteComment() {
        Runnable positiveAction = new Runnable() {
            @Override
            public void run() {
                deleteComment();
            }
        };

        DialogHelper.showOkCancelDialog(
                getContext(),
                instance,
                "",
                getString(R.string.delete_comment_confirmation),
                positiveAction,
                null,
                true,
                true);
    }

    /**
     * Requests the page after the current one, so current 2 requests page 3. Assumes replies is
     * non-null, which holds because toggleReplies shows the button only once a page is held.
     * onResponse hides the progress bar again when the page arrives.
     */
    private void loadMoreReplies() {
        if (!replies.pagination.last) {
            loadMoreProgress.setVisibility(View.VISIBLE);
            HttpRequester.requestCommentReplies(
                    this,
                    media.info.collection,
                    media.info.id,
                    comment.id,
                    replies.pagination.current+1,
                    0);
        }
    }

    private void sendComment() {
        // Read before resetSendBox, which empties the field.
        String commentText = commentEditText.getText().toString();
        if (commentText.isEmpty()) {
            return;
        }

        resetSendBox();
        // Passing comment.id posts the text as a reply to this comment; onResponse then fetches
        // the created comment by id.
        HttpRequester.commentMedia(this, media.info.collection, media.info.id, commentText, comment.id);
    }

    private void setListener(CommentActionListener listener) {
        this.listener = listener;
    }

    /**
     * Collapsing also hides load-more; expanding swaps the arrow and moves focus to the list.
     */
    private void toggleReplies() {
        if (replyLayout.getVisibility()==View.VISIBLE) {
            replyLayout.setVisibility(View.GONE);
            showResponsesArrow.setImageResource(R.drawable.down_arrow);
            loadMoreButton.setVisibility(View.GONE);
        } else {
            replyLayout.setVisibility(View.VISIBLE);
            showResponsesArrow.setImageResource(R.drawable.up_arrow);
            // Load-more is offered only when a page is held and it is not the last one.
            if (replies == null || replies.pagination.last) {
                loadMoreButton.setVisibility(View.GONE);
            } else {
                loadMoreButton.setVisibility(View.VISIBLE);
            }
            // Posted so the focus request runs after the visibility change has been processed.
            replyLayout.post(new Runnable() {
                @Override
                public void run() {
                    replyLayout.requestFocus();
                }
            });
        }
    }

    /**
     * With comment set, fills the views, starts the reply fetch, adds a MediaDetailFragment to the
     * like/reply row and wires the send box and delete button; with comment null only the inflated
     * layout is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.comment_frag_layout, container, false);

        mainLayout = rootView.findViewById(R.id.comment_main_layout);
        userNameText = rootView.findViewById(R.id.comment_user_name);
        timeAgoText = rootView.findViewById(R.id.comment_time_ago);
        commentText = rootView.findViewById(R.id.comment_text);
        replyImage = rootView.findViewById(R.id.comment_reply_image);
        deleteButton = rootView.findViewById(R.id.comment_delete_btn);
        showResponsesLayout = rootView.findViewById(R.id.comment_show_responses_layout);
        showResponsesText = rootView.findViewById(R.id.comment_show_responses_text);
        showResponsesCount = rootView.findViewById(R.id.comment_show_responses_count);
        showResponsesArrow = rootView.findViewById(R.id.comment_show_responses_arrow);
        replyLayout = rootView.findViewById(R.id.comment_reply_layout);
        loadMoreButton = rootView.findViewById(R.id.comment_reply_load_more_btn);
        loadMoreProgress = rootView.findViewById(R.id.comment_reply_load_more_progress);

        // nested replies do not host a list of newly added replies
        if (nested) {
            LinearLayout nestedMainRepliesLayout = rootView.findViewById(R.id.comment_current_replies_layout);
            ViewGroup parentViewGroup = (ViewGroup) nestedMainRepliesLayout.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(nestedMainRepliesLayout);
            }
        }

        if (comment != null) {
            AppCompatImageView userPicture = rootView.findViewById(R.id.comment_user_picture);
            ImageLoader.loadRounded(getContext(), comment.user_thum_url, userPicture);

            String status = "";
            // Compared case-insensitively; any other status is shown as a normal comment.
            if (comment.status.equalsIgnoreCase("under_review")) {
                status = getString(R.string.comment_under_review);
            }

            userNameText.setText(comment.user_name);
            setupResponses();
            // Hidden here after setupResponses, which may have just started a request.
            loadMoreProgress.setVisibility(View.GONE);

            if (status.isEmpty()) {
                timeAgoText.setText(comment.time_ago_in_words);
                LinearLayout likeReplyLayout = rootView.findViewById(R.id.comment_like_reply_layout);

                // Only comments not under review get this child fragment in the like/reply row.
                MediaDetailFragment mediaDetailFragment = new MediaDetailFragment();
                mediaDetailFragment.onInstanceUpdated(instance);
                mediaDetailFragment.setUser(user);
                mediaDetailFragment.setMedia(media);
                mediaDetailFragment.setCommentInfo(comment);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.add(likeReplyLayout.getId(), mediaDetailFragment);
                ft.commit();

                replyImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // sendCommentLayout is assigned further down this method; a click can only
                        // come after that, so the field is set by then.
                        if (sendCommentLayout.getVisibility() == View.VISIBLE) {
                            sendCommentLayout.setVisibility(View.GONE);
                        } else {
                            sendCommentLayout.setVisibility(View.VISIBLE);
                            sendCommentLayout.requestFocus();
                            if ( getActivity()!=null ) {
                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if ( inputMethodManager!=null ) {
                                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                }
                            }
                        }
                    }
                });
            } else {
                // The status is wrapped in parentheses and made bold, then appended after the
                // time-ago text with a space between.
                SpannableString statusSpanned = new SpannableString("(" + status + ")");
                statusSpanned.setSpan(new StyleSpan(Typeface.BOLD), 0, statusSpanned.length(), 0);
                timeAgoText.setText(TextUtils.concat(comment.time_ago_in_words, " ", statusSpanned));
                // A comment under review cannot be replied to.
                replyImage.setVisibility(View.GONE);
            }

            commentText.setText(comment.content);

            //send comment
            sendCommentLayout = rootView.findViewById(R.id.send_comment_layout);
            commentEditText = sendCommentLayout.findViewById(R.id.send_comment_edit_text);
            clearButton = sendCommentLayout.findViewById(R.id.send_comment_clear_btn);
            sendButton = sendCommentLayout.findViewById(R.id.send_comment_send_btn);

            // The box starts collapsed; tapping replyImage expands it.
            sendCommentLayout.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);

            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetSendBox();
                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendComment();
                }
            });

            commentEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Keeps the send button hidden while the field is empty; sendComment also
                    // rejects empty text.
                    if (s.length() == 0) {
                        sendButton.setVisibility(View.GONE);
                    } else {
                        sendButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The clear button is shown only while the field has focus.
                    if (hasFocus) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.GONE);
                    }
                }
            });

            //delete button, if possible
            if (user == null) {
                // Without a signed-in user neither deleting nor replying is offered.
                deleteButton.setVisibility(View.GONE);
                replyImage.setVisibility(View.GONE);
            } else {
                // Only the comment's author gets a working delete button; everyone else has it
                // hidden.
                if (comment.user_id.equals(user.userInfo.id)) {
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDeleteComment();
                        }
                    });
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            }
            // Applied last, after every themed view, including the send box, has been bound.
            applyTheme();
        }

        return rootView;
    }

    /**
     * Called by a child after its deletion succeeds. For example 3 children becomes 2 and shows "
     * (2)", while 1 becomes 0 and hides the responses row.
     */
    @Override
    public void onReplyDeleted(Comment.CommentInfo commentInfo) {
        Log.d("CommentFragment", "onReplyDeleted: id: "+commentInfo.id);
        comment.num_children--;
        if (comment.num_children>0) {
            showResponsesLayout.setVisibility(View.VISIBLE);
            showResponsesCount.setText(MessageFormat.format(" ({0})", comment.num_children));
        } else {
            showResponsesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Drops references to data and views; after this rootView is null and onResponse ignores late
     * results.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearViews(mainLayout);
        // Empties the list held by the reply page before the page itself is dropped.
        if ( replies!=null && replies.children!=null ) {
            replies.children.clear();
        }
        instance = null;
        user = null;
        media = null;
        comment = null;
        replies = null;
        mainLayout = null;
        userNameText = null;
        timeAgoText = null;
        commentText = null;
        replyImage = null;
        deleteButton = null;
        showResponsesLayout = null;
        showResponsesText = null;
        showResponsesCount = null;
        showResponsesArrow = null;
        replyLayout = null;
        loadMoreButton = null;
        loadMoreProgress = null;
        listener = null;
        sendCommentLayout = null;
        commentEditText = null;
        clearButton = null;
        sendButton = null;
        rootView = null;
    }

    /**
     * Stores the instance only; the theme is applied in onCreateView, so it must be set before the
     * view is created to take effect.
     */
    @Override
    public void onInstanceUpdated(Instance instance) {
        this.instance = instance;
    }

    /**
     * Read in onCreateView to decide whether the delete and reply controls appear.
     */
    @Override
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Hosts a newly posted comment in comment_current_replies_layout, which nested fragments
     * remove from their view. No user is passed, so the new fragment hides its delete and reply
     * controls.
     */
    @Override
    public void onCommentReported(Comment.CommentInfo commentInfo) {
        CommentFragment newCommentFragment = new CommentFragment();
        newCommentFragment.onInstanceUpdated(instance);
        newCommentFragment.setMedia(media);
        newCommentFragment.setComment(commentInfo);
        newCommentFragment.setListener(this);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.comment_current_replies_layout, newCommentFragment);
        ft.commit();
    }

    /**
     * Must be set before the view is created; reply fragments get one entry from the parent's
     * page.
     */
    public void setComment(Comment.CommentInfo comment) {
        this.comment = comment;
    }

    /**
     * Set true only for reply fragments created by addReplyFragments; read once in onCreateView.
     */
    public void setNested(boolean nested) {
        this.nested = nested;
    }

    /**
     * Handles every request started by this fragment, returning at once if the fragment has been
     * destroyed.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (rootView == null) {
            return;
        }
        if (response.isSuccessful()) {
            if (response.body() instanceof CommentReplies) {
                // Replaces the previous page, and only the new page's children are added; children
                // from earlier pages stay in replyLayout.
                replies = (CommentReplies) response.body();
                // Only hides load-more here; when the page is not the last, its visibility comes
                // from toggleReplies or stays as it was.
                if(replies.pagination.last) {
                    loadMoreButton.setVisibility(View.GONE);
                }
                addReplyFragments();
            }
            if (response.body() instanceof DeleteCommentResponse) {
                if (((DeleteCommentResponse) response.body()).isSuccessful()) {
                    if (isAdded()) {
                        // The fragment removes itself through the manager that added it, then
                        // tells its parent to decrement the reply count.
                        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                        ft.detach(this);
                        ft.commit();

                        if (listener != null) {
                            listener.onReplyDeleted(comment);
                        }
                    }
                }
            }
            if (response.body() instanceof CommentMediaResponse) {
                CommentMediaResponse replyResponse = (CommentMediaResponse) response.body();
                if (replyResponse.isSuccessfull()) {
                    // A successful post is followed by fetching the created comment by id, which
                    // comes back as a Comment.
                    HttpRequester.requestComment(this, media.info.collection, media.info.id, replyResponse.comment_id);
                }
            }
            if (response.body() instanceof Comment) {
                Comment commentResponse = (Comment) response.body();
                // A child forwards the new comment to its parent; a fragment without a listener
                // hosts it itself.
                if (listener != null) {
                    listener.onCommentReported(commentResponse.info);
                } else {
                    onCommentReported(commentResponse.info);
                }
            }
        }
        // Runs for every response that gets past the rootView check, successful or not.
        loadMoreProgress.setVisibility(View.GONE);
    }

    /**
     * Failed requests change no field or view.
     */
    @Override
    public void onFailure(Call call, Throwable throwable) {

    }

    /**
     * Must be set before onCreateView, since every request reads media.info.
     */
    public void setMedia(GeneralMedia media) {
        this.media = media;
    }

}
