/*
 * Robolectric tests that drive the app's plans and subscription screens end to end and then check
 * the result on the server through HttpRequester. Most tests reach the form the same way:
 * subscribeForm starts a new user, plans opens the plans list from the menu, and tapping "Assinar"
 * waits for a SubscribeActivity. Every payment path (card, bank slip, rental, checkout page,
 * reactivation) is expected to be refused, so assertNoSubscription re-reads the user's
 * subscriptions and requires the list to be empty. Tests that change a subscription's status each
 * sign in as an account that no other test uses.
 */
package com.telraren.eitvplay.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.webkit.WebView;
import android.widget.Spinner;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Subscriptions;
import com.telraren.eitvcloudapi.model.TvOdInfoList;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.PagseguroFields;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.usergroup.UserGroupListFragment;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SubscribeActivity;
import com.telraren.eitvplay.userinterface.activities.UserGroupActivity;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import static com.telraren.eitvplay.jobs.AppScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlansJobsTest {
    /**
     * Refusal text for bank-slip and rental payments; card payments are refused with a different
     * message ending in "cartões", which those tests spell out in full.
     */
    private static final String REFUSED = "Pagamento não autorizado: este servidor de demonstração não processa pagamentos.";

    @Test
    public void plansListShowsSubscribedState() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        plans(main, "Assinado");
        // For a subscribed user the list shows the "Assinado" marker on one plan and, for another
        // plan, its name, price and subscribe button.
        assertTrue(shows(main, "PLANO JOVEM") && shows(main, "R$49,90") && shows(main, "Assinar"));
    }

    @Test
    public void planDetailShowsItsChannelsAlsoAfterOneIsOpened() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        plans(main, "PLANO JOVEM");
        tap(main, "PLANO JOVEM");
        // Waits for a UserGroupActivity started from the main screen that shows this plan
        // description.
        Activity plan = until(main, UserGroupActivity.class, "Conteúdo para adolescentes e jovens.");
        assertTrue(shows(plan, "Plano Jovem") && shows(plan, "Jovens em Foco"));
        tap(plan, "Jovens em Foco");
        until(plan, "DESTAQUES");
        click(plan.findViewById(R.id.back_bt));
        // After returning from the channel, the plan screen must again show its description and
        // channel list, and the channel's "DESTAQUES" section must be gone.
        Host.follow(plan, a -> shows(a, "Conteúdo exclusivo para jovens.") && shows(a, "Jovens em Foco") && !shows(a, "DESTAQUES"), 15000);
    }

    @Test
    public void planDetailShowsThePlanWhenTheServerCannotBeReached() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        plans(main, "PLANO JOVEM");
        System.setProperty("ebdemfoco.server", "http://127.0.0.1:9/"); // nothing answers there
        HttpRequester.SERVER = "";
        tap(main, "PLANO JOVEM");
        // With no server answering, the plan screen still opens and shows the plan the list had
        // already loaded.
        Activity plan = until(main, UserGroupActivity.class, "Conteúdo exclusivo para jovens.");
        assertTrue(shows(plan, "Plano Jovem"));
    }

    @Test
    public void subscribeOpensTheFormOfTheChosenPlan() throws Exception {
        SubscribeActivity sub = subscribeForm();
        for (String t : new String[]{"7 dias grátis", "Mensal R$19,90", "Anual R$199,00", "Cartão de crédito", "Boleto bancário", "Número do cartão", "Termos de uso"}) {
            assertTrue(t, shows(sub, t));
        }
        // A new user has no stored card, and the coupon field starts with no error.
        assertFalse(shows(sub, "Cartão cadastrado"));
        // getError() is null until a coupon has been rejected; the wrong-coupon test waits for it
        // to become non-null.
        assertNull(input(sub, R.id.coupom_code).getTextInputField().getError());
    }

    @Test
    public void cardPaymentIsRefusedAndNothingIsPaid() throws Exception {
        SubscribeActivity sub = subscribeForm();
        // Sixteen digits pass the card mask, so the request reaches the server and is refused
        // there; the mask test uses twelve digits and never gets that far.
        fillCard(sub, "4111111111111111");
        tap(sub, "Assinar");
        untilDialog(sub, "Pagamento não autorizado: este servidor de demonstração não processa cartões.");
        assertNoSubscription(sub);
    }

    @Test
    public void bankSlipPaymentIsRefusedAndNothingIsPaid() throws Exception {
        SubscribeActivity sub = subscribeForm();
        tap(sub, "Boleto bancário");
        fillPayer(sub, "529.982.247-25");
        // The terms checkbox must be ticked; paymentNeedsTheTermsAccepted leaves it unticked and
        // expects a dialog instead.
        click(sub.findViewById(R.id.agreement_checkbox));
        tap(sub, "Assinar");
        until(sub, REFUSED);
        // After the refusal the form stays open with its subscribe button.
        assertTrue(shows(sub, "Assinar"));
        assertNoSubscription(sub);
    }

    @Test
    public void couponLowersThePrices() throws Exception {
        SubscribeActivity sub = subscribeForm();
        input(sub, R.id.coupom_code).setText("FOCO10");
        tap(sub, "Adicionar");
        until(sub, "Remover");
        // Each price drops by 10%: 19,90 × 0,9 = 17,91 and 199,00 × 0,9 = 179,10.
        assertTrue(shows(sub, "10% de desconto") && shows(sub, "Mensal R$17,91") && shows(sub, "Anual R$179,10"));
    }

    @Test
    public void subscriptionShowsInvoicesAndIsCanceledAndItsReactivationIsRefused() throws Exception {
        // Nothing makes a plan paid again: the canceled one is Pedro's, whom no other test signs in as.
        MainActivity main = start("pedro@exemplo.com.br");
        // Opens the subscribed plan once its cancel button is visible.
        SubscribeActivity sub = subscription(main, "Cancelar assinatura");
        assertTrue(shows(sub, "Paga") && shows(sub, "R$ 19,90"));
        tap(sub, "Cancelar assinatura");
        untilDialog(sub, "Confirmar cancelamento");
        tapDialog("OK");
        // Confirming the cancellation finishes the subscribe screen, and the status is read only
        // after that.
        Host.follow(sub, Activity::isFinishing, 10000);
        assertEquals("canceled", subscriptions(sub).subscriptions.get(0).status);
        tap(main, "Assinado");
        // Reopening the same plan now offers reactivation instead of cancellation.
        sub = until(main, SubscribeActivity.class, "Reativar assinatura");
        tap(sub, "Reativar assinatura");
        untilDialog(sub, "Reativação não autorizada: este servidor de demonstração não processa pagamentos.");
        // The refused reactivation leaves the server status at "canceled".
        assertEquals("canceled", subscriptions(sub).subscriptions.get(0).status);
    }

    @Test
    public void pendingBankSlipDownloadsItsSlipAndShowsTheInvoiceErrors() throws Exception {
        SubscribeActivity sub = subscription(start("ana@exemplo.com.br"), "Baixar boleto");
        // The storage permission is granted before the tap, which is expected to queue a download
        // rather than prompt for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(sub, "Baixar boleto");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) sub.getSystemService(Context.DOWNLOAD_SERVICE));
        // The newest download request has to point at the pending invoice's PDF on the test
        // server.
        assertEquals(Host.server().baseUrl() + "invoices/2.pdf", shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getUri().toString());
        // The search is limited to the invoices list so that the tap hits the pending invoice row.
        tap(sub.findViewById(R.id.invoices_layout), "Pendente");
        untilDialog(sub, "Pagamento não identificado: este servidor de demonstração não processa pagamentos.");
    }

    @Test
    public void cancellingWithAWrongPasswordShowsTheRefusal() throws Exception {
        SubscribeActivity sub = subscription(start("ana@exemplo.com.br"), "Cancelar assinatura");
        // An empty and a wrong password get the same refusal; each pass reopens the confirmation
        // dialog and dismisses the error.
        for (String password : new String[]{"", "errada"}) {
            tap(sub, "Cancelar assinatura");
            untilDialog(sub, "Confirmar cancelamento");
            first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CustomInputField.class).setText(password);
            tapDialog("OK");
            untilDialog(sub, "Senha incorreta.");
            tapDialog("OK");
        }
        // Neither attempt changes the subscription, which stays "pending".
        assertEquals("pending", subscriptions(sub).subscriptions.get(0).status);
    }

    @Test
    public void rentingAMediaIsRefusedAndNothingIsPaid() throws Exception {
        MainActivity main = startNew();
        User user = (User) call(HttpRequester::requestUser).body();
        // The user and media 3 are fetched directly so that openMediaSubscribe gets the same
        // objects a list tap would pass it.
        GeneralMediaInfo video = ((GeneralMedia) call(c -> HttpRequester.requestMedia(c, "videos", "3", 1, true, false)).body()).info;
        main.openMediaSubscribe(video, EitvApplication.getInstance().getCurrentInstance(), user);
        SubscribeActivity sub = until(main, SubscribeActivity.class, "Culto de celebração (aluguel)");
        assertTrue(shows(sub, "Pagar"));
        tap(sub, "Boleto bancário");
        fillPayer(sub, "529.982.247-25");
        click(sub.findViewById(R.id.agreement_checkbox));
        tap(sub, "Pagar");
        until(sub, REFUSED);
        // The refused rental must leave the user with no rented items.
        TvOdInfoList tvods = (TvOdInfoList) call(c -> HttpRequester.requestTvOdsUser(c, user.userInfo.id, 1, false)).body();
        assertTrue(tvods.tvods.isEmpty());
    }

    @Test
    public void pagseguroCheckoutPageRefusesThePayment() throws Exception {
        MainActivity main = startNew();
        // Switching the instance to the "pagseguro" type before the form opens makes "Assinar"
        // load a checkout page in the WebView instead of paying directly.
        EitvApplication.getInstance().getCurrentInstance().instanceInfo.subscription_type = "pagseguro";
        SubscribeActivity sub = subscribeForm(main);
        fillCard(sub, "4111111111111111");
        tap(sub, "Assinar");
        ShadowWebView page = shadowOf((WebView) sub.findViewById(R.id.pagseguroWebView));
        Host.follow(sub, a -> page.getLastLoadedUrl() != null, 10000);
        // The page loaded is the plan's subscription URL on the test server.
        assertEquals(Host.server().baseUrl() + "user_groups/1/subscription", page.getLastLoadedUrl());
        // What the stand-in's payment page does through the bridge the app hands it, on the
        // WebView's own thread as on a device.
        Thread script = new Thread(() -> ((PagseguroFields) page.getJavascriptInterface("AccessPagseguroAPI")).setPagseguro_error(true));
        script.start();
        // join ensures the error callback has run before the test waits for its dialog.
        script.join();
        untilDialog(sub, "Ocorreu um erro. Tente novamente mais tarde.");
        assertNoSubscription(sub);
    }

    @Test
    public void cardFormRejectsANumberFailingTheMask() throws Exception {
        SubscribeActivity sub = subscribeForm();
        fillCard(sub, "411111111111");
        tap(sub, "Assinar");
        // Validation happens on the tap, so a short settle is enough to read the field error.
        Host.settle(200);
        assertEquals("Número do cartão inválido", String.valueOf(input(sub, R.id.card_number).getTextInputField().getError()));
        // The request is never sent, so no dialog appears.
        assertTrue(dialog().isEmpty());
    }

    @Test
    public void bankSlipFormRejectsAnInvalidCpf() throws Exception {
        SubscribeActivity sub = subscribeForm();
        tap(sub, "Boleto bancário");
        // A CPF made of one repeated digit fails the CPF check digits; 529.982.247-25, used
        // elsewhere, passes.
        fillPayer(sub, "111.111.111-11");
        tap(sub, "Assinar");
        Host.settle(200);
        CustomInputField cpf = sub.findViewById(R.id.bank_slip_form).findViewById(R.id.payer_cpf_cnpj);
        assertEquals("Número inválido", String.valueOf(cpf.getTextInputField().getError()));
        // The server refusal never appears because the form stops the request.
        assertFalse(shows(sub, REFUSED));
    }

    @Test
    public void paymentNeedsTheTermsAccepted() throws Exception {
        SubscribeActivity sub = subscribeForm();
        tap(sub, "Boleto bancário");
        fillPayer(sub, "529.982.247-25");
        tap(sub, "Assinar");
        untilDialog(sub, "É preciso aceitar os termos de uso");
        assertNoSubscription(sub);
    }

    @Test
    public void aWrongCouponIsShownAsInvalid() throws Exception {
        SubscribeActivity sub = subscribeForm();
        input(sub, R.id.coupom_code).setText("FOCO99");
        tap(sub, "Adicionar");
        // Waits until the coupon field gets an error.
        Host.follow(sub, a -> input(a, R.id.coupom_code).getTextInputField().getError() != null, 10000);
        assertEquals("Cupom inválido ou expirado.", String.valueOf(input(sub, R.id.coupom_code).getTextInputField().getError()));
        // A rejected coupon leaves the monthly price at full value.
        assertTrue(shows(sub, "Mensal R$19,90"));
    }

    /** A new user taps "Assinar" on the first plan of the plans list. */
    private static SubscribeActivity subscribeForm() throws Exception {
        return subscribeForm(startNew());
    }

    /**
     * Also used with an existing MainActivity, for tests that have to change the instance before
     * the form opens.
     */
    private static SubscribeActivity subscribeForm(MainActivity main) throws Exception {
        plans(main, "PLANO ESSENCIAL");
        tap(main, "Assinar");
        SubscribeActivity sub = until(main, SubscribeActivity.class, "Plano Essencial");
        // The title appears before the rest of the form is filled in; the 300 ms settle lets the
        // prices and payment options show.
        Host.settle(300);
        return sub;
    }

    /** Opens the user's subscribed plan from the plans list, once it shows this text. */
    private static SubscribeActivity subscription(MainActivity main, String text) throws Exception {
        // Waits for the "Assinado" marker before tapping it, because the list loads
        // asynchronously.
        plans(main, "Assinado");
        tap(main, "Assinado");
        return until(main, SubscribeActivity.class, text);
    }

    /** Opens the plans list from the menu, once it shows this text. */
    static void plans(MainActivity main, String text) throws Exception {
        menu(main, "Planos");
        // Package-visible so that other tests in this package can reuse it; it waits up to 15 s
        // for the content fragment to be the plans list and to show the text.
        Host.follow(main, a -> content(a) instanceof UserGroupListFragment && shows(a, text), 15000);
    }

    /**
     * The generic findViewById casts to CustomInputField and returns null if the id is missing.
     */
    private static CustomInputField input(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Fills every card field and ticks the terms, so the number alone decides whether validation
     * passes.
     */
    private static void fillCard(SubscribeActivity sub, String number) {
        input(sub, R.id.card_number).setText(number);
        input(sub, R.id.card_name).setText("Ana Souza");
        input(sub, R.id.card_cvv).setText("123");
        ((Spinner) sub.findViewById(R.id.year_spinner)).setSelection(2);
        click(sub.findViewById(R.id.agreement_checkbox));
    }

    /**
     * Fields are looked up under bank_slip_form, and every payer field is filled so that only the
     * CPF decides validation.
     */
    private static void fillPayer(SubscribeActivity sub, String cpf) {
        android.view.View form = sub.findViewById(R.id.bank_slip_form);
        ((CustomInputField) form.findViewById(R.id.payer_name)).setText("Ana Souza");
        ((CustomInputField) form.findViewById(R.id.payer_cpf_cnpj)).setText(cpf);
        ((CustomInputField) form.findViewById(R.id.payer_street)).setText("Rua das Flores");
        ((CustomInputField) form.findViewById(R.id.payer_street_number)).setText("10");
        ((CustomInputField) form.findViewById(R.id.payer_district)).setText("Centro");
        ((CustomInputField) form.findViewById(R.id.payer_cep)).setText("01001-000");
        ((CustomInputField) form.findViewById(R.id.payer_city)).setText("São Paulo");
    }

    private static Subscriptions subscriptions(Activity sub) throws Exception {
        // The screen's own "user" extra supplies the id, so the check reads the account the screen
        // was opened for.
        User user = (User) sub.getIntent().getSerializableExtra("user");
        // Only the first page of subscriptions is read, which is enough for the single
        // subscription these accounts have.
        return (Subscriptions) call(c -> HttpRequester.requestUserSubscriptions(c, user.userInfo.id, 1, false)).body();
    }

    private static void assertNoSubscription(Activity sub) throws Exception {
        // Checked both on the server and on the screen: nothing is marked as paid.
        assertTrue(subscriptions(sub).subscriptions.isEmpty());
        assertFalse(shows(sub, "Paga"));
    }
}
