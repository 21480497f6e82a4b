/*
 * Live chat panel for one media item. For event media, onCreateView subscribes through
 * FayeManager, and onMessage then turns each "create" action into an added comment and any other
 * action into a removal. Both changes run on the UI thread. Sending reads the edit text, clears
 * the input, and posts the text through HttpRequester, with this fragment as the Retrofit
 * callback. autoScroll decides whether the list follows new messages; when it does not, a jump
 * button is shown instead. setUser, setMediaInfo and onInstanceUpdated must run before
 * onCreateView, which reads them to subscribe, hide the input and apply colours.
 */
package com.telraren.eitvplay.player.chat;

import android.app.Activity;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.faye.ChannelMessage;
import com.telraren.eitvplay.faye.FayeManager;
import com.telraren.eitvplay.callbacks.LoadMoreListener;
import com.telraren.eitvplay.fragments.BaseFragment;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatFragment extends BaseFragment implements LoadMoreListener, Callback, FayeManager.FayeListener {

    private User user;
    private GeneralMediaInfo mediaInfo;
    private Instance instance;

    private RecyclerView chatRecyclerView;
    private ChatAdapter adapter;
    private boolean autoScroll;
    private AppCompatImageButton scrollToCurrentButton;
    /**
     * Mirrors the adapter's contents by message id and is updated on the UI thread together with
     * it.
     */
    private HashMap<String, ChannelMessage> commentsById;

    private RelativeLayout mediaChatLayout;

    private ScrollView chatScrollView;
    private AppCompatEditText commentEditText;
    private AppCompatImageButton clearButton;
    private AppCompatImageButton sendButton;

    private View chatRootView;
    final Bundle savedState = new Bundle ();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chatRootView = inflater.inflate(R.layout.chat_frag_layout, container, false);
        mediaChatLayout = chatRootView.findViewById(R.id.media_chat_main_layout);
        chatScrollView = chatRootView.findViewById(R.id.chat_box_scrollview);
        // Only media of type "event" get a live subscription; mediaInfo.type must be non-null when
        // mediaInfo is set. The user passed along may be null.
        if (this.mediaInfo != null && this.mediaInfo.type.equals("event")) {
            FayeManager.getInstance().subscribeChats(this.mediaInfo.id, this, this.user);
        }

        // Faye callbacks reach this map and the adapter through runOnUiThread. A callback from
        // another thread is queued behind this method, which runs on the UI thread, so both exist
        // by the time it runs.
        commentsById = new HashMap<>();

        RelativeLayout commentsExternLayout = chatRootView.findViewById(R.id.comments_extern_layout);

        commentEditText = commentsExternLayout.findViewById(R.id.send_comment_edit_text);
        clearButton = commentsExternLayout.findViewById(R.id.send_comment_clear_btn);
        sendButton = commentsExternLayout.findViewById(R.id.send_comment_send_btn);
        chatRecyclerView = chatRootView.findViewById(R.id.chat_box_recyclerview);
        scrollToCurrentButton = chatRootView.findViewById(R.id.scroll_to_current_messages_btn);

        // Both buttons stay hidden until the text and focus listeners below show them.
        clearButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCommentInput();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendComment();
            }
        });

        scrollToCurrentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoScroll = true;
                scrollToBottom();

            }
        });

        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The send button shows only while the field holds at least one character.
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

        commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        // Without a user the input area is hidden, so the chat can be read but not written to.
        if (this.user == null) {
            commentsExternLayout.setVisibility(View.GONE);
        }

        chatRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) returning false means the list is at its bottom. Stopping
                // there turns following back on; stopping anywhere else offers the jump button.
                if (!recyclerView.canScrollVertically(1)
                        && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    autoScroll = true;
                    scrollToBottom();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrollToCurrentButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Needs instance to be set already; otherwise the views keep their layout colours.
        applyChatColors();

        scrollToCurrentButton.setVisibility(View.GONE);

        // The adapter keeps the instance it is given here, so a later onInstanceUpdated does not
        // recolour rows already created.
        adapter = new ChatAdapter(instance, getContext());
        chatRecyclerView.setAdapter(adapter);
        chatRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        chatRecyclerView.setHasFixedSize(false);

        return chatRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViews(mediaChatLayout);
        // After these fields are cleared, the setters must run again before the view is recreated;
        // otherwise there is no subscription and the input stays hidden.
        instance = null;
        user = null;
        mediaInfo = null;
        commentEditText = null;
        clearButton = null;
        sendButton = null;
        chatRootView = null;
    }

    @Override
    public void onInstanceUpdated(Instance instance) {
        this.instance = instance;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void loadMore() {

    }

    @Override
    public void onFailure(Call call, Throwable t) {

    }

    @Override
    public void onPublished() {

    }

    @Override
    public void onComment() {

    }

    @Override
    public void onView(int views) {

    }

    @Override
    public void onTerminated() {

    }

    @Override
    public void onMessage(final ChannelMessage message) {

        // Any action other than "create" is treated as a removal. action must be non-null.
        if (message.action.equals("create")) {
            addComment(message);
        } else {
            removeComment(message);
        }
    }

    @Override
    public void onDescription() {

    }

    public void setMediaInfo(GeneralMediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    /**
     * Callback for sendChatMessage. A successful response whose body is a GeneralMedia updates
     * mediaInfo and calls sendComment again. That call returns at once unless new text was typed,
     * because the input was cleared before the first send.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            if (response.body() instanceof GeneralMedia) {
                mediaInfo = (GeneralMediaInfo) response.body();
                sendComment();
            }
        }
    }

    private void sendComment() {
        String text = commentEditText.getText().toString();
        if (text.isEmpty()) {
            return;
        }
        // The text is captured first, then the input is cleared before the request, so the field
        // is already empty while the request is in flight.
        resetCommentInput();
        // mediaInfo must be non-null here, because its id addresses the chat.
        HttpRequester.sendChatMessage(this, mediaInfo.id, text);
    }


    private void addComment(final ChannelMessage message) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commentsById.put(message.id,  message);
                // The decision is made before the item is added. At the bottom the list follows
                // the new item; scrolled up, it keeps its position and shows the jump button.
                if (!chatRecyclerView.canScrollVertically(1)) {
                    autoScroll = true;
                } else {
                    autoScroll = false;
                    scrollToCurrentButton.setVisibility(View.VISIBLE);
                }
                adapter.addMessage(message);
                // This only scrolls if autoScroll was set just above.
                scrollToBottom();
            }
        });
    }

    private void removeComment(final ChannelMessage message) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commentsById.remove(message.id);
                adapter.removeMessage(message);
            }
        });
    }

    private void resetCommentInput() {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The keyboard is hidden before focus is cleared; clearing focus then fires the
                // focus listener, which hides the clear button.
                imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
            }

            View currentFocus = activity.getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }
        commentEditText.setText("");
        clearButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
    }

    private void scrollToBottom() {
        // Does nothing on an empty list or when following is off.
        if (adapter.getItemCount() > 0 && autoScroll) {
            // Posting waits until the newly added row is laid out, so the last position exists.
            // With 5 items it scrolls to position 4.
            chatRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    chatRecyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    // autoScroll is used up by one scroll; the next addComment decides again from
                    // where the list is.
                    autoScroll = false;
                    scrollToCurrentButton.setVisibility(View.GONE);
                }
            });
        }
    }

    private void applyChatColors() {
        if (instance != null && ThemeUtils.isThemeEnabled()) {
            int textColor = Color.parseColor(instance.instanceInfo.color_body_font);
            // An alpha of 127 out of 255 gives the hint about half the opacity of the text colour.
            int hintColor = ColorUtils.setAlphaComponent(textColor, 127);
            int highlightColor = Color.parseColor(instance.instanceInfo.color_primary_bg);
            int iconColor = Color.parseColor(instance.instanceInfo.color_primary_font);

            commentEditText.setTextColor(textColor);
            commentEditText.setHintTextColor(hintColor);
            commentEditText.setHighlightColor(highlightColor);

            ThemeUtils.tintCursor(commentEditText, highlightColor);
            ColorStateList colorStateList = ColorStateList.valueOf(highlightColor);
            ViewCompat.setBackgroundTintList(commentEditText, colorStateList);

            clearButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
            sendButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
            scrollToCurrentButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
