/*
 * Lets the user apply or remove a discount coupon for either a user group subscription or a TVOD
 * media purchase, sending requests through HttpRequester with the widget itself as the Retrofit
 * callback. couponApplied turns the single button into an add or a remove action, and a removal is
 * a request carrying an empty coupon code. On a successful response the body's type decides which
 * listener method runs, while an error response is parsed for the first coupon error and resets
 * the widget to its no-coupon state. setUserGroup or setMediaInfo, plus setPaymentMethod and, for
 * media, setTvodType, must be called before requests can be built.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.Coupon;
import com.telraren.eitvcloudapi.network.responses.PayTVODMediaResponse;
import com.telraren.eitvcloudapi.network.responses.SubscribeUserGroupResponse;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the raw Retrofit Callback, so onResponse receives either response type and checks the
 * body's class at run time.
 */
public class CouponWidget extends LinearLayout implements Callback {
    //region Components
    private LinearLayout couponMainLayout;
    private AppCompatTextView couponInfoText;
    private RelativeLayout couponLayout;
    private CustomInputField couponCodeField;
    private AppCompatTextView addCouponButton;
    private ProgressBar progressBar;
    //endregion

    private boolean couponApplied;
    private CouponWidget.CouponListener listener;
    /**
     * Sent with every add or remove request; only setPaymentMethod changes it.
     */
    private String paymentMethod;
    /**
     * When set, requests go to the user group endpoint; it takes priority over mediaInfo when
     * submitting.
     */
    private UserGroupInfo userGroup;
    private GeneralMediaInfo mediaInfo;
    /**
     * Passed only to media coupon requests.
     */
    private String tvodType;

