/*
 * Renders a user's donations as RecyclerView rows on top of GeneralMediaAdapter, which holds the
 * items list and the selection listener. createMediaViewHolder inflates a donation row.
 * onBindViewHolder fills it with the donation's name, its value as currency and a colored status
 * label, then applies the instance theme. Binding the last item asks the selection listener to
 * load more, which is how DonationsFragment pages through results.
 */
package com.telraren.eitvplay.edituser;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Donation;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.media.adapter.GeneralMediaAdapter;

import java.util.Locale;

public class DonationAdapter extends GeneralMediaAdapter {

    private LayoutInflater inflater;
    private Instance instance;

    public DonationAdapter(Instance instance, User user) {
        // Both false flags and the null go to the base adapter unchanged; the instance is also
        // kept here because binding reads its currency symbol and body font color.
        super(instance, user, false, false, null);

        this.instance = instance;

        // One inflater, built from the application instance, is reused for every row.
        inflater = LayoutInflater.from(EitvApplication.getInstance());
    }

    @Override
    public RecyclerView.ViewHolder createMediaViewHolder(@NonNull ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.user_donation_layout, parent, false);

        return new DonationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The base class binds first; the instanceof check lets any holder that is not a donation
        // row pass through untouched.
        super.onBindViewHolder(holder, position);

        if (holder instanceof DonationViewHolder) {
            DonationViewHolder viewHolder = (DonationViewHolder) holder;

            // position indexes items directly, and the cast relies on every such item being a
            // Donation; DonationsFragment.addItems adds only Donation objects.
            Donation donation = (Donation) items.get(position);
            viewHolder.titleView.setText(donation.name);

            // value is held in hundredths: 1234 becomes 12.34, which formats with two decimals as
            // "12.34" or "12,34" depending on the locale, and the replace turns either into
            // "12,34".
            double value = (double) donation.value / 100.0;
            String formattedValue = String.format(Locale.getDefault(), "%.2f", value);
            formattedValue = formattedValue.replace(".", ",");

            // donation value
            viewHolder.valueView.setText(String.format("%s%s",
                    instance.instanceInfo.subscription_currency_symbol, formattedValue));
            Context context = EitvApplication.getInstance();

            // donation situation: pending, paid or expired
            switch (donation.status) {
                // Only these three statuses set the label; any other value leaves the text and
                // color the holder had from its previous binding, and a null status makes the
                // string switch throw NullPointerException.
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

            // With theming on, the row background is the instance's body font color passed to
            // withAlpha with 0.15; Color.parseColor throws IllegalArgumentException if
            // color_body_font is not a parseable color.
            if (ThemeUtils.isThemeEnabled()) {
                int color = Color.parseColor(instance.instanceInfo.color_body_font);
                int adjustColor = ThemeUtils.withAlpha(color, 0.15f);
                viewHolder.mainLayout.setBackgroundColor(adjustColor);
            }

            // These calls sit outside the theme check, so they run on every bind; the status label
            // keeps its fixed colors.
            ThemeUtils.setBodyTextColor(viewHolder.titleView, instance);
            ThemeUtils.setBodyTextColor(viewHolder.valueView, instance);
        }

        // Binding the last position triggers paging; the fragment's loadMore returns early once
        // pagination says last, so later binds of the final row request nothing.
        if (selectionListener != null && position == items.size() - 1) {
            selectionListener.loadMore();
        }
    }

    /**
     * Looks up the row's views once so each rebind only sets their contents.
     */
    public class DonationViewHolder extends RecyclerView.ViewHolder {

        LinearLayout mainLayout;
        AppCompatTextView titleView;
        AppCompatTextView valueView;
        AppCompatTextView situationView;

        public DonationViewHolder(@NonNull View itemView) {
            super(itemView);

            mainLayout = itemView.findViewById(R.id.donation_main_layout);

            titleView = itemView.findViewById(R.id.donation_title);
            valueView = itemView.findViewById(R.id.donation_value);
            situationView = itemView.findViewById(R.id.donation_situation);
        }
    }
}
