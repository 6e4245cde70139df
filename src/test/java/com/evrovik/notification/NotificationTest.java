/*
 * Tests the notifications list, NotificationActivity, opened by tapping the dashboard badge, with
 * the New tab at pager position 0 and the Read tab at position 1. Helpers reach each tab's
 * RecyclerView through NotificationPager's registered fragments and read the row texts. touch()
 * feeds raw motion events, so one path covers both taps and swipes. Reading an item moves it to
 * Read and marks it seen at once in the local cache under the email plus _Notifications_false. The
 * server sees the change only after the started services run, and readOnServer asks the server
 * directly so the two states can be told apart. Other cases cover a push arriving while the list
 * is open, the Today and Yesterday time labels, and broadcasts from another app.
 */
package com.evrovik.notification;

import static com.evrovik.AppHost.prefs;
import static com.evrovik.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.evrovik.AppHost;
import com.evrovik.Evrovik.R;
import com.evrovik.analysis.AnalysisActivity;
import com.evrovik.landing.MainActivity;
import com.evrovik.model.JsonRequest;
import com.evrovik.services.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Rule
    public final AppHost.Server server = new AppHost.Server();

    /** Logs in, taps the dashboard's badge and opens the NotificationActivity it started, loaded. */
    private static NotificationActivity open(String email, String password) {
        return open(AppHost.dashboard(email, password));
    }

    private static NotificationActivity open(MainActivity main) {
        // The badge is reached through Session.badge(main), and the intent its tap started is
        // built into a real activity. The wait ends once the pager has an adapter, and settle()
        // then runs two seconds of queued main-looper work.
        Session.badge(main).findViewById(R.id.noti_icon_frame).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        final NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        AppHost.waitFor(() -> ((ViewPager) screen.findViewById(R.id.notification_pager)).getAdapter() != null);
        settle();
        return screen;
    }

    /**
     * Advances the main looper clock by two seconds and runs every task that falls due, including
     * tasks posted with a delay.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static View tab(NotificationActivity screen, int position) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.notification_pager);
        // The fragment comes from the adapter's own registry, so the pager must already have
        // created the fragment for that position.
        return ((NotificationPager) pager.getAdapter()).getRegisteredFragment(position).getView();
    }

    private static RecyclerView list(NotificationActivity screen, int position) {
        return (RecyclerView) tab(screen, position).findViewById(R.id.rv_notification);
    }

    private static String message(RecyclerView rv, int row) {
        return text(rv.getChildAt(row), R.id.tvnotificationmessage);
    }

    private static String time(RecyclerView rv, int row) {
        return text(rv.getChildAt(row), R.id.tvnotificationtime);
    }

    /** A finger put down on a row and moved by dx before it is lifted (dx 0: a tap). */
    private static void touch(RecyclerView rv, int row, float dx) {
        View child = rv.getChildAt(row);
        // The finger lands a quarter of the way across the row and halfway down it.
        float x = child.getLeft() + child.getWidth() / 4f;
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // With dx 0 the loop is skipped, and the up event at 120 ms makes a tap. Otherwise ten
        // moves of dx/10 each, spread over 100 ms, end at x + dx: a 400 px swipe moves 40 px every
        // 10 ms.
        for (int i = 1; i <= 10 && dx != 0; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
        settle();
    }

    /**
     * Finds the entry with the given notificationid and returns its isSeen flag. A missing id
     * fails the test instead of reading as unseen.
     */
    private static boolean isSeen(JSONArray all, String id) throws Exception {
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("notificationid").equals(id)) {
                return all.getJSONObject(i).getBoolean("isSeen");
            }
        }
        throw new AssertionError("no notification " + id);
    }

    private static boolean readHere(String user, String id) throws Exception {
        // Reads the device's cached student list. With the "[]" default, a missing key makes
        // isSeen fail the test.
        return isSeen(new JSONArray(prefs().getString(user + "_Notifications_false", "[]")), id);
    }

    /** The server's own view, through sync. */
    private static boolean readOnServer(String id) throws Exception {
        // Builds the request from the stored token with parent false, so it asks for the same
        // student list the device caches.
        return isSeen(JsonRequest.getAllNotifications(new JSONObject().put("token", prefs().getString("token", ""))
                .put("parent", false).put("start", 0).put("count", -1).toString()).getJSONArray("allnotifications"), id);
    }

    /**
     * Opening the list resets the unread count to 0. asha starts with two new items and two read
     * ones. Tapping the first new analysis notice opens AnalysisActivity for test 101 and moves
     * that notice to the top of Read.
     */
    @Test
    public void listShowsNewAndReadAndTappingAnAnalysisOneOpensItAndMarksItRead() throws Exception {
        NotificationActivity screen = open("asha@example.com", "asha12345");
        assertEquals(0, prefs().getInt("asha@example.com_NotificationsCount_false", -1));
        RecyclerView fresh = list(screen, 0);
        RecyclerView read = list(screen, 1);
        assertEquals(2, fresh.getAdapter().getItemCount());
        assertEquals("Analysis of JEE Scheduled Test 1 is out.", message(fresh, 0));
        assertEquals(2, read.getAdapter().getItemCount());
        assertEquals("Analysis of Placement Scheduled Test 2 is out.", message(read, 0));

        touch(fresh, 0, 0);
        Intent analysis = shadowOf(screen).getNextStartedActivity();
        assertEquals(AnalysisActivity.class.getName(), analysis.getComponent().getClassName());
        assertEquals("101", analysis.getStringExtra("testID"));
        assertEquals("JEE Scheduled Test 1", analysis.getStringExtra("examName"));
        assertEquals(1, fresh.getAdapter().getItemCount());
        assertEquals("Analysis of JEE Scheduled Test 1 is out.", message(read, 0));

        // Marked read here at once, then sent up; the server's Notification_Read settles it.
        AppHost.waitFor(() -> readHere("asha@example.com", "4"));
        // At this point the notice is read locally but not yet on the server. After the started
        // services run, the server has it, the pending _ReadNotification_false list is empty again
        // and the count is still 0.
        assertFalse(readOnServer("4"));
        AppHost.runStartedServices();
        assertTrue(readOnServer("4"));
        assertEquals("[]", prefs().getString("asha@example.com_ReadNotification_false", ""));
        assertEquals(0, prefs().getInt("asha@example.com_NotificationsCount_false", -1));
    }

    @Test
    public void swipingTheLastNewOneShowsTheEmptyStateAndMovesItToRead() throws Exception {
        NotificationActivity screen = open("ravi@example.com", "ravi12345");
        View newTab = tab(screen, 0);
        RecyclerView fresh = list(screen, 0);
        RecyclerView read = list(screen, 1);
        assertEquals(View.GONE, newTab.findViewById(R.id.ivnonotification).getVisibility());
        assertEquals("Test Yourself now!", message(read, 0));

        // A swipe across the full width of the list removes ravi's only new item. The New tab
        // falls back to its empty image and text, Read grows to two items with the swiped one on
        // top, no activity starts, and the read still reaches the server.
        touch(fresh, 0, fresh.getWidth());
        assertEquals(0, fresh.getAdapter().getItemCount());
        assertTrue(newTab.findViewById(R.id.ivnonotification).isShown());
        assertTrue(newTab.findViewById(R.id.actvnotification).isShown());
        assertEquals(2, read.getAdapter().getItemCount());
        assertEquals("Analysis of JEE Scheduled Test 1 is out.", message(read, 0));
        assertNull(shadowOf(screen).getNextStartedActivity());
        AppHost.waitFor(() -> readHere("ravi@example.com", "7"));
        AppHost.runStartedServices();
        assertTrue(readOnServer("7"));
    }

    @Test
    public void anItemMovedToReadOnlyOpensWhenTappedThere() throws Exception {
        NotificationActivity screen = open("asha@example.com", "asha12345");
        RecyclerView fresh = list(screen, 0);
        RecyclerView read = list(screen, 1);
        // Two taps empty the New tab, and one started intent is drained. Tapping the analysis
        // notice again in Read, at row 1 below the item moved after it, still opens test 101. Read
        // then holds four items, with the two moved ones on top.
        touch(fresh, 0, 0);
        touch(fresh, 0, 0);
        shadowOf(screen).getNextStartedActivity();
        assertEquals(0, fresh.getAdapter().getItemCount());

        touch(read, 1, 0);
        assertEquals("101", shadowOf(screen).getNextStartedActivity().getStringExtra("testID"));
        assertEquals(4, read.getAdapter().getItemCount());
        assertEquals("Evrovik Academy has published a new JEE Advanced full test.", message(read, 0));
        assertEquals("Analysis of JEE Scheduled Test 1 is out.", message(read, 1));
    }

    /**
     * meera has no new items, so the New tab starts on its empty state. Registering with GCM and
     * submitting test 102 makes the server send one push. That push must appear in the open list
     * and hide the empty image. It must also leave the unread count at 0 and raise no system
     * notification.
     */
    @Test
    public void aPushWhileTheListIsOpenComesOnTopOfAnEmptyNewTab() throws Exception {
        NotificationActivity screen = open("meera@example.com", "meera12345");
        View newTab = tab(screen, 0);
        assertTrue(newTab.findViewById(R.id.ivnonotification).isShown());
        assertTrue(newTab.findViewById(R.id.actvnotification).isShown());

        String gcmID = Session.register();
        Session.submit("102");
        assertEquals(1, AppHost.deliverPushes(server.get(), gcmID));
        final RecyclerView fresh = list(screen, 0);
        AppHost.waitFor(() -> fresh.getAdapter().getItemCount() == 1);
        settle();
        assertEquals(View.GONE, newTab.findViewById(R.id.ivnonotification).getVisibility());
        assertTrue(message(fresh, 0).startsWith("Analysis of JEE Scheduled Test 2 is out."));
        assertEquals(0, prefs().getInt("meera@example.com_NotificationsCount_false", -1));
        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void onlyThisDayReadsTodayAndOnlyTheDayBeforeReadsYesterday() throws Exception {
        MainActivity main = AppHost.dashboard("ravi@example.com", "ravi12345");
        // The format begins with "dd MMM ", seven characters long, so substring(7) is the hh:mm a
        // part and substring(0, 6) is the day and month. For "05 Mar 09:30 AM" these give "09:30
        // AM" and "05 Mar".
        SimpleDateFormat format = new SimpleDateFormat("dd MMM hh:mm a", Locale.ENGLISH);
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        Calendar dayBefore = Calendar.getInstance();
        dayBefore.add(Calendar.DATE, -1);
        String now = format.format(new Date());
        String then = format.format(monthAgo.getTime());
        String yesterday = format.format(dayBefore.getTime());
        JSONArray cache = new JSONArray();
        // Ids 1 to 3 follow insertion order (a month ago, yesterday, now), and all three are
        // marked seen. The Read list shows them newest first, so row 0 carries the current time
        // and the month-old entry keeps its date.
        for (String time : new String[]{then, yesterday, now}) {
            cache.put(new JSONObject().put("notificationid", Integer.toString(cache.length() + 1))
                    .put("notificationType", 0).put("message", time).put("time", time).put("isSeen", true));
        }
        prefs().edit().putString("ravi@example.com_Notifications_false", cache.toString()).commit();
        RecyclerView read = list(open(main), 1);
        assertEquals("Today at " + now.substring(7), time(read, 0));
        assertEquals("Yesterday at " + yesterday.substring(7), time(read, 1));
        assertEquals(then.substring(0, 6) + " at " + then.substring(7), time(read, 2));
    }

    /**
     * The notice carries only an id, type "1", a message, a time and isSeen, with no test ID or
     * exam name. Tapping it starts nothing and only moves it to Read.
     */
    @Test
    public void tappingAnAnalysisNoticeThatCameWithoutItsDataOnlyMovesItToRead() throws Exception {
        MainActivity main = AppHost.dashboard("ravi@example.com", "ravi12345");
        prefs().edit().putString("ravi@example.com_Notifications_false", new JSONArray().put(new JSONObject()
                .put("notificationid", "9").put("notificationType", "1").put("message", "Analysis is out.")
                .put("time", "now").put("isSeen", false)).toString()).commit();
        NotificationActivity screen = open(main);
        RecyclerView fresh = list(screen, 0);
        touch(fresh, 0, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(0, fresh.getAdapter().getItemCount());
        assertEquals("Analysis is out.", message(list(screen, 1), 0));
    }

    @Test
    public void aBroadcastFromAnotherAppNeitherShowsANotificationNorResetsTheCount() throws Exception {
        NotificationActivity screen = open("meera@example.com", "meera12345");
        // The count is set to 2 after the list has opened, so any reset would show. The wait is
        // wall-clock only: it lets 1.5 s pass for an accepted broadcast to land. After that, New
        // must still be empty and the count must still be 2.
        prefs().edit().putInt("meera@example.com_NotificationsCount_false", 2).commit();
        AppHost.otherApp().sendBroadcast(new Intent("Notification_Action").putExtra("data",
                new JSONObject().put("notificationid", "99").put("notificationType", "2").put("message", "Forged")
                        .put("time", "now").put("isSeen", false).toString()));
        final long end = System.currentTimeMillis() + 1500;
        AppHost.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(0, list(screen, 0).getAdapter().getItemCount());
        assertEquals(2, prefs().getInt("meera@example.com_NotificationsCount_false", -1));
    }
}
