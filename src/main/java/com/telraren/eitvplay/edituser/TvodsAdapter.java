/*
 * Renders a user's rentals and purchases (TvOdInfo items) as RecyclerView rows on top of
 * GeneralMediaAdapter. Binding turns the item's subscriptable type into a lowercase plural path,
 * uses it in the thumbnail URL and stores it in the holder with the item ids. It then writes
 * either a purchase label or a rental length with its end date, a colored status label and the
 * theme colors. Click handlers created once per holder pass the stored ids to a
 * TvodActionListener, and binding the last item asks the selection listener for more.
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
import com.telraren.eitvcloudapi.model.TvOdInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.media.adapter.GeneralMediaAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TvodsAdapter extends GeneralMediaAdapter {

    private LayoutInflater inflater;
    private Instance instance;

    /**
     * Anchors the popup menus; lookups during binding use the application instance instead.
     */
    private Context context;
    /**
     * Set through setListener and read only at click time; while it is null, taps do nothing.
     */
    private TvodActionListener listener;

    public TvodsAdapter(Context context, Instance instance, User user) {
        super(instance, user, false, false, null);

        this.context = context;
        this.instance = instance;
        inflater = LayoutInflater.from(EitvApplication.getInstance());
    }

    @Override
    public RecyclerView.ViewHolder createMediaViewHolder(@NonNull ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.user_tvods_layout, parent, false);

        return new TvodViewHolder(itemView);
    }

    public void setListener(TvodActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (holder instanceof TvodViewHolder) {
            TvodViewHolder viewHolder = (TvodViewHolder) holder;

            // The cast is checked at runtime, and the result is held as SubscriptionInfo, so
            // TvOdInfo is a SubscriptionInfo subtype; any other item at this position throws
            // ClassCastException.
            SubscriptionInfo tvOdInfo = (TvOdInfo) items.get(position);

            // A type of "Video" becomes "videos"; binding stores this one string as both the type
            // and the path reported on click, and toLowerCase uses the default locale.
            String path = tvOdInfo.subscriptable_type.toLowerCase() + "s";
            viewHolder.tvodId = tvOdInfo.id;
            viewHolder.subscriptableId = tvOdInfo.subscriptable_id;
            viewHolder.subscriptableType = path;
            viewHolder.subscriptablePath = path;

            // The thumbnail URL joins the https server address directly to the path, then adds
            // "/", the subscriptable id and "/retrieve?format=thumb".
            Context context = EitvApplication.getInstance();

            // tvod image
            ImageLoader.loadImage(context,
                    HttpRequester.SERVER_ADDR_HTTPS + path + "/" + tvOdInfo.subscriptable_id +
                            "/retrieve?format=thumb", viewHolder.thumbnailView);

            viewHolder.titleView.setText(tvOdInfo.name);

            // rental ou compra
            if (tvOdInfo.duration.equals("purchase")) {
                // Purchases show the purchase label with the perpetual duration in parentheses and
                // no dates.
                String purchaseText = String.format("%s (%s)",
                        context.getString(R.string.purchase),
                        context.getString(R.string.subscription_duration_perpetual));
                viewHolder.dateView.setText(purchaseText);
            } else {
                // Both period bounds use the yyyy-MM-dd pattern; if either comes back null,
                // dateView is not set and keeps its earlier text.
                Date startDate = CommonUtils.parseDate(tvOdInfo.current_period_start, "yyyy-MM-dd");
                Date endDate = CommonUtils.parseDate(tvOdInfo.current_period_end, "yyyy-MM-dd");

                if (startDate != null && endDate != null) {
                    String durationText;
                    // diff is in milliseconds, and dividing by 86,400,000 gives whole days, which
                    // are then taken modulo 7. For example, 3 days gives "for 3 days"; 2 days is
                    // not above 2, so it shows 2 * 24 = 48 hours; and 8 days gives 8 % 7 = 1,
                    // shown as 24 hours.
                    long diff = endDate.getTime() - startDate.getTime();
                    int mult = 7;
                    int duration = (int) ((diff / (1000 * 60 * 60 * 24)) % mult);
                    if (duration > 2) {
                        durationText = context.getString(R.string._for_) + " " + duration + " " + context.getString(R.string.days);
                    } else {
                        int hours = 24;
                        durationText = context.getString(R.string._for_) + " " + duration * hours + " " + context.getString(R.string.hours);
                    }

                    // The end date is rewritten from year-month-day to day/month/year; if parsing
                    // throws, the raw string is shown as received.
                    String currentPeriodEndText = tvOdInfo.current_period_end;
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        Date periodEndDate = dateFormat.parse(tvOdInfo.current_period_end);
                        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                        currentPeriodEndText = dateFormat.format(periodEndDate);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The final text is the rental label and duration text, followed on a second
                    // line by the duration label and the end date.
                    String periodEndString = "\n" +
                            context.getString(R.string.duration) + ": " + currentPeriodEndText;

                    String rentalText = context.getString(R.string.rental);
                    viewHolder.dateView.setText(rentalText + " " + durationText + periodEndString);
                }
            }

            // situação da reserva
            switch (tvOdInfo.status) {
                // Only pending, paid and expired are handled; any other status leaves the label
                // from the holder's last binding, and a null status throws NullPointerException.
                case "pending":
                    viewHolder.situationView.setText(context.getResources().getString(R.string.subscription_status_pending));
                    viewHolder.situationView.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.status_pending_color));
                    break;
                case "paid":
                    viewHolder.situationView.setText(context.getResources().getString(R.string.subscription_status_paid));
                    viewHolder.situationView.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.status_paid_color));
                    break;
                case "expired":
                    viewHolder.situationView.setText(context.getResources().getString(R.string.subscription_status_expired));
                    viewHolder.situationView.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.status_expired_color));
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

        // Reaching the last position hands paging to the selection listener.
        if (selectionListener != null && position == items.size() - 1) {
            selectionListener.loadMore();
        }
    }

    /**
     * Holds one row's views and the ids of the item it currently shows, which the constructor's
     * listeners read at click time; binding gives subscriptableType and subscriptablePath the same
     * value.
     */
    public class TvodViewHolder extends RecyclerView.ViewHolder {

        String subscriptableId;
        String subscriptableType;
        String subscriptablePath;
        String tvodId;

        LinearLayout mainLayout;
        AppCompatImageView thumbnailView;
        AppCompatTextView titleView;
        AppCompatTextView dateView;
        AppCompatTextView situationView;
        AppCompatImageView menuButton;

        public TvodViewHolder(@NonNull View itemView) {
            super(itemView);

            mainLayout = itemView.findViewById(R.id.tvod_main_layout);
            thumbnailView = itemView.findViewById(R.id.tvod_thumbnail);
            titleView = itemView.findViewById(R.id.tvod_title);
            dateView = itemView.findViewById(R.id.tvod_date);
            situationView = itemView.findViewById(R.id.tvod_situation);
            menuButton = itemView.findViewById(R.id.tvod_menu);

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //creating a popup menu
                    PopupMenu popup = new PopupMenu(context, menuButton);
                    //inflating menu from xml resource
                    popup.getMenuInflater().inflate(R.menu.popup_user_tvod, popup.getMenu());
                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Info reports the TvOdInfo id, and view reports the subscriptable id,
                            // type and path, the same as a tap on the row; returning true marks
                            // every choice as handled.
                            switch (item.getItemId()) {
                                case R.id.info_tvod_id:
                                    if (listener != null) {
                                        listener.onTvodInfo(tvodId);
                                    }
                                    break;
                                case R.id.view_tvod_id:
                                    if (listener != null) {
                                        listener.onTvodView(subscriptableId,
                                                subscriptableType, subscriptablePath);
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

            // Taps on the thumbnail, title, date or status all open the item; mainLayout itself
            // gets no handler.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTvodView(subscriptableId, subscriptableType, subscriptablePath);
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
