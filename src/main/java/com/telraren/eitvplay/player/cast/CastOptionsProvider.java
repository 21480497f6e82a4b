/*
 * Supplies the Cast framework's configuration: the receiver application id from resources,
 * resuming a saved session, and media options whose notification and expanded controller both open
 * EitvExpandedControllerActivity. The notification carries rewind, play/pause, forward and
 * stop-casting actions, and the compact view shows entries 1 and 3 of that list.
 */
package com.telraren.eitvplay.player.cast;

import android.content.Context;

import com.telraren.ebdemfoco.R;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        List<String> buttonActions = new ArrayList<>();
        buttonActions.add("com.google.android.gms.cast.framework.action.REWIND");
        buttonActions.add("com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK");
        buttonActions.add("com.google.android.gms.cast.framework.action.FORWARD");
        buttonActions.add("com.google.android.gms.cast.framework.action.STOP_CASTING");

        // The compact notification shows only toggle playback and stop casting.
        int[] compatButtonActionsIndices = new int[]{1, 3};

        NotificationOptions.Builder notificationOptionsBuilder = new NotificationOptions.Builder();

        notificationOptionsBuilder.setActions(buttonActions, compatButtonActionsIndices);
        // Rewind and forward move by 30000 ms, that is 30 seconds.
        notificationOptionsBuilder.setSkipStepMs(30000);
        notificationOptionsBuilder.setTargetActivityClassName(EitvExpandedControllerActivity.class.getName());

        NotificationOptions notificationOptions = notificationOptionsBuilder.build();

        CastMediaOptions.Builder mediaOptionsBuilder = new CastMediaOptions.Builder();
        mediaOptionsBuilder.setNotificationOptions(notificationOptions);
        mediaOptionsBuilder.setExpandedControllerActivityClassName(EitvExpandedControllerActivity.class.getName());

        CastMediaOptions mediaOptions = mediaOptionsBuilder.build();

        CastOptions.Builder builder = new CastOptions.Builder();

        builder.setReceiverApplicationId(context.getString(R.string.chromecast_app_id));
        // Lets the framework rejoin an earlier session, which reaches CastController through its
        // resume callbacks.
        builder.setResumeSavedSession(true);
        builder.setCastMediaOptions(mediaOptions);
        return builder.build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers besides the Cast one are added.
        return null;
    }
}
