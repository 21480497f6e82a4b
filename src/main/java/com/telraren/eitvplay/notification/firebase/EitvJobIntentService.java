/*
 * Handles a received push message in the background after the Firebase service hands it over.
 * enqueueWork creates the notification channel, points HttpRequester at the application and server
 * name, and then queues the intent. onHandleWork later rebuilds a NotificationMessage from the
 * intent extras. For a message that parses, it confirms receipt to the server by the message id
 * and saves the message as JSON in private shared preferences under that id. A message that fails
 * to parse goes through none of these steps.
 */
package com.telraren.eitvplay.notification.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.google.gson.Gson;

@SuppressWarnings("FieldCanBeLocal")
public class EitvJobIntentService extends JobIntentService {

    /**
     * Must equal EitvMessagingService's CHANNEL_ID: notifications built there are posted to the
     * channel created here.
     */
    private static final String CHANNEL_ID = "EiTV_Notification";

    private static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * The order matters: the channel exists before any notification is posted, and HttpRequester
     * is set up before onHandleWork calls it. JobIntentService expects every piece of work for one
     * class to use the same job id, which is 999 here.
     */
    static void enqueueWork(Context context, Intent intent) {
        createNotificationChannel(context);
        HttpRequester.setApplication(EitvApplication.getInstance());
        HttpRequester.setServerName("ebdemfoco");
        enqueueWork(context, EitvJobIntentService.class, 999, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Bundle data = intent.getExtras();

        // Null when the extras are missing, lack a type or body, or carry a type that matches no
        // known kind.
        NotificationMessage notificationMessage = NotificationMessage.parseBundle(data);

        if (notificationMessage != null) {
            HttpRequester.confirmReceiveNotification(null, notificationMessage.getNotificationId());

            SharedPreferences prefs = getApplicationContext().getSharedPreferences("ebdemfoco_shared_prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            Gson gson = new Gson();
            String json = gson.toJson(notificationMessage);

            // Keyed by notification id, so a second message with the same id replaces the stored
            // JSON instead of adding an entry.
            editor.putString(notificationMessage.getNotificationId(), json);
            // apply writes to disk asynchronously, so the job does not block on the commit.
            editor.apply();


            Intent resultIntent = new Intent(getApplicationContext(), SplashActivity.class);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            getApplicationContext(),
                            0 /* Request code */, resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
