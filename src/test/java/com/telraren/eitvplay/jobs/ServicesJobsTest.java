/*
 * Tests the services around the app's screens: reading a portal from a QR code on the splash
 * screen, Facebook and Google login, registering the device for push after sign-in, and turning
 * Firebase messages into stored and system notifications. Cookies are cleared before each test and
 * the push token afterwards. Helpers stand in for outside pieces: scan draws a real QR image and
 * runs the barcode detector on it, facebookActivity answers the Facebook SDK's app switch, push
 * delivers a message to the messaging service, and runEnqueuedJob plays the job scheduler by
 * binding the job service and feeding it the enqueued work.
 */
package com.telraren.eitvplay.jobs;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;

import androidx.core.app.JobIntentService;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.notification.firebase.EitvJobIntentService;
import com.telraren.eitvplay.notification.firebase.EitvMessagingService;
import com.telraren.eitvplay.notification.firebase.NotificationMessage;
import com.telraren.eitvplay.qrcode.CameraPreview;
import com.telraren.eitvplay.qrcode.QrCodeActivity;
import com.telraren.eitvplay.userinterface.activities.LoginActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import retrofit2.Response;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** QR code, social login, push registration, receiving a push. */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {
    @Before
    public void reset() throws Exception {
        // Runs before every test together with clearing cookies, so no earlier session carries
        // over.
        Host.server();
        HttpRequester.cleanCookies();
    }

    @After
    public void noPushToken() {
        // Clears any token a test set, so later tests don't register a device.
        HttpRequester.setFirebaseDeviceToken("");
    }

    @Test
    public void scanningQrCodeChoosesInstance() throws Exception {
        QrCodeActivity qr = qrCodeScreen();
        // The splash was reached offline; the network is turned on only now, before the scanned
        // portal is loaded.
        online(true);
        scan(qr, "vidanova");
        // Follows the chain of started activities for up to 30 s until the main screen is reached.
        Host.follow(qr, a -> a instanceof MainActivity, 30000);
        assertTrue(ShadowToast.showedToast("vidanova"));
        // The scanned code becomes the server name, and that portal's title is then loaded.
        assertEquals("vidanova", HttpRequester.SERVER);
        assertEquals("EBD em Foco", EitvApplication.getInstance().getCurrentInstance().instanceInfo.system_title);
    }

    @Test
    public void frameWithoutQrCodeIsIgnoredAndCodeWhoseInstanceFailsToLoadIsRejected() throws Exception {
        QrCodeActivity qr = qrCodeScreen();
        // A null code yields an all-white frame, which must be ignored without any toast or
        // dialog.
        scan(qr, null);
        Host.settle(200);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(AppScreen.dialog().isEmpty());
        // A code whose portal fails to load must raise the invalid-code dialog; after OK, the
        // camera preview is back and the reader stays open.
        scan(qr, "demoportal");
        AppScreen.untilDialog(qr, "Não é um QR Code válido!");
        AppScreen.tapDialog(qr.getString(R.string.ok_text));
        Host.settle(100);
        assertTrue(((ViewGroup) qr.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
        assertFalse(qr.isFinishing());
    }

    @Test
    public void facebookLoginOfNewUserOpensSignUpForm() throws Exception {
        LoginActivity login = loginScreen(true);
        AppScreen.click(login.findViewById(R.id.login_facebook_button));
        ShadowActivity.IntentForResult toFacebook = shadowOf(login).getNextStartedActivityForResult();
        // The login must launch the Facebook activity with request code 64206.
        assertEquals(64206, toFacebook.requestCode);
        // A fresh token each run makes the Facebook user unknown to the server, so it is treated
        // as new.
        Intent answer = facebookActivity(login, toFacebook.intent, "fb-" + System.nanoTime());
        shadowOf(login).receiveResult(toFacebook.intent, Activity.RESULT_OK, answer);
        // A new user gets the sign-up form, without the email field.
        Host.follow(login, a -> a.findViewById(R.id.edit_user_form_layout) != null && a.findViewById(R.id.edit_user_form_layout).isShown(), 15000);
        assertFalse(login.findViewById(R.id.edit_user_email).isShown());
    }

    @Test
    public void googleLoginRunsUntilFirebaseAuthAnswers() throws Exception {
        LoginActivity login = loginScreen(false);
        // The button isn't shown here, so the sign-in result is handed straight to
        // onActivityResult with request code 2.
        assertFalse(login.findViewById(R.id.login_google_button).isShown());
        Intent picked = new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account("maria@exemplo.com.br", "com.google")));
        shadowOf(login).callOnActivityResult(2, Activity.RESULT_OK, picked);
        // After the account is picked, the login goes on to Firebase auth, which cannot answer in
        // this environment, ending in the connection error dialog.
        AppScreen.untilDialog(login, "Não foi possível conectar ao serviço de login.");
    }

    @Test
    public void afterLoginDeviceIsRegisteredForPush() throws Exception {
        HttpRequester.setFirebaseDeviceToken("fcm-" + System.nanoTime()); // FCM can't issue one here: no Play services
        AppScreen.start("maria@exemplo.com.br");
        Response<?> removed = null;
        // Polls every 100 ms for up to 10 s until removing device "1" succeeds; success proves
        // that signing in registered it.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && (removed == null || !removed.isSuccessful()); Host.settle(100)) {
            removed = AppScreen.call(c -> HttpRequester.unregisterUserDevice(c, "1"));
        }
        assertTrue("device not on the server", removed.isSuccessful());
    }

    @Test
    public void pushBecomesStoredAndSystemNotification() throws Exception {
        // The messaging service enqueues a job; running it is what stores the message.
        runEnqueuedJob(push(message("n-80", "Nova aula publicada!")));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ebdemfoco_shared_prefs", Context.MODE_PRIVATE);
        // The stored entry may appear after the job returns, so the prefs are polled for up to 10
        // s.
        for (long end = System.currentTimeMillis() + 10000; !prefs.contains("n-80") && System.currentTimeMillis() < end; ) Host.settle(20);
        assertTrue(prefs.getString("n-80", ""), prefs.getString("n-80", "").contains("Nova aula publicada!"));
        Notification shown = shadowOf(notifications()).getNotification(0);
        assertEquals("Nova aula publicada!", shadowOf(shown).getContentText());
        // The notification's tap intent must open MainActivity carrying this message's id.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("n-80", ((NotificationMessage) open.getSerializableExtra("notification")).getNotificationId());
    }

    @Test
    public void channelPushWithoutUpdateKindIsStoredAndShown() throws Exception {
        Bundle message = message("n-82", "TV Foco mudou");
        // A channel-update message with no update kind must still be stored and shown like a plain
        // notification.
        message.putString("type", NotificationMessage.TYPE_CHANNEL_UPDATE);
        message.putString("channel_id", "1");
        runEnqueuedJob(push(message));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ebdemfoco_shared_prefs", Context.MODE_PRIVATE);
        for (long end = System.currentTimeMillis() + 10000; !prefs.contains("n-82") && System.currentTimeMillis() < end; ) Host.settle(20);
        assertTrue(prefs.getString("n-82", ""), prefs.getString("n-82", "").contains("TV Foco mudou"));
        assertEquals("TV Foco mudou", shadowOf(shadowOf(notifications()).getNotification(0)).getContentText());
    }

    @Test
    public void eachNotificationOpensItsOwnMessage() throws Exception {
        push(message("n-1", "Primeira mensagem"));
        Bundle second = message("n-2", "Segunda mensagem");
        // The second message is sent 1 s later; the newest notification must carry its own id, not
        // share the first one's intent.
        second.putLong("google.sent_time", second.getLong("google.sent_time") + 1000);
        push(second);
        Notification shown = shadowOf(notifications()).getNotification(0);
        assertEquals("Segunda mensagem", shadowOf(shown).getContentText());
        assertEquals("n-2", ((NotificationMessage) shadowOf(shown.contentIntent).getSavedIntent().getSerializableExtra("notification")).getNotificationId());
    }

    @Test
    public void dataOnlyPushIsDropped() throws Exception {
        Bundle data = message("n-81", "Sem exibição");
        // Without "gcm.n.e" the message is data-only: nothing is shown and no job 999 is pending.
        data.remove("gcm.n.e");
        push(data);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertNull(RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getPendingJob(999));
    }

    // ---------------------------------------------------------------- helpers

    /** The login screen of a portal with Facebook login on or off; Google login is on. */
    private static LoginActivity loginScreen(boolean facebook) throws Exception {
        Instance instance = (Instance) AppScreen.call(HttpRequester::requestInstanceInfo).body();
        // Facebook login is set on the fetched instance, so both settings can be tested against
        // the same server data.
        instance.instanceInfo.facebook_login = facebook;
        LoginActivity login = Host.launch(LoginActivity.class, new Intent().putExtra("instance", instance));
        // Waits up to 15 s for the enter button, which shows the login form is ready.
        return (LoginActivity) Host.follow(login, a -> a.findViewById(R.id.login_enter_button).isShown(), 15000);
    }

    /** Runs FacebookActivity on the request; it hands the login to the Facebook app, which answers with the user's token. */
    private static Intent facebookActivity(LoginActivity login, Intent request, String token) throws Exception {
        ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, request);
        // The caller is set before setup, when onCreate runs, so the activity has a caller to
        // answer.
        shadowOf(controller.get()).setCallingActivity(login.getComponentName());
        FacebookActivity facebook = controller.setup().get();
        // FacebookActivity's switch to the Facebook app; its result is supplied below.
        ShadowActivity.IntentForResult toApp = shadowOf(facebook).getNextStartedActivityForResult();
        // The signed request is "sig." followed by the URL-safe, unwrapped Base64 of a JSON object
        // with user_id 4242.
        String user = Base64.encodeToString("{\"user_id\":\"4242\"}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        shadowOf(facebook).receiveResult(toApp.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", token).putExtra("expires_in", "5184000").putExtra("signed_request", "sig." + user));
        Host.settle(100);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        assertTrue(facebook.isFinishing());
        // This result intent is what the login screen receives from Facebook.
        return shadowOf(facebook).getResultIntent();
    }

    /** On a device with a back camera, started offline without a saved instance, the splash offers the QR code reader. */
    private static QrCodeActivity qrCodeScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera id 0 with default info provides the back camera the splash needs to offer the
        // reader.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        online(false);
        Activity splash = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Waits up to 15 s for the QR button, then taps it.
        AppScreen.click(Host.follow(splash, a -> a.findViewById(R.id.splash_qr_button).isShown(), 15000).findViewById(R.id.splash_qr_button));
        QrCodeActivity qr = (QrCodeActivity) Host.follow(splash, a -> a instanceof QrCodeActivity, 5000);
        // The reader must open with a CameraPreview as the first child of its preview container.
        assertTrue(((ViewGroup) qr.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
        return qr;
    }

    private static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online is a connected Wi-Fi network; offline is no active network at all (null).
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * A camera frame showing this QR code, handed to the barcode detector and on to the activity as CameraPreview does
     * (Robolectric's camera frames carry no image).
     */
    private static void scan(QrCodeActivity qr, String code) throws Exception {
        // A null code still encodes "-", since encoding needs content, but the pixel loop paints
        // that frame all white.
        BitMatrix matrix = new QRCodeWriter().encode(code == null ? "-" : code, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        // Pixel i maps to column i % 240 and row i / 240; e.g. i = 241 is (1, 1).
        for (int i = 0; i < pixels.length; i++) pixels[i] = code != null && matrix.get(i % 240, i / 240) ? Color.BLACK : Color.WHITE;
        Bitmap frame = Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888);
        FirebaseVisionBarcodeDetectorOptions options = new FirebaseVisionBarcodeDetectorOptions.Builder().setBarcodeFormats(256).build();
        // The activity itself is the success listener, receiving detected barcodes as it would
        // from CameraPreview.
        FirebaseVision.getInstance().getVisionBarcodeDetector(options).detectInImage(FirebaseVisionImage.fromBitmap(frame)).addOnSuccessListener(qr);
    }

    /** A notification message as Firebase hands it to the app: notification part plus data. */
    private static Bundle message(String id, String body) {
        Bundle b = new Bundle();
        // This key marks a notification message; dataOnlyPushIsDropped removes it to make the
        // message data-only.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.notification.body", body);
        b.putString("type", NotificationMessage.TYPE_CUSTOM_NOTIFICATION);
        b.putString("notification_id", id);
        // The send time is now; eachNotificationOpensItsOwnMessage moves the second message 1 s
        // later.
        b.putLong("google.sent_time", System.currentTimeMillis());
        b.putString("from", "/topics/ebdemfoco");
        return b;
    }

    private static RemoteMessage push(Bundle message) throws Exception {
        // JobIntentService keeps the job scheduler of the first application it met; each test has its own.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        RemoteMessage remote = new RemoteMessage(message);
        // The service is created and its onMessageReceived called directly, as Firebase would
        // deliver the message.
        Robolectric.setupService(EitvMessagingService.class).onMessageReceived(remote);
        return remote;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the job the app enqueued, as the job scheduler does: binds the service and hands it the work. */
    private static void runEnqueuedJob(RemoteMessage pushed) throws Exception {
        // The messaging service must already have enqueued job 999.
        assertNotNull("no job", RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getPendingJob(999));
        Deque<JobWorkItem> work = new ArrayDeque<>();
        // The job's single work item is the pushed message as an intent.
        work.add(new JobWorkItem(pushed.toIntent()));
        Binder callback = new Binder();
        callback.attachInterface(new IJobCallback.Default() {
            @Override
            public JobWorkItem dequeueWork(int jobId) {
                // poll returns null once the single item is taken, which tells the service the
                // work is done.
                return work.poll();
            }

            @Override
            public boolean completeWork(int jobId, int workId) {
                return true;
            }
        }, "android.app.job.IJobCallback");
        // The job service is bound and started with job 999 using the callback above, as the
        // scheduler would do.
        EitvJobIntentService service = Robolectric.setupService(EitvJobIntentService.class);
        IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(
                new JobParameters(callback, null, 999, null, null, null, 0, false, false, false, null, null, null));
    }
}
