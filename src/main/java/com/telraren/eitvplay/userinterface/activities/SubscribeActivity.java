/*
 * Runs a checkout screen that shows either a user group's plans or a media item's rental and
 * purchase prices. It takes card, bank-slip ("boleto") or coupon payment, and it can also show an
 * existing subscription with its invoices and a cancel or reactivate action. Intent extras choose
 * how the screen starts: a group id fetches the group, a tvod id fetches the user's tvod, and
 * otherwise the passed group or media info is shown at once. Card payments first get a token from
 * the gateway named by the instance's subscription_type, then pass through submitCardToken to
 * submitPayment. The "pagseguro" gateway instead loads a server page in a WebView, and that page's
 * script reports back through PagseguroFields and the Observer update callback. Requests that take
 * this activity as their Retrofit callback are answered in the single onResponse, which dispatches
 * on the body's type and often chains the next request.
 */
package com.telraren.eitvplay.userinterface.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Invoice;
import com.telraren.eitvcloudapi.model.Subscription;
import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.Subscriptions;
import com.telraren.eitvcloudapi.model.TVODPrice;
import com.telraren.eitvcloudapi.model.TvOdInfoId;
import com.telraren.eitvcloudapi.model.UserGroup;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.PagseguroFields;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.CardHolder;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.SubscriptionUserData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu.IuguCardData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu.IuguTokenError;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu.IuguTokenRequestData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.stripe.StripeCardData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.stripe.StripeTokenResponse;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.vindi.VindiTokenError;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.vindi.VindiTokenRequestData;
import com.telraren.eitvcloudapi.network.responses.Coupon;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;
import com.telraren.eitvcloudapi.network.responses.DeleteSusbscriptionResponse;
import com.telraren.eitvcloudapi.network.responses.IuguTokenResponse;
import com.telraren.eitvcloudapi.network.responses.PagSeguroSessionIdResponse;
import com.telraren.eitvcloudapi.network.responses.PayTVODMediaResponse;
import com.telraren.eitvcloudapi.network.responses.ReactivateSubscriptionResponse;
import com.telraren.eitvcloudapi.network.responses.SubscribeUserGroupResponse;
import com.telraren.eitvcloudapi.network.responses.VindiTokenResponse;
import com.telraren.eitvplay.base.BaseActivity;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.dialogs.TextInputListener;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.userinterface.html.HtmlWebViewFragment;
import com.telraren.eitvplay.userinterface.widgets.BankSlipFormWidget;
import com.telraren.eitvplay.userinterface.widgets.CouponWidget;
import com.telraren.eitvplay.userinterface.widgets.CreditCardFormWidget;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.eitvplay.userinterface.widgets.InvoicesWidget;
import com.telraren.eitvplay.userinterface.widgets.PaymentMethodWidget;
import com.telraren.eitvplay.userinterface.widgets.PlanDurationWidget;
import com.telraren.eitvplay.userinterface.widgets.SelectionGroup;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements the widget listener interfaces so that each form reports its plan, payment-method,
 * coupon, card-change, bank-slip and invoice events here. As a Retrofit Callback it receives the
 * replies to its own requests, and as an Observer it receives updates from PagseguroFields.
 */
