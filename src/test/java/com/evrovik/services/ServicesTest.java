/*
 * Checks the app's push and background work against the rule's server. It covers device
 * registration from the dashboard's broadcast, analysis pushes that are stored, counted on the
 * badge and posted as notifications, and the reminder, started at boot or on a connectivity
 * change, that posts live tests. Session drives registration and test submission. AppHost hands
 * over pushes, broadcasts and started services by hand and returns how many it handled, a count
 * each test asserts. Notifications are read from the shadow notification manager, and where they
 * lead from the intents their pending intents were built from.
 */
package com.evrovik.services;

import static com.evrovik.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.evrovik.AppHost;
import com.evrovik.Evrovik.R;
import com.evrovik.analysis.AnalysisActivity;
import com.evrovik.instruction.InstructionActivity;
import com.evrovik.landing.MainActivity;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Rule
    public final AppHost.Server server = new AppHost.Server();

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> posted() {
        return shadowOf(manager()).getAllNotifications();
    }

    /**
     * The shadow keeps the intent the PendingIntent was made from, which a tap on the notification
     * would start.
     */
    private static Intent tapTarget(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static String badgeText(MainActivity main) {
        AppHost.waitFor(() -> true);
        // A hidden counter reads as an empty string, so no badge and no count look the same.
        TextView count = (TextView) Session.badge(main).findViewById(R.id.notification_count);
        return count.isShown() ? count.getText().toString() : "";
    }

    @Test
    public void dashboardBroadcastRegistersTheDeviceUntilTheServerConfirms() throws Exception {
        MainActivity main = AppHost.dashboard("meera@example.com", "meera12345");
        // The flag is still false after the dashboard opens and only turns true once register has
        // run.
        assertFalse(prefs().getBoolean("sentTokenToServer", false));
        assertTrue(Session.register().startsWith("gcm-"));
        assertTrue(prefs().getBoolean("sentTokenToServer", false));
        // Opening the dashboard again with the same intent must queue no new registration
        // broadcast now that the token is sent.
        AppHost.dashboard(main.getIntent());
        assertEquals(0, Session.deliverRegistrationBroadcasts());
    }

    @Test
    public void analysisPushIsStoredCountedAndShownThenSummarised() throws Exception {
        MainActivity main = AppHost.dashboard("meera@example.com", "meera12345");
        String gcmID = Session.register();
        assertEquals("", badgeText(main));

        // Submitting test 102 makes the server push once to this device's token.
        Session.submit("102");
        assertEquals(1, AppHost.deliverPushes(server.get(), gcmID));
        // Stored pushes sit in a JSON array under a key built from the account, and their count
        // under a matching key.
        JSONArray stored = new JSONArray(prefs().getString("meera@example.com_Notifications_false", "[]"));
        assertEquals(1, stored.length());
        assertEquals("102", stored.getJSONObject(0).getJSONObject("notificationData").getString("testID"));
        assertEquals(1, prefs().getInt("meera@example.com_NotificationsCount_false", 0));
        assertEquals("1", badgeText(main));
        assertEquals(1, posted().size());
        Notification one = posted().get(0);
        assertEquals("JEE Scheduled Test 2", one.extras.getString(Notification.EXTRA_TITLE));
        // A single push opens the analysis screen for its own test.
        assertEquals(AnalysisActivity.class.getName(), tapTarget(one).getComponent().getClassName());
        assertEquals("102", tapTarget(one).getStringExtra("testID"));

        Session.submit("111");
        assertEquals(1, AppHost.deliverPushes(server.get(), gcmID));
        assertEquals("2", badgeText(main));
        // The second push replaces the first notification: still one posted, now a summary of two
        // lines.
        assertEquals(1, posted().size());
        Notification inbox = posted().get(0);
        assertEquals("You have 2 new notifications", inbox.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // The summary opens MainActivity flagged to show notifications instead of one analysis.
        assertEquals(MainActivity.class.getName(), tapTarget(inbox).getComponent().getClassName());
        assertTrue(tapTarget(inbox).getBooleanExtra("OpenNotification", false));
    }

    @Test
    public void bootStartsTheReminderWhichPostsEachNewlyLiveTestOnce() throws Exception {
        AppHost.dashboard("asha@example.com", "asha12345");
        // One receiver takes the boot broadcast, and it starts one service, which
        // runStartedServices then runs.
        assertEquals(1, AppHost.deliver(new Intent("android.intent.action.BOOT_COMPLETED")));
        assertEquals(1, AppHost.runStartedServices());
        // The reminder writes the LiveNotified list, so waiting for that key marks the end of its
        // run.
        AppHost.waitFor(() -> prefs().contains("asha@example.com_LiveNotified"));
        assertEquals(2, posted().size());
        Set<String> tests = new HashSet<>();
        for (Notification n : posted()) {
            Intent tap = tapTarget(n);
            // Each tap intent carries the notification's title as examName, along with a testID;
            // together these must be 102 and 201.
            assertEquals(n.extras.getString(Notification.EXTRA_TITLE), tap.getStringExtra("examName"));
            tests.add(tap.getStringExtra("testID"));
        }
        assertEquals(new HashSet<>(Arrays.asList("102", "201")), tests);
        // Opening the first tap intent shows its title on the instructions screen's action bar.
        InstructionActivity instructions = Robolectric.buildActivity(InstructionActivity.class,
                tapTarget(posted().get(0))).setup().get();
        assertEquals(posted().get(0).extras.getString(Notification.EXTRA_TITLE),
                instructions.getSupportActionBar().getTitle());

        // Tests already notified are not posted again; the list keeps only the tests live now.
        manager().cancelAll();
        // The list holds both live tests plus 999, which is not live, so the run drops 999 and
        // posts nothing.
        prefs().edit().putString("asha@example.com_LiveNotified", "[\"102\",\"201\",\"999\"]").commit();
        assertEquals(1, AppHost.deliver(new Intent("android.net.conn.CONNECTIVITY_CHANGE")));
        assertEquals(1, AppHost.runStartedServices());
        // Waiting for 999 to leave the list marks the end of the second run.
        AppHost.waitFor(() -> !prefs().getString("asha@example.com_LiveNotified", "").contains("999"));
        assertEquals(0, posted().size());
    }
}
