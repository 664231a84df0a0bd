/*
 * Tests push handling by starting NotificationMessageService directly with the intents Firebase
 * would deliver. The checks then look at the notifications posted, the popup dialog, the badge
 * counts and the screens opened. deliver builds a new service for each intent, and push turns
 * alternating key and value strings into intent extras. The app is put in the background by giving
 * Robolectric's activity manager a process list; a chat message then becomes a notification
 * instead of a popup.
 */
package com.meldelia;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.meldelia.ui.chat.InboxActivity;
import com.meldelia.ui.dashborad.DashBoardActivity;
import com.meldelia.utils.AppConstants;
import com.meldelia.utils.NotificationMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages: the notification they show, the screen its tap opens, chat messages in the foreground. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {
    /** Hands the intent to the messaging service, as Firebase does with a push message or a new token. */
    private void deliver(Intent intent) {
        // create runs the service's onCreate, and startCommand passes the intent to onStartCommand
        // with flags 0 and start id 1.
        Robolectric.buildService(NotificationMessageService.class, intent).create().startCommand(0, 1);
    }

    private void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Pairs the arguments as key and value: ("type", "1", "body", "x") gives the extras type=1
        // and body=x. An odd count throws on the last key.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        deliver(intent);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void logIn() throws Exception {
        assertTrue(driver.logIn("dana@harborcrest.example", "Harbor#2024"));
        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(20)));
    }

    @Test
    public void pushShowsANotificationThatOpensTheDashboardsNotifications() throws Exception {
        // The token arrives before log-in and must later be found on the advocate row, which shows
        // the log-in sent it.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "device-token-42"));
        JsonObject n = new JsonObject();
        n.addProperty("user_id", "1");
        n.addProperty("message", "Your referral Jo Park was sold");
        n.addProperty("date", "2026-11-05 10:00:00");
        // This row is what the dashboard's notification list shows after the tap.
        server.insert("notifications", n);
        logIn();
        // the new token went with the log-in
        assertEquals("device-token-42", server.table("advocates").get("1").get("device_token").getAsString());

        push("type", "1", "body", "Your referral Jo Park was sold");
        // A type "1" push posts exactly one notification, with the body as its text.
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("HarborCrest", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Your referral Jo Park was sold", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // the tap opens the dashboard on its notification list
        driver.show(shadowOf(shown.contentIntent).getSavedIntent());
        assertTrue(driver.current instanceof DashBoardActivity);
        assertTrue(driver.runUntil(a -> driver.visibleTexts().contains("Your referral Jo Park was sold"), Duration.ofSeconds(10)));
    }

    /**
     * Chat payload as a JSON string; the tests use it whole or with its message text replaced.
     */
    private static final String MESSAGE = "{\"conv_id\":5,\"icon\":\"\",\"message\":\"Are you free at 3?\",\"type\":\"text\",\"username\":\"Sam Ortiz\"}";

    /** The last count the launcher was sent for the app's icon (ShortcutBadger's broadcast), -1 if none. */
    private int launcherBadge() {
        // Keeps the count from the last broadcast that has a badge_count extra, so later updates
        // win.
        int count = -1;
        for (Intent sent : shadowOf(driver.app).getBroadcastIntents())
            if (sent.hasExtra("badge_count")) count = sent.getIntExtra("badge_count", -1);
        return count;
    }

    @Test
    public void chatMessageGoesToTheInbox() throws Exception {
        // a launcher that takes badge counts, as ShortcutBadger looks for
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        shadowOf(driver.app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(driver.app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        logIn();

        // in the foreground: the message pops up over the screen in front and the badge counts it; Read opens the inbox
        push("type", "2", "message", MESSAGE);
        // Waits for a dialog whose layout has tv_logout_message, which shows the chat popup rather
        // than some other dialog.
        assertTrue(driver.runUntil(a -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_logout_message) != null, Duration.ofSeconds(5)));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("Sam Ortiz: Are you free at 3?", ((TextView) popup.findViewById(R.id.tv_logout_message)).getText().toString());
        // After one message, both the app's own counter and the count sent to the launcher are 1.
        assertEquals(1, AppConstants.INSTANCE.getNotificationBadgeCount());
        assertEquals(1, launcherBadge());
        popup.findViewById(R.id.tv_user_logout_yes).performClick();
        assertFalse(popup.isShowing());
        assertTrue(driver.runUntilScreen(InboxActivity.class, Duration.ofSeconds(10)));
        // A message shown as a popup posts no notification.
        assertTrue(notifications().isEmpty());

        // in the background: a notification whose tap opens the inbox
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                driver.app.getPackageName(), android.os.Process.myPid(), null);
        // IMPORTANCE_CACHED marks the app's process as not in front, so the next message becomes a
        // notification.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) driver.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        push("type", "2", "message", MESSAGE.replace("Are you free at 3?", "See you then"));
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("See you then", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The notification's tap target is the inbox screen.
        assertEquals(InboxActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushNotificationScreenShowsTheMessage() throws Exception {
        driver.show(new Intent(driver.app, PushNotificationActivity.class).putExtra("message", MESSAGE));
        // The username and ": " go in the title, and the message text goes in its own view.
        assertEquals("Sam Ortiz: ", ((TextView) driver.current.findViewById(R.id.tv_notification_title)).getText().toString());
        assertEquals("Are you free at 3?", ((TextView) driver.current.findViewById(R.id.tv_notification_message)).getText().toString());
        driver.current.findViewById(R.id.tv_close_notification).performClick();
        // The close button finishes the screen.
        assertTrue(driver.current.isFinishing());
    }
}
