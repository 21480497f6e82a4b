/*
 * RecyclerView adapter for downloaded media rows, built on GeneralMediaAdapter's item list. Each
 * bind tags the row with its DownloadInfo, loads thumb.png from the download folder, and shows the
 * name, an optional description, a status line chosen from the numeric status and an optional
 * expiry date. It then registers the status callback with DownloadManager2 for that item. Taps and
 * long-presses share one debounce timer and go to the listener given to setActionListener, and
 * binding the last position triggers loadMore.
 */
package com.telraren.eitvplay.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.media.adapter.GeneralMediaAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DownloadListAdapter extends GeneralMediaAdapter {

    /**
     * Non-static so its click listeners read the adapter's current actionListener at click time,
     * which lets setActionListener be called after rows exist.
     */
    public class DownloadViewHolder extends RecyclerView.ViewHolder {

        FrameLayout itemLayout;
        AppCompatImageView thumbView;
        AppCompatTextView nameView;
        AppCompatTextView descriptionView;
        AppCompatTextView statusText;
        AppCompatImageView statusIcon;
        AppCompatTextView expirationView;

        /**
         * Shared by tap and long-press, so either gesture blocks the other for one second. Each
         * holder keeps its own timer, so different rows are not throttled together.
         */
        private long lastClickTime = 0;

        public DownloadViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.download_item_layout);
            thumbView = itemView.findViewById(R.id.download_thumb);
            nameView = itemView.findViewById(R.id.download_media_name);
            descriptionView = itemView.findViewById(R.id.download_media_desc);
            statusText = itemView.findViewById(R.id.download_status_text);
            statusIcon = itemView.findViewById(R.id.download_status_image);
            expirationView = itemView.findViewById(R.id.download_expiration);

            // Ignore clicks that come within a second of the previous one
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((System.currentTimeMillis() - lastClickTime) < 1000) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    if (actionListener != null) {
                        // The tag is the DownloadInfo set during binding, so the listener gets the
                        // item currently shown in this recycled row.
                        actionListener.onItemClick((DownloadInfo) v.getTag());
                    }
                }
            });

            itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Inside the one-second window, the long-press is still reported as handled,
                    // so it does not fall through to a tap.
                    if ((System.currentTimeMillis() - lastClickTime) < 1000) {
                        return true;
                    }
                    lastClickTime = System.currentTimeMillis();
                    if (actionListener != null) {
                        actionListener.onItemLongClick((DownloadInfo) v.getTag());
                        return true;
                    }
                    // With no listener, the long-press is left unconsumed. A tap that follows
                    // within a second is then dropped by the tap check, because lastClickTime was
                    // just updated.
                    return false;
                }
            });
        }
    }

    private LayoutInflater inflater;
    /**
     * Read by every holder's click listeners; while it is null, taps and long-presses do nothing.
     */
    private DownloadActionListener actionListener;
    /**
     * Registered with DownloadManager2 for each bound item.
     */
    private DownloadStatusListener callback;

    /**
     * The context is used only for the inflater; status strings and colors come from the
     * application context at bind time.
     */
    DownloadListAdapter(Context context, Instance instance, User user) {
        super(instance, user, false, false, null);

        inflater = LayoutInflater.from(context);
    }

    /**
     * An icon of 0 means no icon, so the view is hidden. Otherwise the view is made visible again,
     * since a recycled row may have hidden it.
     */
    private void bindStatus(DownloadViewHolder holder, String text, int color, int icon) {
        holder.statusText.setText(text);
        holder.statusText.setTextColor(color);
        if (icon == 0) {
            holder.statusIcon.setVisibility(View.GONE);
        }
        else {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(icon);
        }
    }

    @Override
    public RecyclerView.ViewHolder createMediaViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the view itself; parent is passed so the
        // layout params are applied.
        View v = inflater.inflate(R.layout.download_item_layout, parent, false);
        return new DownloadViewHolder(v);
    }

    void setActionListener(DownloadActionListener listener) {
        actionListener = listener;
    }

    void setCallback(DownloadStatusListener callback) {
        this.callback = callback;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base class binds first. The download-specific part applies only to this adapter's
        // own holder type, but the loadMore check runs for every holder.
        super.onBindViewHolder(holder, position);
        if (holder instanceof DownloadViewHolder) {
            DownloadViewHolder descriptionViewHolder = (DownloadViewHolder) holder;
            // The position indexes items directly, so the entry there must be a DownloadInfo. A
            // null entry returns early, which leaves the row as last bound and also skips
            // loadMore.
            DownloadInfo downloadInfo = (DownloadInfo) items.get(position);
            if (downloadInfo == null) {
                return;
            }

            descriptionViewHolder.itemLayout.setTag(downloadInfo);

            // decodeFile returns null when thumb.png is missing, which clears the image so the row
            // does not keep another item's thumbnail. The catch covers failures such as a null
            // path.
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(downloadInfo.path.concat("/thumb.png"), options);

                descriptionViewHolder.thumbView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            descriptionViewHolder.nameView.setText(downloadInfo.mediaInfo.name);
            String desc;
            // Null and empty descriptions both hide the view, so no stale text or blank gap
            // remains.
            if ((desc = downloadInfo.mediaInfo.description) == null || desc.isEmpty()) {
                descriptionViewHolder.descriptionView.setVisibility(View.GONE);
            }
            else {
                descriptionViewHolder.descriptionView.setText(downloadInfo.mediaInfo.description);
                descriptionViewHolder.descriptionView.setVisibility(View.VISIBLE);
            }

            // Strings and colors come from the application context rather than the inflating one.
            Context context = EitvApplication.getInstance();
            // Status codes map to a label, color and icon: 5 expired, 4 failed, 3 done, 2 paused
            // and 1 in progress. Any other value leaves the status views as they were last bound
            // on this recycled row.
            switch (downloadInfo.status) {
                case 5:
                    bindStatus(descriptionViewHolder, context.getString(R.string.download_expired), context.getResources().getColor(R.color.download_error_text_color), R.drawable.download_error);
                    break;
                case 4:
                    bindStatus(descriptionViewHolder, context.getString(R.string.download_fail), context.getResources().getColor(R.color.download_error_text_color), R.drawable.download_error);
                    break;
                case 3:
                    bindStatus(descriptionViewHolder, context.getString(R.string.download_ok), context.getResources().getColor(R.color.download_ok_text_color), R.drawable.download_ok);
                    break;
                case 2:
                    bindStatus(descriptionViewHolder, context.getString(R.string.download_paused), context.getResources().getColor(R.color.downloading_text_color), R.drawable.download_paused);
                    break;
                case 1:
                    // A running download at 100 percent shows as done. Below that, for example at
                    // 42, the text is the downloading string followed by " 42%", with no icon.
                    if (downloadInfo.downloadedPercentage < 100) {
                        bindStatus(descriptionViewHolder, context.getString(R.string.downloading)+" "+downloadInfo.downloadedPercentage+"%", context.getResources().getColor(R.color.downloading_text_color), 0);
                    }
                    else {
                        bindStatus(descriptionViewHolder, context.getString(R.string.download_ok), context.getResources().getColor(R.color.download_ok_text_color), R.drawable.download_ok);
                    }
                    break;
            }

            // expirationDate is taken as epoch milliseconds, and 0 or less hides the line. For
            // example, 86400000 formats as 02/01/1970 when the default zone is UTC.
            if (downloadInfo.expirationDate > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                String date = sdf.format(new Date(downloadInfo.expirationDate));

                descriptionViewHolder.expirationView.setText(String.format(Locale.getDefault(), "%s: %s", context.getString(R.string.expire_in), date));
                descriptionViewHolder.expirationView.setVisibility(View.VISIBLE);
            }
            else {
                descriptionViewHolder.expirationView.setVisibility(View.GONE);
            }

            // Runs on every bind, so the same callback is handed to DownloadManager2 again each
            // time a row is rebound.
            DownloadManager2.getInstance().addListener(downloadInfo, callback);
        }
        // Binding the last index of items asks for the next page; with no selection listener,
        // paging is off.
        if (selectionListener != null) {
            if (position == items.size()-1) {
                selectionListener.loadMore();
            }
        }
    }
}