public class SubscribeActivity extends BaseActivity
        implements PaymentMethodWidget.PaymentMethodListener, CouponWidget.CouponListener,
                   CreditCardFormWidget.CardChangeListener, BankSlipFormWidget.BankSlipListener,
                   SelectionGroup.PlanSelectionListener, InvoicesWidget.InvoiceErrorListener,
                   Callback, Observer {

    /**
     * Signed-in user from the intent. Its userInfo.id keys the subscription requests, and its
     * stored last four card digits prefill the card form.
     */
    private User user;
    /**
     * Set only by the payment-info request in onCreate's fallback branch; it supplies the
     * bank-slip form's initial values.
     */
    private User.PaymentInfo paymentInfo;
    private Instance instance;
    private UserGroupInfo userGroupInfo;
    /**
     * Plan to preselect. It starts from the intent extra and is replaced by onPlanSelected, so
     * refreshPlans restores the latest choice after each rebuild.
     */
    private UserGroupInfo.PlanItem selectedPlan;
    /**
     * Non-null for pay-per-media checkout. showSubscription may also point it at userGroupInfo for
     * a group boleto subscription, which changes the branches taken by submitPayment,
     * downloadInvoice and loadPagseguroPage.
     */
    private GeneralMediaInfo mediaInfo;
    /**
     * Last chosen rental or purchase price, which refreshPlans selects again after rebuilding.
     */
    private TVODPrice tvodPrice;
    /**
     * Validated coupon, or null. Its code is added to every submitted payment, and each plan
     * widget receives it when plans are rebuilt.
     */
    private Coupon coupon;

    private Toolbar mainToolbar;
    private AppCompatImageButton backButton;
    private LinearLayout mainLayout;

    private AppCompatTextView planNameText;

    private AppCompatTextView baseErrorText;
    /**
     * Shows a media item's HTML description; onDestroy clears and destroys it.
     */
    private WebView planHtmlWebView;

    private LinearLayout subscribeLayout;
    private PaymentMethodWidget paymentMethodWidget;
    private CreditCardFormWidget creditCardForm;
    private BankSlipFormWidget bankSlipForm;
    private CouponWidget couponWidget;

    private AppCompatTextView durationLabel;
    private RadioGroup durationsContainer;

    private LinearLayout agreementLayout;
    private AppCompatCheckBox agreementCheckbox;
    private AppCompatButton subscribeButton;

    private AppCompatButton subscriptionActionButton;
    private InvoicesWidget invoicesWidget;

    private LinearLayout progressLayout;
    private ProgressBar progressBar;

    /**
     * Tracks the plan widgets added to durationsContainer and which one is selected. refreshPlans
     * clears both together so they stay aligned.
     */
    private SelectionGroup planAdapter;

    private LinearLayout buyerFormLayout;
    private LinearLayout ownerCardFormLayout;
    private CustomInputField payerCpfCnpj;
    private CustomInputField payerCpf;
    private CustomInputField payerTelephone;

    /**
     * True only between submitCardPayment (the change-card path) and the next submitCardToken.
     * While it is set, the token updates the card on the existing subscription instead of creating
     * a new one.
     */
    private boolean awaitingCardToken;

    private boolean showChangeCardButton = false;
    /**
     * When true, loadContent shows the existing subscription even if the group is not marked
     * subscribed.
     */
    private boolean isUserConfig = false;
    /**
     * Current subscription, set by the TvOdInfoId, Subscription, Subscriptions and GeneralMedia
     * replies. Cancel, reactivate, change-card and invoice download all read it.
     */
    private SubscriptionInfo subscriptionInfo;

    /**
     * Object shared with the pagseguro WebView script. It carries the session id, card fields and
     * card mode into the page, and it carries the sender hash, brand, token and error flag back
     * out.
     */
    private PagseguroFields pagseguroFields;
    /**
     * cardToken, cardBrand and senderHash collect the pagseguro script's results as update
     * receives them. They start empty, and submitCardToken empties them again after it builds a
     * card payment.
     */
    private String cardToken;
    private String cardBrand;
    private String senderHash;
    /**
     * Set when a payment request fails with an error body. The next subscribe click clears it and
     * hides baseErrorText.
     */
    private boolean hasSubmitError = false;
    private AppCompatTextView trialText;
    /**
     * Bank-slip payment built by submitBoleto for pagseguro. fillHolderAndSubmit completes it once
     * update delivers a sender hash.
     */
    private SubscriptionUserData boletoData;

    /**
     * Reads the intent extras, binds the views and listeners, themes the screen and starts one of
     * three loading paths. The progress view stays up until a later step hides it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe_activity);

        user = (User) getIntent().getSerializableExtra("user");
        instance = (Instance) getIntent().getSerializableExtra("instance");

        userGroupInfo = (UserGroupInfo) getIntent().getSerializableExtra("userGroupInfo");
        selectedPlan = (UserGroupInfo.PlanItem) getIntent().getSerializableExtra("selectedPlan");
        mediaInfo = (GeneralMediaInfo) getIntent().getSerializableExtra("mediaInfo");

        // Both extras are optional, and without them the fields keep their false defaults. The
        // casts expect a Boolean to have been stored.
        if (getIntent().hasExtra("showChangeCardButton")) {
            this.showChangeCardButton = (Boolean) getIntent().getSerializableExtra("showChangeCardButton");
        }

        if (getIntent().hasExtra("isUserConfig")) {
            this.isUserConfig = (Boolean) getIntent().getSerializableExtra("isUserConfig");
        }

        mainLayout = findViewById(R.id.subscribe_main_layout);
        baseErrorText = findViewById(R.id.base_error);
        planNameText = findViewById(R.id.subscribe_plan_name);
        planHtmlWebView = findViewById(R.id.subscribe_plan_html_desc);
        subscribeLayout = findViewById(R.id.subscribe_layout);
        paymentMethodWidget = findViewById(R.id.paymentMethod);
        creditCardForm = findViewById(R.id.credit_card_form);
        bankSlipForm = findViewById(R.id.bank_slip_form);
        couponWidget = findViewById(R.id.coupom_widget);

        durationLabel = findViewById(R.id.duration_label);
        durationsContainer = findViewById(R.id.durations_container);

        agreementLayout = findViewById(R.id.agreement_layout);
        agreementCheckbox = findViewById(R.id.agreement_checkbox);
        subscribeButton = findViewById(R.id.subscribe_bt);
        subscriptionActionButton = findViewById(R.id.subscription_action_bt);
        invoicesWidget = findViewById(R.id.invoice_widget);
        progressLayout = findViewById(R.id.progress_layout);
        progressBar = findViewById(R.id.progress_bar);
        buyerFormLayout = creditCardForm.findViewById(R.id.buyer_form_layout);
        ownerCardFormLayout = creditCardForm.findViewById(R.id.owner_card_form_layout);
        payerCpfCnpj = bankSlipForm.findViewById(R.id.payer_cpf_cnpj);
        payerCpf = bankSlipForm.findViewById(R.id.payer_cpf);
        payerTelephone = bankSlipForm.findViewById(R.id.payer_telephone);
        trialText = findViewById(R.id.trial_text);
        // These start as empty strings, because update and submitCardToken treat an empty value as
        // not yet received.
        cardToken = "";
        cardBrand = "";
        senderHash = "";

        // Constructed with this activity; loadPagseguroPage later exposes this object to the
        // WebView script.
        pagseguroFields = new PagseguroFields(this);

        mainToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        backButton = findViewById(R.id.back_bt);
        backButton.setVisibility(View.VISIBLE);
        // Finishes directly. Unlike onBackPressed, it neither cancels requests nor sets a result,
        // so any result set earlier is kept.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Needs instance and every themed view, so it must run after the findViewById calls above.
        applyInstanceTheme(instance);

        // Read without a null check, so instance.instanceInfo and subscription_type must be
        // present in the intent's instance.
        String subscriptionType = instance.instanceInfo.subscription_type;

        // For "iugu" only the bank-slip country is fixed, while "pagseguro" and "vindi" fix it on
        // both forms. The field is set to "Brasil" and its editing is disabled.
        if (subscriptionType.equals("iugu")) {
            bankSlipForm.getPayer_country().setText("Brasil");
            bankSlipForm.getPayer_country().setEnabled(false);
        }

        if (subscriptionType.equals("pagseguro") || subscriptionType.equals("vindi")) {
            creditCardForm.getPayer_country().setText("Brasil");
            creditCardForm.getPayer_country().setEnabled(false);

            bankSlipForm.getPayer_country().setText("Brasil");
            bankSlipForm.getPayer_country().setEnabled(false);
        }

        String userGroupId = getIntent().getStringExtra("userGroupId");
        String tvOdId = getIntent().getStringExtra("tvodId");
        boolean mustReloadOnBack = getIntent().getBooleanExtra("mustReloadOnBack", false);

        // Sets result 1100 at the start, so it is returned even if the user leaves before any
        // request completes.
        if (mustReloadOnBack) {
            setResult(1100);
        }

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the previous submit's base error before the new attempt.
                if (hasSubmitError) {
                    hasSubmitError = false;
                    baseErrorText.setVisibility(View.GONE);
                }
                onSubscribeClicked();
            }
        });

        if (showChangeCardButton) {
            creditCardForm.setShowChangeCardButton(showChangeCardButton);
        }

        // Registers this activity on each widget. invoicesWidget reports both invoice errors and
        // bank-slip events here.
        creditCardForm.setWidgetListener(this);
        paymentMethodWidget.setInstance(instance);
        paymentMethodWidget.setPaymentMethodWidgetListener(this);
        couponWidget.setWidgetListener(this);
        invoicesWidget.setWidgetListener(this);
        invoicesWidget.setBankSlipWidgetListener(this);
        bankSlipForm.setWidgetListener(this);

        // planAdapter must exist before loadContent or any response calls refreshPlans.
        planAdapter = new SelectionGroup();
        planAdapter.setSelectionListener(this);

        showLoading(true);

        // With a group id but no passed group info, the group is fetched, and its UserGroup reply
        // calls loadContent. Otherwise a tvod id fetches the user's tvod, whose TvOdInfoId reply
        // goes to showSubscription. Otherwise the passed info is shown at once.
        if (userGroupInfo == null && userGroupId != null && !userGroupId.isEmpty()) {
            currentCall = HttpRequester.requestUserGroup(this, userGroupId, 1);
        } else if (tvOdId != null && !tvOdId.isEmpty()) {
            currentCall = HttpRequester.requestTvOdUser(this, user.userInfo.id, tvOdId);
        } else {
            // Payment info is fetched alongside loadContent, not before it. The bank-slip form
            // gets its initial values whenever the reply arrives, and a failure or a body that is
            // not a User is ignored.
            HttpRequester.requestUserPaymentInfo(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) { }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        if (response.body() instanceof User) {
                            User user = (User) response.body();
                            User.PaymentInfo paymentInfo = user.payment_info;
                            if (paymentInfo != null) {
                                SubscribeActivity.this.paymentInfo = paymentInfo;
                                bankSlipForm.setFieldsInitialValues(paymentInfo);
                            }
                        }
                    }
                }
            });

            loadContent();
        }
    }

    /**
     * Passes the instance's styling to each custom widget and to the ThemeUtils helpers. The two
     * text views get body text color, and the subscribe and action buttons get the primary and
     * accent styles.
     */
    private void applyInstanceTheme(Instance instance) {
        paymentMethodWidget.applyInstance(instance);
        creditCardForm.applyInstanceStyle(instance);
        bankSlipForm.bindInstance(instance);
        couponWidget.bindInstance(instance);
        invoicesWidget.applyInstance(instance);

        ThemeUtils.styleToolbar(mainToolbar, instance);
        ThemeUtils.tintHeaderIconButton(backButton, instance);
        ThemeUtils.setBodyBackground(mainLayout, instance);

        ThemeUtils.setBodyTextColor(planNameText, instance);
        ThemeUtils.setBodyTextColor(durationLabel, instance);

        ThemeUtils.styleCheckBox(agreementCheckbox, instance);
        ThemeUtils.stylePrimaryButton(subscribeButton, instance);
        ThemeUtils.styleAccentButton(subscriptionActionButton, instance);
        ThemeUtils.tintProgressBar(progressBar, instance);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the description WebView's cache and destroys it when the screen is destroyed.
        if (planHtmlWebView != null) {
            planHtmlWebView.clearCache(true);
            planHtmlWebView.destroy();
        }
    }

    /**
     * Left empty, because this screen shows progress through showLoading.
     */
    @Override
    public void setLoading(boolean isLoading) {
    }

    /**
     * Swaps subscribeLayout and progressLayout so that only one is visible, and hides the keyboard
     * on every call.
     */
    private void showLoading(boolean isLoading) {
        subscribeLayout.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        progressLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        hideKeyboard();
    }

    /**
     * Prepares the purchase form. It fills the payment methods from the group or the media, shows
     * coupon entry when allowed, rebuilds the plans, shows the terms and subscribe button and
     * hides the subscription-only views. It then replays the current method so the forms match it,
     * and finally hides the loading view.
     */
    private void setupPaymentViews() {
        if (userGroupInfo != null) {
            paymentMethodWidget.setAvailableMethods(userGroupInfo.payment_methods);
            // The group label follows whichever method is selected by default once the methods are
            // set.
            planAdapter.setGroupLabel(paymentMethodWidget.getCurrentSelectedMethod());

            if (userGroupInfo.coupon) {
                couponWidget.setVisibility(View.VISIBLE);
            } else {
                couponWidget.setVisibility(View.GONE);
            }
            couponWidget.setUserGroup(userGroupInfo);

            subscribeButton.setText(getString(R.string.subscribe_plan));
        } else if (mediaInfo != null) {
            paymentMethodWidget.setAvailableMethods(mediaInfo.tvod_payment_methods);

            // Coupon entry is offered when either the rental or the purchase price has coupon set.
            // If both are missing or neither allows it, the widget is hidden.
            if ((mediaInfo.tvOdRentalPrice != null && mediaInfo.tvOdRentalPrice.coupon)) {
                couponWidget.setVisibility(View.VISIBLE);
            } else {
                if (mediaInfo.tvOdPurchasePrice != null && mediaInfo.tvOdPurchasePrice.coupon) {
                    couponWidget.setVisibility(View.VISIBLE);
                } else {
                    couponWidget.setVisibility(View.GONE);
                }
            }

            couponWidget.setMediaInfo(mediaInfo);
            subscribeButton.setText(getString(R.string.pay));
        } else {
            couponWidget.setVisibility(View.GONE);
        }

        refreshPlans();

        agreementLayout.setVisibility(View.VISIBLE);
        subscribeButton.setVisibility(View.VISIBLE);
        invoicesWidget.setVisibility(View.GONE);
        subscriptionActionButton.setVisibility(View.GONE);

        // Tapping the terms text opens the terms dialog, where accepting ticks the agreement
        // checkbox and rejecting unticks it. submitPayment refuses to send while the box is
        // unticked.
        AppCompatTextView termsTV = findViewById(R.id.terms_textview);
        termsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable onTermsAcepted = new Runnable() {
                    @Override
                    public void run() {
                        agreementCheckbox.setChecked(true);
                    }
                };

                Runnable onTermsRejected = new Runnable() {
                    @Override
                    public void run() {
                        agreementCheckbox.setChecked(false);
                    }
                };

                DialogHelper.showTermsOfService(SubscribeActivity.this, instance, onTermsAcepted, onTermsRejected);
            }
        });

        // Calling onPaymentMethodSelected directly sets the form visibility for the default method
        // and runs refreshPlans a second time.
        String selectedMethod = paymentMethodWidget.getCurrentSelectedMethod();
        String subscriptionType = instance.instanceInfo.subscription_type;
        onPaymentMethodSelected(selectedMethod, subscriptionType);

        showLoading(false);
    }

    /**
     * Rebuilds the plan widgets from scratch: first the group plans, then the media's rental and
     * purchase prices, each given the current coupon. The container and planAdapter are cleared
     * first to keep them aligned, and the earlier choice is restored from selectedPlan or
     * tvodPrice.
     */
    private void refreshPlans() {
        durationsContainer.removeAllViews();
        planAdapter.clear();

        String currencySymbol = instance.instanceInfo.subscription_currency_symbol;

        if (userGroupInfo != null) {
            if (userGroupInfo.plans != null) {
                List<UserGroupInfo.PlanItem> plans = userGroupInfo.plans.getPlans();

                for (UserGroupInfo.PlanItem item: plans) {
                    // Plans priced at zero or less are skipped; for example, prices 0, 9.9 and
                    // 29.9 give two widgets. If none remain, the duration section is hidden.
                    if (item.price > 0) {
                        PlanDurationWidget planWidget = new PlanDurationWidget(this, instance);
                        planWidget.setPlan(item, currencySymbol, userGroupInfo, coupon);
                        planWidget.applyInstance(instance);
                        durationsContainer.addView(planWidget);

                        planAdapter.addItem(planWidget);
                    }
                }

                if (planAdapter.size() == 0) {
                    durationsContainer.setVisibility(View.GONE);
                    durationLabel.setVisibility(View.GONE);
                } else {
                    // Under the coupon method the widgets stay in the container, but planAdapter
                    // is emptied and the section is hidden, so no plan can be selected.
                    if (paymentMethodWidget.getCurrentSelectedMethod().equals("coupon")) {
                        planAdapter.clear();
                        durationsContainer.setVisibility(View.GONE);
                        durationLabel.setVisibility(View.GONE);
                    } else {
                        durationsContainer.setVisibility(View.VISIBLE);
                        durationLabel.setVisibility(View.VISIBLE);

                        planAdapter.selectPlan(selectedPlan);
                    }


                }
            }

            // With a trial and a user not yet on trial, this shows the trial days, using the
            // singular string for exactly 1 and the plural string otherwise. A user already on
            // trial sees the unavailable message instead. The coupon method hides the text.
            if (!paymentMethodWidget.getCurrentSelectedMethod().equals("coupon")) {
                if (userGroupInfo.trial && !userGroupInfo.trial_user) {
                    if (userGroupInfo.trial_days == 1) {
                        trialText.setText(userGroupInfo.trial_days + " " + getResources().getString(R.string.number_free_day));
                    } else {
                        trialText.setText(userGroupInfo.trial_days + " " + getResources().getString(R.string.number_free_days));
                    }

                    ThemeUtils.setBodyTextColor(trialText, instance);
                    trialText.setVisibility(View.VISIBLE);
                }

                if (userGroupInfo.trial && userGroupInfo.trial_user) {
                    String text = getResources().getString(R.string.evaluation_unavailable);
                    trialText.setText(text);

                    ThemeUtils.setBodyTextColor(trialText, instance);
                    trialText.setVisibility(View.VISIBLE);
                }
            } else {
                trialText.setVisibility(View.GONE);
            }
        }

        // A media item adds up to two widgets, rental first and then purchase. tvodPrice selects
        // again whichever of them was last chosen.
        if (mediaInfo != null) {
            if (mediaInfo.tvOdRentalPrice != null) {
                PlanDurationWidget planWidget = new PlanDurationWidget(this, instance);
                planWidget.setTvodPrice(mediaInfo.tvOdRentalPrice, currencySymbol, coupon);
                planWidget.applyInstance(instance);
                durationsContainer.addView(planWidget);

                planAdapter.addItem(planWidget);
            }

            if (mediaInfo.tvOdPurchasePrice != null) {
                PlanDurationWidget planWidget = new PlanDurationWidget(this, instance);
                planWidget.setTvodPrice(mediaInfo.tvOdPurchasePrice, currencySymbol, coupon);
                planWidget.applyInstance(instance);
                durationsContainer.addView(planWidget);

                planAdapter.addItem(planWidget);
            }

            planAdapter.selectPlan(tvodPrice);
        }
    }

    /**
     * Shows the loaded group or media, choosing between the purchase form and an existing
     * subscription. With neither loaded, it finishes the activity.
     */
    private void loadContent() {
        if (userGroupInfo != null) {
            planNameText.setText(userGroupInfo.name);

            // The card and bank-slip forms are reset before reuse, because loadContent runs again
            // after every group reload.
            creditCardForm.clearFields();
            bankSlipForm.resetStateSelection();

            // A group not yet subscribed shows the purchase form. A subscribed group, or any group
            // opened from user configuration, is looked up through the user's subscriptions
            // starting at page 1.
            if (!userGroupInfo.subscribed && !isUserConfig) {
                showLoading(true);
                if (user != null) {
                    creditCardForm.setCardLastDigits(user.userInfo.payment_card_last_4_digits);
                    // An empty last-four string, as opposed to null, switches the card form to
                    // summary-only.
                    if (user.userInfo.payment_card_last_4_digits != null && user.userInfo.payment_card_last_4_digits.equals("")) {
                           creditCardForm.setSummaryOnly(true);
                    }
                } else {
                    creditCardForm.setCardLastDigits( "");
                }
                setupPaymentViews();
            } else {
                showLoading(true);
                subscriptionActionButton.setVisibility(View.GONE);

                // Continues in onResponse: the Subscriptions pages are searched for this group,
                // and requestUserSubscription then returns a Subscription for showSubscription.
                currentCall = HttpRequester.requestUserSubscriptions(this, user.userInfo.id, 1, false);
            }
        } else if (mediaInfo != null) {
            planNameText.setText(mediaInfo.name);

            // The HTML description is shown only when it is non-empty, and the WebView is
            // configured before the HTML is loaded.
            if (mediaInfo.tvod_html_description != null && !mediaInfo.tvod_html_description.isEmpty()) {
                HtmlWebViewFragment.configureWebView(this, planHtmlWebView, null, null);
                HtmlWebViewFragment.loadHtml(instance, planHtmlWebView, mediaInfo.tvod_html_description);
                planHtmlWebView.setVisibility(View.VISIBLE);
            } else {
                planHtmlWebView.setVisibility(View.GONE);
            }

            creditCardForm.clearFields();
            bankSlipForm.resetStateSelection();
            // Unlike the group path, this reads user.userInfo without a null check, so media
            // checkout needs the user extra.
            creditCardForm.setCardLastDigits(user.userInfo.payment_card_last_4_digits);

            // Card change is never offered for media purchases.
            creditCardForm.setChangeCardButtonHidden(true);

            // A media item that already has a tvod subscription is shown as that subscription in
            // summary mode. Otherwise the card form is the starting form.
            if (mediaInfo.tvod_subscription != null) {
                creditCardForm.setSummaryOnly(true);
                showSubscription(mediaInfo.tvod_subscription);
            } else {
                creditCardForm.setVisibility(View.VISIBLE);
                bankSlipForm.setVisibility(View.GONE);
                setupPaymentViews();
            }

            showLoading(false);
        } else {
            finish();
        }
    }

    /**
     * Switches to a read-only subscription view. It shows the payment status, one plan widget
     * describing the subscription, the form matching its payment method and any invoices, and it
     * hides the terms and subscribe button.
     */
    private void showSubscription(SubscriptionInfo subscriptionInfo) {
        paymentMethodWidget.showSubscriptionStatus(subscriptionInfo);

        durationsContainer.removeAllViews();

        PlanDurationWidget planWidget = new PlanDurationWidget(this, instance);
        String currencySymbol = instance.instanceInfo.subscription_currency_symbol;

        // Only "coupon", "boleto" and "card" are handled. Any other method leaves the forms as
        // they are and adds the plan widget without subscription data.
        switch (subscriptionInfo.payment_method) {
            case "coupon":
                creditCardForm.setVisibility(View.GONE);
                bankSlipForm.setVisibility(View.GONE);
                couponWidget.showCouponInfo();
                couponWidget.setVisibility(View.VISIBLE);

                planWidget.setSubscription(currencySymbol, subscriptionInfo, false);
                break;
            case "boleto":
                creditCardForm.setVisibility(View.GONE);
                bankSlipForm.setVisibility(View.VISIBLE);

                // For a group boleto subscription, mediaInfo is pointed at the group info;
                // UserGroupInfo is assignable to GeneralMediaInfo. downloadInvoice then names the
                // file with this id.
                if (userGroupInfo != null
                        && subscriptionInfo.subscriptable_type.equals("UserGroup")) {
                    mediaInfo = userGroupInfo;
                }

                bankSlipForm.showBankSlipView();
                couponWidget.setVisibility(View.GONE);

                planWidget.setSubscription(currencySymbol, subscriptionInfo, true);
                updateTrialText(subscriptionInfo);
                updateActionButton(subscriptionInfo);
                // Result 1100 is set here only for boleto subscriptions.
                setResult(1100);
                break;
            case "card":
                // Recurrent card subscriptions turn summary-only off and other card subscriptions
                // turn it on. In both cases the last digits come from the subscription.
                if (subscriptionInfo.recurrent) {
                    creditCardForm.setSummaryOnly(false);
                } else {
                    creditCardForm.setSummaryOnly(true);
                }
                creditCardForm.setCardLastDigits(subscriptionInfo.card_last_digits);

                creditCardForm.setVisibility(View.VISIBLE);
                bankSlipForm.setVisibility(View.GONE);
                couponWidget.setVisibility(View.GONE);

                planWidget.setSubscription(currencySymbol, subscriptionInfo, true);
                updateTrialText(subscriptionInfo);
                updateActionButton(subscriptionInfo);
                break;
        }

        planWidget.applyInstance(instance);
        durationsContainer.addView(planWidget);

        List<Invoice> invoices = subscriptionInfo.invoices;
        // Invoices are shown only for a non-null, non-empty list.
        if (invoices != null && invoices.size() > 0) {
            invoicesWidget.showInvoices(instance, subscriptionInfo);
            invoicesWidget.setVisibility(View.VISIBLE);
        } else {
            invoicesWidget.setVisibility(View.GONE);
        }

        agreementLayout.setVisibility(View.GONE);
        subscribeButton.setVisibility(View.GONE);

        showLoading(false);
    }

    /**
     * Asks the user to confirm the cancellation. Accounts with the facebook or google flag confirm
     * with OK, while other accounts type their password, and that text is passed on. If the
     * instance defines a cancellation quiz, openQuiz runs instead of a direct cancel. The cancel
     * reply arrives as DeleteSusbscriptionResponse in onResponse.
     */
    @SuppressLint("InflateParams")
    private void confirmCancelSubscription() {
        showLoading(true);
        if (user.userInfo.facebook || user.userInfo.google) {
            DialogHelper.showOkCancelDialog(this, instance,
                    getString(R.string.cancelation_confirmation),
                    getString(R.string.delete_susbscription_warning),
                    new Runnable() {
                        @Override
                        public void run() {
                            if (instance.instanceInfo.cancellation_quiz != null)
                                openQuiz(instance, user, instance.instanceInfo.cancellation_quiz.id, null, null, true);
                            else
                                currentCall = (HttpRequester.cancelSubscription(SubscribeActivity.this, user.userInfo.id, subscriptionInfo.id, null));
                        }
                    },
                    new Runnable() {
                        // Declining only restores the form; nothing is sent.
                        @Override
                        public void run() {
                            showLoading(false);
                        }
                    },
                    false,
                    true);
        } else {
            DialogHelper.showTextInput(this, instance,
                    getString(R.string.cancelation_confirmation),
                    getString(R.string.delete_susbscription_warning),
                    getString(R.string.password_hint),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                    new TextInputListener() {
                        @Override
                        public void onTextInput(String input) {
                            if (instance.instanceInfo.cancellation_quiz != null) {
                                openQuiz(instance, user, instance.instanceInfo.cancellation_quiz.id, null, input, true);
                            } else {
                                currentCall = (HttpRequester.cancelSubscription(SubscribeActivity.this, user.userInfo.id, subscriptionInfo.id, input));
                            }
                        }
                    });
        }
    }

    public void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * Request 5000 returning 5100 or 5200 sends the cancel request. A String "userObj" extra is
     * passed as its text argument, and anything else is replaced by an empty string. Other codes
     * are ignored, and data must be non-null in the matched case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5000 && (resultCode == 5100 || resultCode == 5200)) {
            Object obj = data.getSerializableExtra("userObj");

            if (obj instanceof String) {
                currentCall = (HttpRequester.cancelSubscription(this,
                        user.userInfo.id,
                        subscriptionInfo.id,
                        (String) obj));
            } else {
                currentCall = (HttpRequester.cancelSubscription(this, user.userInfo.id,
                        subscriptionInfo.id,
                        ""));
            }
        }
    }

    /**
     * Cancels all pending requests, whose onFailure handlers return early for cancelled calls,
     * then returns result 1100.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        HttpRequester.cancelAllRequests();
        finishWithResult(1100);
    }

    /**
     * Sends the new card token for the current subscription. Both the group and the subscription
     * must be loaded, or nothing is sent.
     */
    private void changeCreditCard(String token) {
        if (userGroupInfo != null && subscriptionInfo != null) {
            currentCall = HttpRequester.changeCreditCard(this, user.userInfo.id, subscriptionInfo.id, token);
        }
    }

    /**
     * Signs the user out through the base class when cookies are cleared.
     */
    @Override
    public void onCookiesCleanup() { handleUserChange(user, false, "signout"); }

    /**
     * planAdapter calls this with the chosen object. A PlanItem updates selectedPlan, while a
     * TVODPrice updates tvodPrice and tells the coupon widget its type; other objects are ignored.
     */
    @Override
    public void onPlanSelected(Object plan) {
        if (plan instanceof UserGroupInfo.PlanItem) {
            selectedPlan = (UserGroupInfo.PlanItem) plan;
        }

        if (plan instanceof TVODPrice) {
            tvodPrice = (TVODPrice) plan;
            couponWidget.setTvodType(tvodPrice.tvod_type);

        }
    }

    /**
     * Shows the form for the chosen method. "card" shows the card form, with the buyer and owner
     * sections and without the default-card block for pagseguro or when summary-only. "coupon"
     * hides both forms and the durations, and "boleto" shows the bank-slip payer fields for the
     * gateway. Every call then updates the coupon widget and plan label and rebuilds the plans.
     */
    @Override
    public void onPaymentMethodSelected(String method, String subscriptionType) {
        switch (method) {
            case "card":
                if (subscriptionType.equals("pagseguro")) {
                    buyerFormLayout.setVisibility(View.VISIBLE);
                    ownerCardFormLayout.setVisibility(View.VISIBLE);
                    creditCardForm.findViewById(R.id.default_card_data_layout).setVisibility(View.GONE);
                }

                creditCardForm.setVisibility(View.VISIBLE);

                if (creditCardForm.isSummaryOnly()) {
                    creditCardForm.findViewById(R.id.default_card_data_layout).setVisibility(View.GONE);
                }

                bankSlipForm.setVisibility(View.GONE);
                durationLabel.setVisibility(View.VISIBLE);
                durationsContainer.setVisibility(View.VISIBLE);
                break;
            case "coupon":
                creditCardForm.setVisibility(View.GONE);
                bankSlipForm.setVisibility(View.GONE);
                durationLabel.setVisibility(View.GONE);
                durationsContainer.setVisibility(View.GONE);
                break;
            case "boleto":
                creditCardForm.setVisibility(View.GONE);
                bankSlipForm.setVisibility(View.VISIBLE);
                bankSlipForm.showPayerForm(subscriptionType);
                durationLabel.setVisibility(View.VISIBLE);
                durationsContainer.setVisibility(View.VISIBLE);
                break;
        }

        couponWidget.setPaymentMethod(method);
        planAdapter.setGroupLabel(method);
        refreshPlans();
    }

    /**
     * Drops the coupon so later payments carry no code. Plans are not rebuilt here, so the widgets
     * keep their coupon state until the next refreshPlans.
     */
    @Override
    public void onCouponRemoved() {
        coupon = null;
    }

    @Override
    public void onDownloadRequested() {
        // The download is triggered from the invoices or bank-slip widget and uses the instance's
        // gateway to pick the URL form.
        String instanceSubscriptionType = instance.instanceInfo.subscription_type;

        downloadInvoice(instanceSubscriptionType);
    }

    /**
     * The card form's change request goes through submitCardPayment, which sets awaitingCardToken
     * so the token updates the existing subscription.
     */
    @Override
    public void onChangeCardRequested() {
        submitCardPayment();
    }

    /**
     * Compares by reference, so applying the same Coupon object again does nothing. A new object
     * replaces the coupon and the media info and rebuilds the plans with it.
     */
    @Override
    public void onMediaCouponApplied(Coupon validCoupoun, GeneralMediaInfo mediaInfo) {
        if (coupon != validCoupoun) {
            coupon = validCoupoun;
            this.mediaInfo = mediaInfo;
            refreshPlans();
        }
    }

    @Override
    public void onUserGroupCouponApplied(Coupon validCoupoun, UserGroupInfo userGroupInfo) {
        // Same reference check as the media case; a new coupon replaces the group info and
        // rebuilds the plans.
        if (coupon != validCoupoun) {
            coupon = validCoupoun;
            this.userGroupInfo = userGroupInfo;
            refreshPlans();
        }
    }

    /**
     * Cancelled calls, such as those cut off by onBackPressed, end silently. Other failures hide
     * the loading view and show a general error.
     */
    @Override
    public void onFailure(Call call, Throwable t) {
        if (call.isCanceled()) {
            return;
        }

        showLoading(false);
        showErrorDialog(instance, getString(R.string.general_fail_message));
    }

    /**
     * Shared handler for this activity's requests. A successful body is dispatched by its type,
     * most branches return, and a success often starts the next request. An error reply is parsed
     * into payment field errors shown on the form fields, and if that fails a default error dialog
     * is tried.
     */
    @Override
    public void onResponse(Call call, Response response) {

        if (response.isSuccessful()) {
            baseErrorText.setVisibility(View.GONE);
            // A true status reloads the group, whose UserGroup reply goes back through
            // loadContent. A false status falls through to the DefaultStatusResponse check below.
            if (response.body() instanceof SubscribeUserGroupResponse) {
                SubscribeUserGroupResponse subscribeResponse = (SubscribeUserGroupResponse) response.body();

                if (subscribeResponse.status) {
                    currentCall = HttpRequester.requestUserGroup(this, userGroupInfo.id, 1);
                    setResult(1100);
                    return;
                }
            } else if (response.body() instanceof TvOdInfoId) {
                // The tvod subscription is stored and shown, and the action button stays hidden
                // because updateActionButton may have shown it.
                TvOdInfoId tvodInfoId = (TvOdInfoId) response.body();
                planNameText.setText(tvodInfoId.tvod.name);

                subscriptionInfo = tvodInfoId.tvod;
                showSubscription(subscriptionInfo);

                subscriptionActionButton.setVisibility(View.GONE);
                return;
            } else if (response.body() instanceof Subscription) {
                Subscription subscription = (Subscription) response.body();
                subscriptionInfo = subscription.info;
                showSubscription(subscription.info);
                return;
            } else if (response.body() instanceof Subscriptions) {
                // Pages through the user's subscriptions looking for one whose user_group_id
                // matches this group. A match fetches its details, which arrive as a Subscription.
                // No match requests the next page, so current 1 gives page 2.
                Subscriptions subscriptions = (Subscriptions) response.body();
                boolean found = false;

                for (SubscriptionInfo subscriptionInfo: subscriptions.subscriptions) {
                    if (subscriptionInfo.user_group_id.equals(userGroupInfo.id)) {
                        found = true;

                        this.subscriptionInfo = subscriptionInfo;
                        currentCall = HttpRequester.requestUserSubscription(this, user.userInfo.id, subscriptionInfo.id);
                        break;
                    }
                }

                if (!found) {
                    int page = subscriptions.pagination.current + 1;
                    currentCall = HttpRequester.requestUserSubscriptions(this, user.userInfo.id, page, false);
                }

                return;
            } else if (response.body() instanceof UserGroup) {
                UserGroup userGroup = (UserGroup) response.body();
                userGroupInfo = userGroup.userGroupInfo;

                loadContent();
                return;
            } else if (response.body() instanceof DeleteSusbscriptionResponse) {
                // A successful deletion finishes with result 1100; otherwise the server message is
                // shown and the form is restored.
                DefaultStatusResponse deleteSubscriptionResponse = (DeleteSusbscriptionResponse) response.body();
                if (deleteSubscriptionResponse.isSuccessful()) {
                    finishWithResult(1100);
                } else {
                    DialogHelper.showError(this, instance, deleteSubscriptionResponse.message);
                }

                showLoading(false);
                return;
            } else if (response.body() instanceof ReactivateSubscriptionResponse) {
                // A successful reactivation reloads the group, so loadContent shows the new
                // status.
                DefaultStatusResponse reactivateSubscriptionResponse = (ReactivateSubscriptionResponse) response.body();
                if (reactivateSubscriptionResponse.isSuccessful()) {
                    currentCall = HttpRequester.requestUserGroup(this, userGroupInfo.id, 1);
                } else {
                    DialogHelper.showError(this, instance, reactivateSubscriptionResponse.message);
                }

                showLoading(false);
                return;
            } else if (response.body() instanceof PayTVODMediaResponse) {
                // A successful tvod payment fetches the media again to read its tvod_subscription.
                // The GeneralMedia branch then finishes with 2100 when the status is "paid", or
                // shows the pending subscription and sets 2100.
                PayTVODMediaResponse payTVODResponse = (PayTVODMediaResponse) response.body();
                if (payTVODResponse.success) {
                    currentCall = HttpRequester.requestMedia(this, mediaInfo.collection, mediaInfo.id, 1, true, false);
                } else {
                    DialogHelper.showError(this, instance, getString(R.string.buy_tvod_error));
                }

                return;
            } else if (response.body() instanceof GeneralMedia) {
                // This branch has no return, so the DefaultStatusResponse check below still runs
                // after it.
                GeneralMedia generalMedia = (GeneralMedia) response.body();

                if (generalMedia.info.tvod_subscription != null) {
                    if (generalMedia.info.tvod_subscription.status.equals("paid")) {
                        finishWithResult(2100);
                    } else {
                        showSubscription(generalMedia.info.tvod_subscription);

                        subscriptionInfo = generalMedia.info.tvod_subscription;
                        setResult(2100);
                    }
                } else {
                    DialogHelper.showError(this, instance, getString(R.string.buy_tvod_error));
                }
            }

            // Handles any other DefaultStatusResponse body that reaches this point. Success
            // reloads the group, and failure shows the server message.
            if (response.body() instanceof DefaultStatusResponse) {
                DefaultStatusResponse defaultResponse = (DefaultStatusResponse) response.body();

                if (defaultResponse.isSuccessful()) {
                    currentCall = HttpRequester.requestUserGroup(this, userGroupInfo.id, 1);
                    return;
                } else {
                    DialogHelper.showError(this, instance, defaultResponse.message);
                }
            }
        } else {
            // An error body sets hasSubmitError and hides the previous base error before the new
            // errors are shown.
            hasSubmitError = true;
            baseErrorText.setVisibility(View.GONE);

            String subscriptionType = instance.instanceInfo.subscription_type;
            // parsePaymentError gives lists of messages keyed by field. A null result means the
            // body is not in that shape, and the default error parser is tried instead.
            SubscribeUserGroupResponse responseErrors = HttpRequester.parsePaymentError(response);

            if (responseErrors != null) {
                Log.d("SubscribeActivity", responseErrors.toString());

                if (responseErrors.errors != null) {
                    if (responseErrors.errors.base != null) {
                        String error = joinErrors(responseErrors.errors.base);
                        baseErrorText.setText(error);
                        baseErrorText.setVisibility(View.VISIBLE);
                    }

                    // Payer field errors are routed for boleto or for any pagseguro payment.
                    // Pagseguro with "card" marks the card form's buyer fields, and every other
                    // case marks the bank-slip form.
                    if (paymentMethodWidget.getCurrentSelectedMethod().equals("boleto")
                            || (subscriptionType.equals("pagseguro"))) {
                        String error = "";

                        if (responseErrors.errors.payer_name != null) {
                            error = joinErrors(responseErrors.errors.payer_name);

                            if (subscriptionType.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getBuyer_name().setError(error);
                            } else {
                                bankSlipForm.getPayer_name().setError(error);
                            }
                        }

                        if (responseErrors.errors.payer_address_street != null) {
                            error = joinErrors(responseErrors.errors.payer_address_street);
                            if (subscriptionType.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getPayer_street().setError(error);
                            } else {
                                bankSlipForm.getPayer_street().setError(error);
                            }
                        }

                        if (responseErrors.errors.payer_address_number != null) {
                            error = joinErrors(responseErrors.errors.payer_address_number);

                            if (subscriptionType.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getPayer_street_number().setError(error);
                            } else {
                                bankSlipForm.getPayer_street_number().setError(error);
                            }
                        }

                        if (responseErrors.errors.payer_address_complement != null) {
                            error = joinErrors(responseErrors.errors.payer_address_complement);

                            if (subscriptionType.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getPayer_street_complement().setError(error);
                            } else {
                                bankSlipForm.getPayer_street_complement().setError(error);
                            }
                        }

                        if (responseErrors.errors.payer_address_district != null) {
                            error = joinErrors(responseErrors.errors.payer_address_district);

                            if (subscriptionType.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getPayer_district().setError(error);
                            } else {
                                bankSlipForm.getPayer_district().setError(error);
                            }
                        }

                        if (responseErrors.errors.payer_address_zip_code != null) {
                            error = joinErrors(responseErrors.errors.payer_address_zip_code);

                            if (subscriptionType.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getPayer_cep().setError(error);
                            } else {
                                bankSlipForm.getPayer_cep().setError(error);
                            }
                        }

                        if (responseErrors.errors.payer_address_city != null) {
                            error = joinErrors(responseErrors.errors.payer_address_city);

                            if (subscriptionType.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getPayer_city().setError(error);
                            } else {
                                bankSlipForm.getPayer_city().setError(error);
                            }
                        }

                        if (responseErrors.errors.payer_address_state != null) {
                            error = joinErrors(responseErrors.errors.payer_address_state);

                            if (subscriptionType.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getPayer_state_error().setError(error);
                            } else {
                                bankSlipForm.getPayer_state_error().setError(error);
                            }
                        }

                        // The CPF/CNPJ error goes to the card buyer field for a pagseguro card
                        // payment. Otherwise it goes to the combined field for "iugu" and
                        // "stripe", and to the CPF-only field for other gateways.
                        if (responseErrors.errors.payer_cpf_cnpj != null) {
                            error = joinErrors(responseErrors.errors.payer_cpf_cnpj);

                            if (subscriptionType.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getBuyer_cpf().setError(error);
                            } else {
                                if (subscriptionType.equals("iugu") || subscriptionType.equals("stripe")) {
                                    bankSlipForm.getPayer_cpf_cnpj().setError(error);
                                } else {
                                    bankSlipForm.getPayer_cpf().setError(error);
                                }
                            }
                        }

                        // Phone errors are marked only for pagseguro. When both the area code and
                        // the number fail, their messages share one field: area code ["too short"]
                        // and number ["required"] give "too short\nrequired".
                        if (subscriptionType.equals("pagseguro")) {
                            if (responseErrors.errors.payer_phone_area_code != null) {
                                error = joinErrors(responseErrors.errors.payer_phone_area_code);

                                if (paymentMethodWidget.getCurrentSelectedMethod().equals("boleto"))
                                    bankSlipForm.getPayer_telephone().setError(error);

                                if (paymentMethodWidget.getCurrentSelectedMethod().equals("card"))
                                    creditCardForm.getBuyer_telephone().setError(error);
                            }

                            if (responseErrors.errors.payer_phone_number != null) {
                                if (responseErrors.errors.payer_phone_area_code != null) {
                                    error += "\n";
                                    error += joinErrors(responseErrors.errors.payer_phone_number);
                                } else {
                                    error = joinErrors(responseErrors.errors.payer_phone_number);
                                }

                                if (paymentMethodWidget.getCurrentSelectedMethod().equals("boleto"))
                                    bankSlipForm.getPayer_telephone().setError(error);


                                if (paymentMethodWidget.getCurrentSelectedMethod().equals("card"))
                                    creditCardForm.getBuyer_telephone().setError(error);
                            }

                            // Card holder and card number errors are marked only for a pagseguro
                            // card payment.
                            if (paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                if (responseErrors.errors.card_holder_name != null) {
                                    error = joinErrors(responseErrors.errors.card_holder_name);
                                    creditCardForm.getCard_name().setError(error);
                                }

                                if (responseErrors.errors.card_holder_date_of_birth != null) {
                                    error = joinErrors(responseErrors.errors.card_holder_date_of_birth);
                                    creditCardForm.getBirth_owner_card().setError(error);
                                }

                                if (responseErrors.errors.card_holder_cpf_cnpj != null) {
                                    error = joinErrors(responseErrors.errors.card_holder_cpf_cnpj);
                                    creditCardForm.getCpf_owner_card().setError(error);
                                }

                                if (responseErrors.errors.card_holder_phone_area_code != null) {
                                    error = joinErrors(responseErrors.errors.card_holder_phone_area_code);
                                    creditCardForm.getTelephone_owner_card().setError(error);
                                }

                                if (responseErrors.errors.card_holder_phone_number != null) {
                                    if (responseErrors.errors.card_holder_phone_area_code != null) {
                                        error += "\n";
                                        error += joinErrors(responseErrors.errors.card_holder_phone_number);
                                    } else {
                                        error = joinErrors(responseErrors.errors.card_holder_phone_number);
                                    }

                                    creditCardForm.getTelephone_owner_card().setError(error);
                                }

                                if (responseErrors.errors.card_number != null) {
                                    error = joinErrors(responseErrors.errors.card_number);
                                    creditCardForm.getCard_number().setError(error);
                                }
                            }
                        }

                        // Country errors go to the bank-slip form for every gateway except
                        // pagseguro.
                        if (!subscriptionType.equals("pagseguro")) {
                            if (responseErrors.errors.payer_address_country != null) {
                                error = joinErrors(responseErrors.errors.payer_address_country);
                                bankSlipForm.getPayer_country().setError(error);
                            }
                        }
                    }
                }
            } else {
                // Without a parsable default error body, a generic retry dialog is shown and the
                // method returns at once.
                DefaultStatusResponse errorDefaultResponse = HttpRequester.parseDefaultError(response);

                if (errorDefaultResponse == null) {
                    showErrorDialog(instance, getString(R.string.error_try_again_later));
                    return;
                } else {
                    DialogHelper.showError(this, instance, errorDefaultResponse.message);
                }
            }
        }

        // Restores the form on every path that did not return earlier.
        showLoading(false);
    }

    /**
     * Joins the messages with newlines and no trailing newline, so ["a", "b", "c"] gives
     * "a\nb\nc". A null or empty list gives an empty string.
     */
    private String joinErrors(LinkedList<String> errorList) {
        String errors = "";

        if (errorList != null) {
            for (int i = 0; i < errorList.size(); i++) {
                errors += errorList.get(i);

                if (i < errorList.size() - 1) {
                    errors += "\n";
                }
            }
        }

        return errors;
    }

    /**
     * Starts submission for the selected method; an unknown method sends nothing.
     */
    private void onSubscribeClicked() {
        showLoading(true);

        switch (paymentMethodWidget.getCurrentSelectedMethod()) {
            case "card":
                submitCreditCardFlow();
                break;
            case "coupon":
                submitCoupon();
                break;
            case "boleto":
                submitBoleto();
                break;
        }

        // These coupon messages are set on every click, after the dispatch above. A group that
        // requires a coupon always gets the required message, and under the coupon method an
        // optional coupon gets the invalid message.
        if (userGroupInfo != null) {
            if (userGroupInfo.coupon && userGroupInfo.coupon_required)
                couponWidget.setCouponRequiredError(getResources().getString(R.string.coupon_field_required));

            if (paymentMethodWidget.getCurrentSelectedMethod().equals("coupon")) {
                if (userGroupInfo.coupon && !userGroupInfo.coupon_required)
                    couponWidget.setCouponRequiredError(getResources().getString(R.string.coupon_field_invalid));
            }
        }
    }

    /**
     * A new card is validated and then tokenized by the gateway named in subscription_type. For
     * pagseguro, the shared fields switch to card mode and a session is opened, and that session's
     * page script produces the token. When the stored card is shown, "default" is sent as the
     * token.
     */
    private void submitCreditCardFlow() {
        if (creditCardForm.isNewCardShown()) {
            if (creditCardForm.validateFields()) {
                String subscriptionType = instance.instanceInfo.subscription_type;

                switch (subscriptionType) {
                    case "stripe":
                        requestStripeToken();
                        break;
                    case "iugu":
                        requestIuguToken();
                        break;
                    case "vindi":
                        requestVindiToken();
                        break;
                    case "pagseguro":
                        pagseguroFields.setCard(true);
                        requestPagseguroSession();
                    break;
                    default:
                        DialogHelper.showError(this,
                                instance,
                                getString(R.string.unsuported_subscription_type));
                }
            } else {
                showLoading(false);
            }
        } else {
            submitCardToken("default");
        }
    }

    /**
     * Validates the payer form for the gateway. Pagseguro first needs a sender hash, so the
     * payment is kept in boletoData and finished from update. Other gateways submit at once with
     * the plan, the coupon and reload "false".
     */
    private void submitBoleto() {

        String subscriptionType = instance.instanceInfo.subscription_type;

        if (bankSlipForm.validateForm(subscriptionType)) {
            if(subscriptionType.equals("pagseguro")){

                boletoData = new SubscriptionUserData();
                boletoData.payment_method = "boleto";
                boletoData.payer = bankSlipForm.buildPayer(subscriptionType);

                pagseguroFields.setCard(false);
                requestPagseguroSession();

            }else {
                SubscriptionUserData subscriptionData = new SubscriptionUserData();

                subscriptionData.payment_method = "boleto";
                subscriptionData.payer = bankSlipForm.buildPayer(subscriptionType);
                subscriptionData.reload = "false";
                subscriptionData.duration = selectedPlanName();
                if (coupon != null) {
                    subscriptionData.coupon = coupon.code;
                }
                submitPayment(subscriptionData);
            }
        } else {
            showLoading(false);
        }
    }

    /**
     * Sends a coupon-method payment with the selected plan's installments and name, plus the
     * coupon code if one was applied. No form is validated here.
     */
    private void submitCoupon() {
        SubscriptionUserData subscriptionData = new SubscriptionUserData();

        subscriptionData.payment_method = "coupon";
        subscriptionData.installments = planAdapter.getSelectedInstallments();
        subscriptionData.reload = "false";
        subscriptionData.duration = selectedPlanName();
        if (coupon != null) {
            subscriptionData.coupon = coupon.code;
        }
        submitPayment(subscriptionData);
    }

    /**
     * Change-card path: validates the card form and requests a token with awaitingCardToken set,
     * so submitCardToken sends the token to changeCreditCard. Only iugu, vindi and stripe have a
     * case here. Pagseguro reaches the default case, which shows an error and clears the flag
     * again.
     */
    private void submitCardPayment() {
        showLoading(true);

        if (creditCardForm.validateFields()) {
            awaitingCardToken = true;

            String subscriptionType = instance.instanceInfo.subscription_type;

            switch (subscriptionType) {
                case "iugu":
                    requestIuguToken();
                    break;
                case "vindi":
                    requestVindiToken();
                    break;
                case "stripe":
                    requestStripeToken();
                    break;
                default:
                    DialogHelper.showError(this, instance,
                            getString(R.string.unsuported_subscription_type));
                    awaitingCardToken = false;
            }
        } else {
            showLoading(false);
        }
    }

    /**
     * Builds the token request from the card form, using the instance's public key as the account.
     * The test flag is true only when HttpRequester.SERVER equals "modolo". A returned token goes
     * to submitCardToken.
     */
    private void requestIuguToken() {
        showLoading(true);

        IuguCardData cardData = (IuguCardData) creditCardForm.buildPaymentData("iugu");

        IuguTokenRequestData requestData = new IuguTokenRequestData();

        requestData.account_id = instance.instanceInfo.subscription_public_key;
        requestData.data = cardData;
        requestData.test = HttpRequester.SERVER.equals("modolo");

        currentCall = HttpRequester.requestIuguCardToken(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }

                DialogHelper.showError(SubscribeActivity.this, instance, t.getMessage());
                showLoading(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    if (response.body() instanceof IuguTokenResponse) {
                        IuguTokenResponse iuguCardTokenResponse = (IuguTokenResponse) response.body();
                        submitCardToken(iuguCardTokenResponse.token);
                    }
                } else {
                    try {
                        String errorString = response.errorBody().string();
                        // HTTP 422 is parsed as Error422, and only its first card-number message
                        // is shown, prefixed with the number string and marked on the card field.
                        // Other statuses are parsed as DefaultError and its errors are shown.
                        if (response.raw().code() == 422) {
                            IuguTokenError.Error422 error422 = new Gson().fromJson(errorString, IuguTokenError.Error422.class);

                            if (error422.errors != null && error422.errors.number != null && error422.errors.number.size() > 0) {
                                String cardNumberError = error422.errors.number.get(0);
                                DialogHelper.showError(SubscribeActivity.this, instance,
                                        getString(R.string.number) + " " + cardNumberError);
                                creditCardForm.showCardNumberError();
                                showLoading(false);
                            }
                        } else {
                            IuguTokenError.DefaultError errorResponse =
                                    new Gson().fromJson(errorString, IuguTokenError.DefaultError.class);
                            DialogHelper.showError(SubscribeActivity.this, instance,
                                    errorResponse.errors);
                            showLoading(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogHelper.showError(SubscribeActivity.this, instance, e.getMessage());
                    }
                }
            }
        }, requestData);
    }

    /**
     * Gets a session id from the server, resets the empty-field error flags and stores the id. For
     * card payments it also copies the card form into the fields object, then loads the page that
     * runs the script. A failure shows a retry error, and an unsuccessful reply is ignored.
     */
    private void requestPagseguroSession() {
        showLoading(true);

        HttpRequester.NewPagSeguroSessionId(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                DialogHelper.showError(SubscribeActivity.this, instance, getString(R.string.error_try_again_later));
                showLoading(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    if (response.body() instanceof PagSeguroSessionIdResponse) {
                        pagseguroFields.setFieldsEmptyErrorsFalse();

                        PagSeguroSessionIdResponse pagSeguroSessionIdResponse = (PagSeguroSessionIdResponse) response.body();

                        String sessionId = pagSeguroSessionIdResponse.pagseguro_session_id;
                        pagseguroFields.setSession_id(sessionId);

                        if (paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                            creditCardForm.fillPagseguroFields(pagseguroFields);
                        }

                        loadPagseguroPage(pagseguroFields);
                    }
                }
            }
        });
    }

    /**
     * Adds the instance's public key to the card data and sends the token request. A successful
     * StripeTokenResponse passes its token to submitCardToken. Unlike the other token requests,
     * this call is not stored in currentCall.
     */
    private void requestStripeToken() {
        showLoading(true);

        StripeCardData cardData = (StripeCardData) creditCardForm.buildPaymentData("stripe");

        cardData.publicKey = instance.instanceInfo.subscription_public_key;

        HttpRequester.requestStripeCardToken(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }

                DialogHelper.showError(SubscribeActivity.this, instance, t.getMessage());
                showLoading(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    if (response.body() instanceof StripeTokenResponse) {
                        StripeTokenResponse stripeTokenResponse = (StripeTokenResponse)  response.body();

                        submitCardToken(stripeTokenResponse.token);
                    }
                }
            }
        }, cardData);
    }

    /**
     * Uses the instance's public key as the API key. A successful VindiTokenResponse sends its
     * payment profile's gateway token on to submitCardToken.
     */
    private void requestVindiToken() {
        showLoading(true);
        String apiKey = instance.instanceInfo.subscription_public_key;

        VindiTokenRequestData requestData = (VindiTokenRequestData) creditCardForm.buildPaymentData("vindi");

        currentCall = HttpRequester.requestVindiCardToken(apiKey, new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }

                DialogHelper.showError(SubscribeActivity.this, instance, t.getMessage());
                showLoading(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() && response.body() instanceof VindiTokenResponse) {
                    VindiTokenResponse vindiTokenResponse = (VindiTokenResponse) response.body();

                    submitCardToken(vindiTokenResponse.payment_profile.gateway_token);
                } else {
                    try {
                        String errorString = response.errorBody().string();
                        VindiTokenError errorResponse = new Gson().fromJson(errorString, VindiTokenError.class);

                        // Builds one line per error. invalid_parameter errors on the card number,
                        // CVV, expiration or holder name get a field label before the message, and
                        // other errors show only the message. Lines are separated by newlines,
                        // with none after the last. A null or empty error list shows nothing.
                        if (errorResponse.errors != null && !errorResponse.errors.isEmpty()) {
                            String fullMessage = "";
                            int size = errorResponse.errors.size();

                            for (int i = 0; i < size; i++) {
                                VindiTokenError.DefaultError defaultError = errorResponse.errors.get(i);

                                if (defaultError.id.equals("unauthorized") && defaultError.parameter.equals("authorization"))
                                    fullMessage += "";

                                if (defaultError.id.equals("invalid_parameter")) {
                                    if (defaultError.parameter.equals("card_number"))
                                        fullMessage += "Número do cartão ";

                                    if (defaultError.parameter.equals("card_cvv"))
                                        fullMessage += "Código de segurança ";

                                    if (defaultError.parameter.equals("card_expiration"))
                                        fullMessage += "Data de vencimento do cartão ";

                                    if (defaultError.parameter.equals("holder_name"))
                                        fullMessage += "Nome do titular do cartão ";
                                }

                                fullMessage += defaultError.message;

                                if (i + 1 < size)
                                    fullMessage += "\n";
                            }

                            DialogHelper.showError(SubscribeActivity.this, instance, fullMessage);
                            showLoading(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogHelper.showError(SubscribeActivity.this, instance, e.getMessage());
                    }
                }
            }
        }, requestData);
    }

    /**
     * Routes a card token. With awaitingCardToken set, it clears the flag and changes the card on
     * the existing subscription; otherwise it builds a new card payment. Non-pagseguro gateways
     * send the plain card data. Pagseguro rebuilds the data from the form with the sender hash and
     * brand, then empties the stored hash, brand and token.
     */
    private void submitCardToken(String token) {
        String subscriptionType = instance.instanceInfo.subscription_type;

        if (awaitingCardToken) {
            awaitingCardToken = false;

            changeCreditCard(token);
        } else {
            SubscriptionUserData userData = new SubscriptionUserData();

            userData.payment_method = "card";
            userData.card_token = token;
            userData.installments = planAdapter.getSelectedInstallments();
            userData.reload = "false";
            userData.duration = selectedPlanName();
            if (coupon != null) {
                userData.coupon = coupon.code;
            }

            if (!subscriptionType.equals("pagseguro"))
                submitPayment(userData);

            if(subscriptionType.equals("pagseguro")){

                SubscriptionUserData pgsUserData = (SubscriptionUserData) creditCardForm.buildPaymentData("pagseguro");

                pgsUserData.sender_hash = senderHash;
                pgsUserData.card_brand = cardBrand;
                pgsUserData.card_token = token;

                pgsUserData.payment_method = "card";
                pgsUserData.installments = planAdapter.getSelectedInstallments();
                pgsUserData.reload = "false";
                pgsUserData.duration = selectedPlanName();

                if (coupon != null) {
                    pgsUserData.coupon = coupon.code;
                }

                senderHash = "";
                cardBrand = "";
                cardToken = "";

                submitPayment(pgsUserData);
            }
        }
    }

    /**
     * Completes a pagseguro boleto payment. The card fields are blank strings with token
     * "default", the sender hash is added when present, and the plan and coupon are set before
     * submitPayment.
     */
    private void fillHolderAndSubmit(SubscriptionUserData boletoData){
        CardHolder cardHolder = new CardHolder();
        cardHolder.name = "";
        cardHolder.date_of_birth = "";
        cardHolder.cpf_cnpj = "";
        cardHolder.phone_area_code = "";
        cardHolder.phone_number = "";
        boletoData.card_holder = cardHolder;
        if(senderHash != null && !senderHash.isEmpty())
            boletoData.sender_hash = senderHash;
        boletoData.card_brand = "";
        boletoData.card_last_4_digits = "";
        boletoData.card_token = "default";
        boletoData.reload = "false";
        boletoData.duration = selectedPlanName();
        if (coupon != null) {
            boletoData.coupon = coupon.code;
        }
        submitPayment(boletoData);

    }

    /**
     * Sends only when the agreement box is ticked, and otherwise shows the terms error. The group
     * and media checks are independent: with both set, both requests go out and currentCall holds
     * the media one.
     */
    private void submitPayment(SubscriptionUserData subscriptionData) {
        if (agreementCheckbox.isChecked()) {
            showLoading(true);

            if (userGroupInfo != null) {
                currentCall = HttpRequester.subscribeUserGroup(this, userGroupInfo.id, subscriptionData);
            }

            if (mediaInfo != null) {
                currentCall = HttpRequester.payTVODVideos(this, mediaInfo.collection, mediaInfo.id, subscriptionData);
            }
        } else {
            DialogHelper.showError(this, instance, getString(R.string.must_accept_terms));
            showLoading(false);
        }
    }

    /**
     * Result 1100 is set before the request. The ReactivateSubscriptionResponse reply then reloads
     * the group.
     */
    private void reactivateSubscription() {
        showLoading(true);
        setResult(1100);
        currentCall = HttpRequester.reactivateSubscription(this, user.userInfo.id, subscriptionInfo.id);
    }

    /**
     * Downloads the invoice PDF unless a download is already running. A media tvod subscription
     * takes priority. Otherwise the current subscription's invoice is used, and the file is named
     * by the media id when mediaInfo is set or by the subscription id when it is not.
     */
    private void downloadInvoice(String subscriptionType) {
        if (downloading) {
            DialogHelper.showInfoDialog(SubscribeActivity.this, instance, "", getString(R.string.downloading_slip));
        } else {
            if (mediaInfo != null && mediaInfo.tvod_subscription != null) {
                // PagSeguro links point to the HTML slip; swap in the PDF version
                if (subscriptionType.equals("pagseguro")) {

                    // Replaces the last "print.jhtml" with "print_pdf.jhtml"; 11 is the length of
                    // "print.jhtml". For example, "/x/print.jhtml?c=1" becomes
                    // "/x/print_pdf.jhtml?c=1". The URL must contain that name.
                    int indexOf = mediaInfo.tvod_subscription.invoice_url.lastIndexOf("print.jhtml");
                    String tempUrl = mediaInfo.tvod_subscription.invoice_url.substring(0, indexOf) + "print_pdf.jhtml" + mediaInfo.tvod_subscription.invoice_url.substring(indexOf + 11);
                    downloadPdf(getString(R.string.downloading_slip), "invoice_", mediaInfo.id, tempUrl);
                } else {
                    downloadPdf(getString(R.string.downloading_slip), "invoice_", mediaInfo.id, mediaInfo.tvod_subscription.invoice_url);
                }
                return;
            }

            // At most one of the two subscriptionInfo branches runs, because they test mediaInfo
            // in opposite ways.
            if (subscriptionInfo != null && mediaInfo != null) {
                if (subscriptionType.equals("pagseguro")) {

                    int indexOf = subscriptionInfo.invoice_url.lastIndexOf("print.jhtml");
                    String tempUrl = subscriptionInfo.invoice_url.substring(0, indexOf) + "print_pdf.jhtml" + subscriptionInfo.invoice_url.substring(indexOf + 11);
                    downloadPdf(getString(R.string.downloading_slip), "invoice_", mediaInfo.id, tempUrl);
                } else {
                    downloadPdf(getString(R.string.downloading_slip), "invoice_", mediaInfo.id, subscriptionInfo.invoice_url);
                }
            }

            if (subscriptionInfo != null && mediaInfo == null) {
                if (subscriptionType.equals("pagseguro")) {
                    int indexOf = subscriptionInfo.invoice_url.lastIndexOf("print.jhtml");
                    String tempUrl = subscriptionInfo.invoice_url.substring(0, indexOf) + "print_pdf.jhtml" + subscriptionInfo.invoice_url.substring(indexOf + 11);
                    downloadPdf(getString(R.string.downloading_slip), "invoice_", subscriptionInfo.id, tempUrl);
                } else {
                    downloadPdf(getString(R.string.downloading_slip), "invoice_", subscriptionInfo.id, subscriptionInfo.invoice_url);
                }
            }

        }
    }

    /**
     * Shows a cancel or reactivate action only for recurrent group subscriptions. Media
     * subscriptions and non-recurrent groups hide it.
     */
    private void updateActionButton(SubscriptionInfo subscription) {
        if (userGroupInfo == null) {
            subscriptionActionButton.setVisibility(View.GONE);
            return;
        }

        if (userGroupInfo != null) {
            if (!userGroupInfo.recurrent) {
                subscriptionActionButton.setVisibility(View.GONE);
                return;
            }
        }

        // "trial", "paid" and "pending" get the same cancel button in the expired-status color.
        // "canceled" gets a reactivate button, styled by the theme when theming is enabled. Any
        // other status leaves the button unchanged.
        switch (subscription.status) {
            case "trial":
                subscriptionActionButton.setVisibility(View.VISIBLE);
                subscriptionActionButton.setText(getString(R.string.cancel_signature));
                subscriptionActionButton.setBackgroundColor(getResources().getColor(R.color.status_expired_color));
                subscriptionActionButton.setTextColor(getResources().getColor(R.color.white));
                subscriptionActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmCancelSubscription();
                    }
                });
                break;
            case "paid":
                subscriptionActionButton.setVisibility(View.VISIBLE);
                subscriptionActionButton.setText(getString(R.string.cancel_signature));
                subscriptionActionButton.setBackgroundColor(getResources().getColor(R.color.status_expired_color));
                subscriptionActionButton.setTextColor(getResources().getColor(R.color.white));
                subscriptionActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmCancelSubscription();
                    }
                });
                break;
            case "pending":
                subscriptionActionButton.setVisibility(View.VISIBLE);
                subscriptionActionButton.setText(getString(R.string.cancel_signature));
                subscriptionActionButton.setBackgroundColor(getResources().getColor(R.color.status_expired_color));
                subscriptionActionButton.setTextColor(getResources().getColor(R.color.white));
                subscriptionActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmCancelSubscription();
                    }
                });
                break;
            case "canceled":
                subscriptionActionButton.setVisibility(View.VISIBLE);
                subscriptionActionButton.setText(getString(R.string.subscription_reactivate));

                if (instance != null && ThemeUtils.isThemeEnabled()) {
                    ThemeUtils.stylePrimaryButton(subscriptionActionButton, instance);
                } else {
                    Drawable bgDrawable = getResources().getDrawable(R.drawable.general_confirm_button_background);
                    subscriptionActionButton.setBackground(bgDrawable);
                    subscriptionActionButton.setTextColor(getResources().getColor(R.color.general_confirm_button_text_color));
                }

                subscriptionActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        reactivateSubscription();
                    }
                });
                break;
        }
    }

    /**
     * Gives the duration name sent with payments: a plan's name, a tvod price's tvod_type, or an
     * empty string when nothing is selected.
     */
    private String selectedPlanName() {
        Object selectedPlan = this.planAdapter.getSelectedPlanObject();

        if (selectedPlan != null) {
            if (selectedPlan instanceof UserGroupInfo.PlanItem) {
                return ((UserGroupInfo.PlanItem)selectedPlan).getName();
            } else if (selectedPlan instanceof TVODPrice) {
                return ((TVODPrice)selectedPlan).tvod_type;
            }
        }

        return "";
    }

    /**
     * Shows the trial days only for status "trial". A value of 1 uses the singular string, while 7
     * gives "7 " plus the plural string. Other statuses leave the text as it was.
     */
    private void updateTrialText(SubscriptionInfo subscriptionInfo) {
        if (subscriptionInfo != null) {
            if (subscriptionInfo.status.equals("trial")) {
                if (subscriptionInfo.trial_days == 1) {
                    trialText.setText(subscriptionInfo.trial_days + " " + getResources().getString(R.string.number_free_day));

                } else {
                    trialText.setText(subscriptionInfo.trial_days + " " + getResources().getString(R.string.number_free_days));
                }

                ThemeUtils.setBodyTextColor(trialText, instance);
                trialText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows invoice errors reported by the invoices widget in an error dialog.
     */
    @Override
    public void onInvoiceErrors(String errorMessage) {
        DialogHelper.showError(this, instance, errorMessage);
    }


    /**
     * Loads the server's group subscription page or media payment page into a WebView with
     * JavaScript on, and exposes pagseguroField to its scripts as AccessPagseguroAPI. When a page
     * finishes, a script sets the session id and asks for the sender hash. In card mode it also
     * looks up the brand from the first six digits and, once a brand is stored, creates a card
     * token, writing each result or error back through the interface's setters.
     */
    private void loadPagseguroPage(PagseguroFields pagseguroField) {
        WebView pagseguroView = findViewById(R.id.pagseguroWebView);

        WebSettings setting = pagseguroView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setSupportZoom(false);
        // The interface name must match the AccessPagseguroAPI references in the injected script.
        pagseguroView.addJavascriptInterface(pagseguroField, "AccessPagseguroAPI");

        if (userGroupInfo != null)
            pagseguroView.loadUrl(HttpRequester.SERVER_ADDR_HTTPS + "user_groups/" + userGroupInfo.id + "/subscription");

        if (mediaInfo != null)
            pagseguroView.loadUrl(HttpRequester.SERVER_ADDR_HTTPS + mediaInfo.collection + "/" + mediaInfo.id + "/payment");

        // onPageFinished fires for each page load in this view, so the script runs again after any
        // navigation. The script calls PagSeguroDirectPayment, which the loaded page must define.
        pagseguroView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pagseguroView.loadUrl("javascript:(function() { " + //parentheses will execute it immediately.
                        "console.log(AccessPagseguroAPI.getSession_id());" +
                        "var isCard = AccessPagseguroAPI.isCard();" +
                        "var session_id = AccessPagseguroAPI.getSession_id();" +
                        "PagSeguroDirectPayment.setSessionId(session_id);" +

                        "PagSeguroDirectPayment.onSenderHashReady(function(response){" +
                        "if(response.status == 'error') {" +
                        "AccessPagseguroAPI.setPagseguro_error(true);" +
                        "console.log(" + "response.message" + ");" +
                        "return false;" +
                        "}" +
                        "var hash = response.senderHash;" +
                        "console.log('sender hash: ' + hash);" +
                        "AccessPagseguroAPI.setSender_hash(hash);" +
                        "});" +

                        "if(isCard) {" +
                        "PagSeguroDirectPayment.getBrand({" +
                        "cardBin: AccessPagseguroAPI.getFirst_6_digits()," +
                        "success: function(response) {" +
                        "var card_brand = response.brand.name;" +
                        "AccessPagseguroAPI.setCard_brand(card_brand);" +
                        "var card_brand_getter = ''" +
                        ";" +
                            "console.log('size card_brand_getter: ' + card_brand_getter.length);" +
                            "card_brand_getter = AccessPagseguroAPI.getCard_brand();" +
                            "console.log('size card_brand_getter: ' + card_brand_getter.length);" +
                        "if(card_brand_getter.length != 0) {" +
                            "PagSeguroDirectPayment.createCardToken({" +
                            "cardNumber: AccessPagseguroAPI.getCard_number(),"  +
                            "brand: AccessPagseguroAPI.getCard_brand(),"  +
                            "cvv: AccessPagseguroAPI.getCvv(),"  +
                            "expirationMonth: AccessPagseguroAPI.getExpirationMonth(),"  +
                            "expirationYear: AccessPagseguroAPI.getExpirationYear(),"  +
                            "success: function(response) {" +
                            "var card_token = response.card.token;" +
                            "AccessPagseguroAPI.setCard_token(card_token);" +
                            "},"  +
                            "error: function(response) {" +
                            "AccessPagseguroAPI.setPagseguro_error(true);" +
                            "},"  +
                            "complete: function(response) {}"  +
                            "});"  +
                            "}" +
                            "},"  +
                        "error: function(response) {" +
                        "AccessPagseguroAPI.setPagseguro_error(true);" +
                        "},"  +
                        "complete: function(response) {}"  +
                        "});"  +
                        "}" +
                        "})()");
            }
        });
    }

    /**
     * Collects the pagseguro script's results; the cast needs the observable to be a
     * PagseguroFields. A non-empty sender hash is stored and, for boleto, completes boletoData at
     * once. For cards, the brand and token are stored as they arrive, and the payment is sent only
     * when the hash, brand and token are all non-empty. The error flag shows a retry message and
     * restores the form.
     */
    @Override
    public void update(Observable observable, Object o) {
        PagseguroFields pagseguroField = (PagseguroFields) observable;

        if (pagseguroField != null) {
            if (!pagseguroField.isPagseguro_error()) {
                String sender_hash = pagseguroField.getSender_hash();
                String card_brand = pagseguroField.getCard_brand();
                String card_token = pagseguroField.getCard_token();

                if (sender_hash != null && !sender_hash.isEmpty()) {
                    senderHash = pagseguroField.getSender_hash();
                    if(paymentMethodWidget.getCurrentSelectedMethod().equals("boleto")){
                        fillHolderAndSubmit(boletoData);
                    }
                }

                if (paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                    if (card_brand != null && !card_brand.isEmpty()) {
                        cardBrand = pagseguroField.getCard_brand();
                    }

                    if (card_token != null && !card_token.isEmpty()) {
                        cardToken = pagseguroField.getCard_token();
                    }

                    if (senderHash != null && cardBrand != null && cardToken != null
                            && !senderHash.isEmpty() && !cardBrand.isEmpty() && !cardToken.isEmpty())
                        submitCardToken(cardToken);
                }
            } else {
                DialogHelper.showError(this, instance, getString(R.string.error_try_again_later));
                showLoading(false);
            }
        }
    }

    /**
     * Left empty; this screen does nothing with fragments passed to this hook.
     */
    @Override
    public void showFragment(Fragment fragment) { }

}
