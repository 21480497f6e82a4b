/*
 * Firebase entry point for incoming push messages. A message without a notification payload is
 * ignored. Any other message is first queued for EitvJobIntentService, which confirms and stores
 * it. It is then parsed here, and if parsing succeeds a system notification is posted that opens
 * MainActivity with the parsed message attached. After that the message goes to the listener
 * registered through setNotificationListener. The listener is held only through a static weak
 * reference, so the registrant must keep its own strong reference to go on receiving messages.
 */
package com.telraren.eitvplay.notification.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.ref.WeakReference;

public class EitvMessagingService extends FirebaseMessagingService {

    public interface NotificationListener {
        void onNotificationArrived(NotificationMessage notificationMessage);
    }
    /**
     * Null until setNotificationListener first runs; after that the referent can still be cleared
     * by garbage collection, which the delivery code checks for.
     */
    public static WeakReference<NotificationListener> notificationListener;

    private static final String CHANNEL_ID = "EiTV_Notification";

    public EitvMessagingService() {
        super();
    }

    /**
     * Each call replaces the previous listener. Passing null stores a reference whose get returns
     * null, which delivery treats as no listener.
     */
    public static void setNotificationListener(NotificationListener notificationListener) {
        EitvMessagingService.notificationListener = new WeakReference<>(notificationListener);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            // toIntent puts the message fields into intent extras, such as
            // "gcm.notification.body", and parseBundle reads these in the job.
            EitvJobIntentService.enqueueWork(this, remoteMessage.toIntent());
            // The same message is parsed twice: once here from the RemoteMessage, and once in the
            // job from its bundle form.
            NotificationMessage notificationMessage = NotificationMessage.parseRemoteMessage(remoteMessage);
            if (notificationMessage != null) {
                String title = getResources().getString(R.string.app_name);
                showSystemNotification(title, notificationMessage);
            }
        }
    }

    private void showSystemNotification(String title, NotificationMessage notificationMessage) {
        Intent resultIntent = new Intent(this, MainActivity.class);
        // NotificationMessage is Serializable, so it travels as a Serializable extra and
        // MainActivity can read it back.
        resultIntent.putExtra("notification", notificationMessage);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // The sent time as request code gives each message its own PendingIntent, carrying its own
        // extra; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, (int) notificationMessage.getSentTime(), resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID);
        mBuilder.setSmallIcon(R.drawable.notification_icon);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(notificationMessage.getBody());
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE
                | NotificationCompat.DEFAULT_LIGHTS);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // Every notification uses id 0, so a new message replaces the one already shown
            // instead of stacking beside it.
            mNotificationManager.notify(0, mBuilder.build());
        }



        // The listener is called on the same thread as onMessageReceived, after the system
        // notification is posted.
        if (notificationListener != null) {
            NotificationListener listener = notificationListener.get();
            if (listener != null) {
                listener.onNotificationArrived(notificationMessage);
            }
        }
    }
}
