/*
 * Lists a media item's comments as one child CommentFragment per top-level comment, with a
 * load-more button for further pages and, for logged-in users, an input for posting. The instance,
 * user and media must be set before onCreateView, which reads them to build the list, hide the
 * input and apply theme colors. Server answers arrive in onResponse and are told apart by body
 * type: a media page appends its comments, a first page replaces the list, and a successful post
 * requests page 1 again. Event media subscribes to Faye comment notifications, and each one also
 * reloads page 1. onDestroy nulls the views, so answers arriving later find them null and are
 * dropped.
 */
package com.telraren.eitvplay.player.comment;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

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
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.CommentMediaResponse;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.faye.ChannelMessage;
import com.telraren.eitvplay.faye.FayeManager;
import com.telraren.eitvplay.fragments.BaseFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.LinkedList;

public class CommentsFragment extends BaseFragment implements Callback, FayeManager.FayeListener {
    private Instance instance;
    private User user;
    private GeneralMedia media;
    private LinearLayout mainLayout;
    private AppCompatTextView headerText;
    private AppCompatImageView headerLine;
    private AppCompatButton loadMoreButton;
    private ProgressBar loadMoreProgress;
    private AppCompatEditText commentInput;
    private AppCompatImageButton clearButton, sendButton;
    private View rootView;

    public CommentsFragment() {
    }

    /**
     * Each comment gets its own child fragment and transaction; commit is asynchronous, so the
     * fragments attach later. The load-more visibility is read from the media field, so callers
     * assign the new media before calling this.
     */
    private void addComments(LinkedList<Comment.CommentInfo> comments) {
        for (Comment.CommentInfo c : comments) {
            CommentFragment commentFragment = new CommentFragment();
            commentFragment.onInstanceUpdated(instance);
            commentFragment.setUser(user);
            commentFragment.setMedia(media);
            commentFragment.setComment(c);
            commentFragment.setNested(false);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.media_comments_layout, commentFragment);
            transaction.commit();
        }

