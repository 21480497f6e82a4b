/*
 * RecyclerView adapter that shows chat messages in arrival order, each as a profile picture and a
 * single text line: the bold user name, then the message text. addMessage appends a message and
 * removeMessage deletes the first one with a matching id. Both refresh the whole list through
 * notifyDataSetChanged. The Instance given to the constructor sets the comment text colour of
 * every holder when themes are enabled.
 */
package com.telraren.eitvplay.player.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.faye.ChannelMessage;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter {

    /**
     * Created in the constructor and never reassigned in this class, so it exists from the moment
     * the adapter is built.
     */
    private ArrayList<ChannelMessage> messages;
    private Context context;
    private Instance instance;

    public ChatAdapter(Instance instance, Context context) {
        this.instance = instance;
        this.context = context;
        messages = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        if (messages != null) {
            return messages.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // onCreateViewHolder creates only CommentViewHolder, so this check passes for every holder
        // it made.
        if (viewHolder instanceof CommentViewHolder) {
            CommentViewHolder commentViewHolder = (CommentViewHolder) viewHolder;
            ChannelMessage message = messages.get(i);
            ImageLoader.loadImage(context, message.profilePictureUrl, commentViewHolder.profilePicture);
            SpannableStringBuilder ssb = new SpannableStringBuilder(message.userName);
            // The span covers exactly the user name. For userName "ana" and text "hi", the line
            // reads "ana hi" with characters 0 to 3 bold. EXCLUSIVE_EXCLUSIVE keeps the appended
            // text from taking on the bold. userName must be non-null.
            ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, message.userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(" " + message.text);
            commentViewHolder.commentText.setText(ssb);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.chat_comment_frag_layout, viewGroup, false);
        return new CommentViewHolder(v);
    }

    public void addMessage(ChannelMessage message) {
        messages.add(message);
        notifyDataSetChanged();
    }

    public void removeMessage(ChannelMessage message) {
        for (int i = 0 ; i < messages.size() ; i++) {
            // Each stored message must have a non-null id. The break stops after the first match,
            // which also avoids the index shift that remove causes.
            if (messages.get(i).id.equals(message.id)) {
                messages.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * An inner (non-static) class so that it can read the adapter's instance field.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView profilePicture;
        AppCompatTextView commentText;

        public CommentViewHolder(View itemView) {
            super(itemView);
            profilePicture = itemView.findViewById(R.id.chat_comment_user_profile_picture);
            commentText = itemView.findViewById(R.id.chat_user_comment);
            // The colour is set once, when the holder is created; rebinding a holder to another
            // message keeps the same colour.
            applyInstanceColor(instance);
        }

        private void applyInstanceColor(Instance instance) {
            if (instance != null && ThemeUtils.isThemeEnabled()) {
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
                // color_body_font must be a valid colour such as "#RRGGBB".
                int bodyFont = Color.parseColor(instance.instanceInfo.color_body_font);
                commentText.setTextColor(bodyFont);
            }
        }
    }
}