    public CouponWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.user_group_coupom_layout, this);

        couponMainLayout = findViewById(R.id.coupom_main_layout);
        couponInfoText = findViewById(R.id.coupon_info_text);
        couponLayout = findViewById(R.id.coupom_layout);
        couponCodeField = findViewById(R.id.coupom_code);
        addCouponButton = findViewById(R.id.add_coupom);
        progressBar = findViewById(R.id.coupon_progress);

        progressBar.setVisibility(GONE);
        couponInfoText.setVisibility(GONE);

        addCouponButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // couponApplied is true while a coupon from a successful response is
                        // shown, so the same button removes it; otherwise it submits the typed
                        // code.
                        if (couponApplied) {
                            removeCoupon();
                        } else {
                            submitCoupon();
                        }
                    }
                });
    }

    /**
     * Does nothing for an empty code; otherwise locks the field and button and shows progress
     * until onResponse or onFailure restores them.
     */
    private void submitCoupon() {
        String coupon = couponCodeField.getText();
        if (!coupon.isEmpty()) {
            couponCodeField.setEnabled(false);
            addCouponButton.setEnabled(false);

            progressBar.setVisibility(VISIBLE);
            // The user group takes priority when both targets are set; with neither set, no
            // request is made.
            if (userGroup != null) {
                HttpRequester.userGroupAddCoupon(this, userGroup.id, coupon, paymentMethod);
            }
            else if (mediaInfo != null){
                HttpRequester.tvodAddCoupon(this, mediaInfo.collection, mediaInfo.id,
                        coupon, paymentMethod, tvodType);
            }
        }
    }

    /**
     * A null coupon returns to the editable no-coupon state; a non-null one shows its description
     * in the locked field and turns the button into a remove action.
     */
    private void updateCouponState(Coupon coupon) {
        if (coupon == null) {
            // remove coupon
            couponCodeField.setText("");
            addCouponButton.setText(getContext().getString(R.string.add));
            couponCodeField.setEnabled(true);
            addCouponButton.setEnabled(true);
            couponApplied = false;
        } else {
            // add coupon
            couponCodeField.setText(coupon.description);
            addCouponButton.setText(getContext().getString(R.string.remove));
            couponCodeField.setEnabled(false);
            addCouponButton.setEnabled(true);
            couponApplied = true;
        }
    }

    /**
     * Sends an empty code to clear the coupon; unlike submitCoupon, both requests go out when both
     * a user group and media are set, and the controls stay enabled.
     */
    private void removeCoupon() {
        progressBar.setVisibility(VISIBLE);

        if (userGroup != null) {
            HttpRequester.userGroupAddCoupon(this, userGroup.id, "", paymentMethod);
        }
        if (mediaInfo != null) {
            HttpRequester.tvodAddCoupon(this, mediaInfo.collection, mediaInfo.id,
                    "", paymentMethod, tvodType);
        }
    }

    public void bindInstance(@NonNull Instance instance) {

        ThemeUtils.setBodyBackground(couponMainLayout, instance);

        ThemeUtils.setBodyTextColor(couponInfoText, instance);
        ThemeUtils.styleButtonBar(addCouponButton, instance);

        ThemeUtils.styleInputField(couponCodeField, instance);

        ThemeUtils.tintProgressBar(progressBar, instance);
    }

    public void showCouponInfo() {
        couponInfoText.setVisibility(VISIBLE);
        couponLayout.setVisibility(GONE);
    }

    /**
     * Network failure only unlocks the controls and hides progress; couponApplied and the field
     * text stay as they were.
     */
    @Override
    public void onFailure(Call call, Throwable t) {
        couponCodeField.setEnabled(true);
        addCouponButton.setEnabled(true);

        progressBar.setVisibility(GONE);
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {

            // The body type tells which kind of request answered, so user group and media replies
            // reach different listener methods.
            if (response.body() instanceof SubscribeUserGroupResponse) {
                SubscribeUserGroupResponse resp = (SubscribeUserGroupResponse) response.body();
                // A removal reply carries no coupon, which resets the widget through
                // updateCouponState(null).
                updateCouponState(resp.coupon);

                if (listener != null) {
                    listener.onUserGroupCouponApplied(resp.coupon, resp.user_group);
                }
            }
            if (response.body() instanceof PayTVODMediaResponse) {
                PayTVODMediaResponse resp = (PayTVODMediaResponse) response.body();
                updateCouponState(resp.coupon);

                if (listener != null) {
                    listener.onMediaCouponApplied(resp.coupon, resp.mediaInfo);
                }
            }

        } else {
            try {
                // Any exception while reading or parsing the error body is printed and skipped,
                // and the reset below still runs.
                String errorResponse = response.errorBody().string();
                if (userGroup != null) {
                    SubscribeUserGroupResponse resp = new Gson().fromJson(errorResponse, SubscribeUserGroupResponse.class);
                    if (resp.errors != null && resp.errors.coupon_errors != null) {
                        // Only the first coupon error from the list is shown on the field.
                        couponCodeField.setError(resp.errors.coupon_errors.get(0));
                    }
                }
                if (mediaInfo != null) {
                    PayTVODMediaResponse resp = new Gson().fromJson(errorResponse, PayTVODMediaResponse.class);
                    if (resp.errors != null && resp.errors.coupon_errors != null) {
                        couponCodeField.setError(resp.errors.coupon_errors.get(0));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Every unsuccessful response leaves the widget with no coupon applied and tells the
            // listener it was removed.
            couponCodeField.setText("");
            addCouponButton.setText(getContext().getString(R.string.add));
            couponApplied = false;
            couponCodeField.setEnabled(true);
            addCouponButton.setEnabled(true);
            if (listener != null) listener.onCouponRemoved();
        }

        // Reached after both successful and failed responses, so the progress bar always hides
        // once a reply arrives.
        progressBar.setVisibility(GONE);
    }

    /**
     * Flags the field only while it is empty, so an applied coupon's description is never marked.
     */
    public void setCouponRequiredError(String message) {
        if (couponCodeField.getText().isEmpty()){
            couponCodeField.setError(message);
        }
    }

    public void setMediaInfo(GeneralMediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public void setPaymentMethod(String paymentMethod) {
        // Ignored while the widget is not visible, leaving the stored method unchanged; when
        // visible, the new method triggers a removal request so no coupon from the old method
        // remains.
        if (this.getVisibility() == VISIBLE) {
            this.paymentMethod = paymentMethod;
            couponCodeField.setError(null);

            removeCoupon();
        }

    }

    public void setTvodType(String tvodType) {
        this.tvodType = tvodType;
    }

    public void setUserGroup(UserGroupInfo userGroup) {
        this.userGroup = userGroup;
    }

    public void setWidgetListener(CouponWidget.CouponListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for coupon results: one per target type on success, and onCouponRemoved after any
     * error response.
     */
    public interface CouponListener {
        void onUserGroupCouponApplied(Coupon coupon, UserGroupInfo userGroup);
        void onMediaCouponApplied(Coupon coupon, GeneralMediaInfo mediaInfo);
        void onCouponRemoved();
    }
}