        if (media.comments_pagination.last) {
            loadMoreButton.setVisibility(View.GONE);
        } else {
            loadMoreButton.setVisibility(View.VISIBLE);
            // Re-enables the button that loadMoreComments disabled while its page was loading.
            loadMoreButton.setEnabled(true);
        }
    }

    /**
     * Hides the keyboard and clears focus before emptying the text; the focus listener and text
     * watcher would hide the clear and send buttons too, but both are hidden here directly as
     * well.
     */
    private void clearInput() {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imp = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imp != null) {
                imp.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
            }
            View v = activity.getCurrentFocus();
            if (v != null) {
                v.clearFocus();
            }
        }

        commentInput.setText("");
        clearButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
    }

    private void applyTheme() {
        if (instance != null && ThemeUtils.isThemeEnabled()) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the instance colors must be valid color strings.
            int color_body_font = Color.parseColor(instance.instanceInfo.color_body_font);
            // Alpha 127 of 255 gives a half-transparent hint color, for example #FF333333 becomes
            // #7F333333.
            int color_body_font_light = ColorUtils.setAlphaComponent(color_body_font, 127);
            int color_primary_bg = Color.parseColor(instance.instanceInfo.color_primary_bg);
            int color_primary_font = Color.parseColor(instance.instanceInfo.color_primary_font);

            headerText.setTextColor(color_primary_bg);
            headerLine.getDrawable().setColorFilter(color_primary_bg, PorterDuff.Mode.SRC_ATOP);
            loadMoreButton.setBackgroundColor(color_primary_bg);
            loadMoreButton.setTextColor(color_primary_font);
            loadMoreProgress.getIndeterminateDrawable().setColorFilter(color_primary_bg, PorterDuff.Mode.SRC_IN);

            commentInput.setTextColor(color_body_font);
            commentInput.setHintTextColor(color_body_font_light);
            commentInput.setHighlightColor(color_primary_bg);

            ThemeUtils.tintCursor(commentInput, color_primary_bg);

            ColorStateList colorStateList = ColorStateList.valueOf(color_primary_bg);
            ViewCompat.setBackgroundTintList(commentInput, colorStateList);
            clearButton.setColorFilter(color_primary_bg, PorterDuff.Mode.SRC_IN);
            sendButton.setColorFilter(color_primary_bg, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Requests the page after the current one, for example page 3 when page 2 is current. The
     * button stays disabled until the answer adds comments or onFailure re-enables it, so one
     * click sends one request.
     */
    private void loadMoreComments() {
        loadMoreProgress.setVisibility(View.VISIBLE);
        loadMoreButton.setEnabled(false);
        HttpRequester.requestMedia(this, media.info.collection, media.info.id, media.comments_pagination.current + 1, false, false);
    }

    /**
     * Empty text sends nothing; the input is cleared before the request, and the answer arrives in
     * onResponse as a CommentMediaResponse.
     */
    private void sendComment() {
        String comment = commentInput.getText().toString();
        if (comment.isEmpty()) {
            return;
        }
        clearInput();
        HttpRequester.commentMedia(this, media.info.collection, media.info.id, comment, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.media_comments_frag_layout, container, false);

        mainLayout = rootView.findViewById(R.id.media_comments_main_layout);
        headerText = rootView.findViewById(R.id.default_line_header_text);
        headerLine = rootView.findViewById(R.id.default_line_header_line);
        headerText.setText(R.string.comments);

        loadMoreButton = rootView.findViewById(R.id.media_comments_load_more_btn);
        loadMoreProgress = rootView.findViewById(R.id.media_comments_load_more_progress);
        loadMoreProgress.setVisibility(View.GONE);

        // With no media set, no comments are listed and the load-more button has no listener.
        if (media != null) {
            // Live events get notified of new comments
            if (media.info.type.equals("event")) {
                FayeManager.getInstance().subscribeComments(media.info.id, CommentsFragment.this, user);
            }

            // The click listener is attached even when no more pages exist at creation time, since
            // a later reload may bring more pages.
            addComments(media.comments);
            loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadMoreComments();
                }
            });
            if (media.comments_pagination.last) {
                loadMoreButton.setVisibility(View.GONE);
            } else {
                loadMoreButton.setVisibility(View.VISIBLE);
            }
        }

        RelativeLayout inputLayout = rootView.findViewById(R.id.send_comment_layout);
        commentInput = inputLayout.findViewById(R.id.send_comment_edit_text);
        clearButton = inputLayout.findViewById(R.id.send_comment_clear_btn);
        sendButton = inputLayout.findViewById(R.id.send_comment_send_btn);

        clearButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearInput();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendComment();
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The send button is shown only while the input holds text.
                if (charSequence.length() == 0) {
                    sendButton.setVisibility(View.GONE);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        // Only logged-in users can write comments
        if (user == null) {
            inputLayout.setVisibility(View.GONE);
        }

        // Theming runs last because it tints views bound above.
        applyTheme();
        return rootView;
    }

    /**
     * Drops views and data; server and Faye answers arriving afterwards see loadMoreProgress or
     * media as null and return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        clearViews(mainLayout);

        instance = null;
        user = null;
        media = null;
        headerText = null;
        headerLine = null;
        loadMoreButton = null;
        loadMoreProgress = null;
        commentInput = null;
        clearButton = null;
        sendButton = null;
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

    public void setMedia(GeneralMedia media) {
        this.media = media;
    }

    /**
     * Handles both media page answers and comment posting answers. The progress indicator is
     * hidden at the end of every call that gets past the null check, including HTTP errors.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (media == null || loadMoreProgress == null) {
            return;
        }
        if (response.isSuccessful()) {
            if (response.body() instanceof GeneralMedia) {
                final GeneralMedia generalMedia = (GeneralMedia) response.body();
                // A first page always replaces the listed comments, also those of an earlier
                // answer still being added, so overlapping reloads do not list them twice.
                if (generalMedia.comments_pagination.current == 1) {
                    getChildFragmentManager().executePendingTransactions();
                    removeAllChildFragments();
                }
                // The media is replaced before adding so addComments reads the pagination of the
                // page just received.
                media = generalMedia;
                addComments(media.comments);
            }

            // After a successful post the list is emptied and page 1 is requested; its answer
            // comes back here with current == 1.
            if (response.body() instanceof CommentMediaResponse) {
                CommentMediaResponse c = (CommentMediaResponse) response.body();
                if (c.isSuccessfull()) {
                    loadMoreProgress.setVisibility(View.VISIBLE);
                    // Reload the first page so the new comment is listed
                    removeAllChildFragments();
                    HttpRequester.requestMedia(this, media.info.collection, media.info.id, 1, false, false);
                }
            }
        }

        loadMoreProgress.setVisibility(View.GONE);
    }

    /**
     * Undoes what loadMoreComments set, so the user can retry, and shows the error message in a
     * short toast.
     */
    @Override
    public void onFailure(Call call, Throwable t) {
        if (loadMoreProgress == null || loadMoreButton == null) {
            return;
        }
        loadMoreProgress.setVisibility(View.GONE);
        loadMoreButton.setEnabled(true);
        Toast.makeText(getContext(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Chat messages, view counts, description, publish and termination events are ignored here;
     * only new comments matter.
     */
    @Override
    public void onMessage(ChannelMessage message) {
    }

    /**
     * Views are touched only inside runOnUiThread, so this Faye callback may arrive on any thread.
     * The list and the stored comments are cleared and page 1 is requested, whose answer replaces
     * the list in onResponse.
     */
    @Override
    public void onComment() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (media == null || loadMoreProgress == null) {
                    return;
                }
                removeAllChildFragments();
                media.comments.clear();

                loadMoreProgress.setVisibility(View.VISIBLE);
                HttpRequester.requestMedia(CommentsFragment.this, media.info.collection, media
                        .info.id, 1, false, false);
            }
        });
    }

    @Override
    public void onView(int liveViews) {
    }

    @Override
    public void onDescription() {
    }

    @Override
    public void onPublished() {
    }

    @Override
    public void onTerminated() {
    }
}
