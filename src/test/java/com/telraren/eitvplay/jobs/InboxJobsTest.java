/*
 * Tests the notification inbox. Stored notifications are listed and opened from the menu, the
 * unread count appears on the toolbar icon and the menu item, and a tray opening is reported back
 * to the server. Notifications are built the way the messaging service delivers them: Bundles
 * turned into NotificationMessage by parseBundle. They then reach the app through
 * storeNotification, through onNotificationArrived, or in the "notification" extra of a launcher
 * Intent. Server-side effects are read from Host.server().confirmations().
 */
package com.telraren.eitvplay.jobs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.inbox.NotificationFragment;
import com.telraren.eitvplay.notification.firebase.NotificationMessage;
import com.telraren.eitvplay.userinterface.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static com.telraren.eitvplay.jobs.AppScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InboxJobsTest {
    private static final String NEWS = "Nova aula publicada: Introdução ao Evangelho de João";
    private static final String CHANNEL = "TV Foco tem um vídeo novo";

    @Test
    public void inboxListsNotificationsAndOpensOne() throws Exception {
        MainActivity main = withNotifications();
        menu(main, "Notificações");
        Host.follow(main, a -> content(a) instanceof NotificationFragment && shows(a, NEWS) && shows(a, CHANNEL), 10000);
        tap(main, NEWS);
        // Opening a notification shows its body in a dialog that mentions Notificações.
        assertTrue(untilDialog(main, NEWS).contains("Notificações"));
        // After opening one of the two stored notifications, one is left unread.
        assertEquals(1, main.countUnreadNotifications());
        tapDialog("OK");
        // A launcher Intent with the "notification" extra is the way a tray tap reaches
        // MainActivity.
        Intent tray = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("notification", note("notification", "n1", NEWS, 1000));
        untilDialog(Host.launch(MainActivity.class, tray), NEWS);
        Host.settle(1000);
        // Across the inbox opening and the tray opening together, exactly one "opened"
        // confirmation for n1 may reach the server; the confirmation is matched by its JSON text.
        assertEquals(1, Host.server().confirmations().stream().filter(c -> c.toString().contains("{\"notification\":\"n1\",\"name\":\"opened\"")).count());
    }

    @Test
    public void unreadBadgeCountsArrivedNotifications() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        NotificationMessage note = note("notification", "n1", NEWS, 1000);
        main.onNotificationArrived(note);
        // The message is handed over directly, and a short settle lets the toolbar icon update.
        Host.settle(100);
        Drawable badge = ((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon();
        // The badge drawable is drawn into a 96 by 96 bitmap, so the text it draws can be read
        // back from the shadow canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        badge.setBounds(0, 0, 96, 96);
        badge.draw(canvas);
        // The first text drawn must be the unread count "1".
        assertEquals("1", shadowOf(canvas).getDrawnTextEvent(0).text);
        menu(main, "Notificações");
        // The menu must contain a single Notificações item, so the lookup that follows cannot pick
        // a duplicate.
        assertEquals(1, java.util.Collections.frequency(texts(main.findViewById(R.id.main_navigation_menu)), "Notificações"));
        View item = find(main.findViewById(R.id.main_navigation_menu), "Notificações");
        // The count is read from the node_count view found under the item's parent.
        assertEquals("1", String.valueOf(((android.widget.TextView) ((View) item.getParent()).findViewById(R.id.node_count)).getText()));
    }

    @Test
    public void notificationOpenedFromTheTrayIsConfirmed() throws Exception {
        start("maria@exemplo.com.br");
        StubServer server = Host.server();
        Intent tray = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("notification", note("notification", "n9", NEWS, 1000));
        untilDialog(Host.launch(MainActivity.class, tray), NEWS);
        // A tray opening on its own, with no stored copy, must still send the "opened"
        // confirmation for n9.
        until(() -> server.confirmations().toString().contains("{\"notification\":\"n9\",\"name\":\"opened\""), 10000);
    }

    /** The app started with two unread notifications received (as the messaging service stores them). */
    private static MainActivity withNotifications() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        main.storeNotification(note("notification", "n1", NEWS, 1000));
        // n2 uses the "channel.add" type. Its "channel_id" and "id" are both set to "1" before
        // parsing, so parseBundle sees them.
        Bundle channel = bundle("channel.add", "n2", CHANNEL, 2000);
        channel.putString("channel_id", "1");
        channel.putString("id", "1");
        main.storeNotification(NotificationMessage.parseBundle(channel));
        return main;
    }

    private static NotificationMessage note(String type, String id, String body, long sent) {
        return NotificationMessage.parseBundle(bundle(type, id, body, sent));
    }

    /**
     * The keys are the ones the messaging service puts in a data bundle: gcm.notification.body
     * holds the text and google.sent_time the send time in milliseconds. The sent values (1000 for
     * n1, 2000 for n2) give the two notifications an order.
     */
    private static Bundle bundle(String type, String id, String body, long sent) {
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putString("notification_id", id);
        b.putString("gcm.notification.body", body);
        b.putLong("google.sent_time", sent);
        return b;
    }
}
