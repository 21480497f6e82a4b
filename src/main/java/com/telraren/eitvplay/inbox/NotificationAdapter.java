package com.telraren.eitvplay.inbox;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.notification.firebase.ChannelUpdateMessage;
import com.telraren.eitvplay.notification.firebase.NotificationMessage;
import com.telraren.eitvplay.media.adapter.GeneralMediaAdapter;
import com.facebook.FacebookSdk;

/**
 * Inbox list that shows notification messages through the shared media adapter, marking them read
 * on open.
 */
public class NotificationAdapter extends GeneralMediaAdapter {
    private LayoutInflater inflater;
    private NotificationListener listener;

    public NotificationAdapter(Context context, User user, Instance instance, NotificationListener listener) {
        super(instance, user, false, false, null);
        // Inflates with the application context, so row views do not pick up the activity theme.
        inflater = LayoutInflater.from(EitvApplication.getInstance());
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder createMediaViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.notification_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base class binds header and other slots first; only rows of this adapter's own
        // holder type are treated as notifications.
        super.onBindViewHolder(holder, position);
        if (holder instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            NotificationMessage message = (NotificationMessage) items.get(position);
            viewHolder.layout.setTag(message);
            viewHolder.body.setText(message.getBody());
            if (message instanceof ChannelUpdateMessage) {
                // Channel updates show a video thumbnail built from the media id; other messages
                // hide the thumbnail and set the text's left margin to 0.
                String url = "videos/" + ((ChannelUpdateMessage) message).getMediaId() + "/retrieve?format=thumb";

                String thumbUrl = HttpRequester.getThumbnailUrl(url);

                ImageLoader.loadImage(FacebookSdk.getApplicationContext(), thumbUrl, viewHolder.thumbnail);
            } else {
                viewHolder.thumbnail.setVisibility(View.GONE);
                ((ViewGroup.MarginLayoutParams)viewHolder.body.getLayoutParams()).leftMargin = 0;
            }
            // Unread messages are bold and read ones regular; this is reapplied on each bind
            // because holders are recycled.
            if(message.notificationWasRead()){
                viewHolder.body.setTypeface(Typeface.DEFAULT);
            }else{
                viewHolder.body.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }
        // Binding the last position asks the listener for more items, giving endless scrolling.
        if(selectionListener != null && position == items.size() - 1){
            selectionListener.loadMore();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        LinearLayout layout;
        AppCompatTextView body;
        ImageView thumbnail;

        public ViewHolder(View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.notification_layout);
            body = itemView.findViewById(R.id.notification_body);
            thumbnail = itemView.findViewById(R.id.video_thumbnail);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        // The tag is the message set in onBindViewHolder, so a click always acts
                        // on the currently bound message.
                        NotificationMessage notification = (NotificationMessage)view.getTag();
                        // The read flag and the server confirmation are only sent on the first
                        // open.
                        if(!notification.notificationWasRead()){
                            notification.setNotificationWasRead(true);
                            body.setTypeface(Typeface.DEFAULT);
                            HttpRequester.confirmOpenNotification(null, notification.getNotificationId());
                        }
                        listener.onNotificationOpened(notification);
                    }
                }
            });

            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        NotificationMessage notification = (NotificationMessage)view.getTag();
                        listener.onNotificationLongPressed(notification);
                    }
                    // The long press is always consumed, even with no listener, so no click fires
                    // after it.
                    return true;
                }
            });
        }
    }
}
