/*
 * Exercises the dashboard, MainActivity, after AppHost logs a user in against the rule's server.
 * The tests cover the subject tabs, the Live, Upcoming and Past card sections, the drawer's test
 * lists and its exam switch, the notification badge and logout. Helpers read tab names and card
 * texts from the live view tree, and drawer() taps a menu entry and then waits for a known title,
 * because the lists load asynchronously. Several tests check what lands in shared preferences: the
 * cached "Data" reply, the token and the per-user unread count. Connectivity is switched off
 * through the ConnectivityManager shadow to reach the failure paths.
 */
package com.evrovik.landing;

import static com.evrovik.AppHost.cards;
import static com.evrovik.AppHost.dashboard;
import static com.evrovik.AppHost.prefs;
import static com.evrovik.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.evrovik.AppHost;
import com.evrovik.Evrovik.R;
import com.evrovik.login.Login;
import com.evrovik.model.Connection;
import com.evrovik.model.ImageDownloader;
import com.evrovik.notification.NotificationActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every test in this class runs with a fixed 400 by 1600 dp screen configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MainActivityTest {

    @Rule
    public final AppHost.Server server = new AppHost.Server();

    /**
     * Collects every text in the window's view tree into a fresh list and checks for an exact
     * match. A snackbar shown inside the window therefore counts too.
     */
    private static boolean shows(Activity activity, String text) {
        return AppHost.texts(activity.getWindow().getDecorView(), new ArrayList<String>()).contains(text);
    }

    /**
     * Returns the tab titles in the order the TabLayout holds them, left to right.
     */
    private static List<String> tabs(MainActivity main) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        return names;
    }

    /** Taps a drawer entry and waits for the tab's list of that entry. */
    private static List<String> drawer(final MainActivity main, int id, final String shown) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.navigationView);
        // performIdentifierAction runs the same handler as a tap on that menu entry. The wait ends
        // once the expected title is among the cards, so callers must pass a title that only the
        // awaited list contains.
        nav.getMenu().performIdentifierAction(id, 0);
        AppHost.waitFor(() -> cards(main).contains(shown));
        return cards(main);
    }

    /**
     * Expected order: the Live header comes first, then the live test with its Attempt Now action,
     * the Upcoming header, the upcoming test with its test window, and finally Past with both past
     * tests after it. The two past tests carry different actions: Test 1 offers analysis, while
     * Test 0 offers review only.
     */
    @Test
    public void dashboardShowsATabPerSubjectWithLiveUpcomingPastCardsCachesThemAndRefreshes() throws Exception {
        final MainActivity main = dashboard("asha@example.com", "asha12345");
        assertEquals(Arrays.asList("Physics", "Chemistry", "Mathematics"), tabs(main));
        List<String> shown = cards(main);
        int live = shown.indexOf("JEE Scheduled Test 2"), upcoming = shown.indexOf("JEE Scheduled Test 3");
        assertEquals("Live", shown.get(0));
        assertTrue(0 < live && live < shown.indexOf("Upcoming") && shown.indexOf("Upcoming") < upcoming);
        assertEquals("Attempt Now", shown.get(live + 1));
        assertTrue(shown.get(upcoming + 1).startsWith("Test Window : "));
        int past = shown.indexOf("Past");
        assertTrue(upcoming < past && past < shown.indexOf("JEE Scheduled Test 1") && past < shown.indexOf("JEE Scheduled Test 0"));
        assertEquals("Review and see analysis", shown.get(shown.indexOf("JEE Scheduled Test 1") + 1));
        assertEquals("Review Available", shown.get(shown.indexOf("JEE Scheduled Test 0") + 1));
        // The server reply is cached as JSON under "Data", and the first exam in its "all" array
        // is JEE.
        JSONObject data = new JSONObject(prefs().getString("Data", ""));
        assertEquals("JEE", data.getJSONArray("all").getJSONObject(0).getString("name"));

        final ViewPager pager = (ViewPager) main.findViewById(R.id.mainPager);
        final PagerAdapter before = pager.getAdapter();
        // Removing "Data" before the pull-to-refresh ensures that the cache checked afterwards was
        // written by this refresh. The wait also requires a new pager adapter, which shows the
        // refresh rebuilt the pages instead of keeping the old adapter.
        prefs().edit().remove("Data").commit();
        ((HomeFragment) before.instantiateItem(pager, 0)).onRefresh();
        AppHost.waitFor(() -> pager.getAdapter() != before && !cards(main).isEmpty());
        assertTrue(prefs().getString("Data", "").contains("JEE Scheduled Test 2"));
        assertTrue(cards(main).contains("Live"));
    }

    /**
     * Each drawer entry swaps the card list. Topic tests list subjects and chapters, part tests
     * and full tests list their groups, and none of these lists shows the Live section.
     */
    @Test
    public void drawerShowsTopicPartAndFullListsAndTheHeaderSwitchesExam() {
        final MainActivity main = dashboard("asha@example.com", "asha12345");
        List<String> topic = drawer(main, R.id.topicTest, "Kinematics");
        assertEquals("Topic Test", main.getTitle().toString());
        assertTrue(topic.containsAll(Arrays.asList("Mechanics", "Units and Vectors", "Units and Dimensions")));
        assertTrue(drawer(main, R.id.partTest, "Part Test 1: Physics and Chemistry").contains("Part Tests"));
        assertTrue(drawer(main, R.id.fullTest, "JEE Mains Full Test 1").containsAll(
                Arrays.asList("JEE Mains", "JEE Advanced", "JEE Advanced Full Test 1")));
        assertFalse(cards(main).contains("Live"));

        // The header's exam switch: tapping upper_menu replaces the drawer menu with the exams the
        // user can switch to, here one entry. Choosing that entry loads the exam's scheduled tests
        // and tabs, renames both the header and the title, and brings back the four normal drawer
        // entries.
        NavigationView nav = (NavigationView) main.findViewById(R.id.navigationView);
        View header = nav.getHeaderView(0);
        assertEquals("JEE", text(header, R.id.exam_name));
        assertEquals(View.VISIBLE, header.findViewById(R.id.iv_drop).getVisibility());
        header.findViewById(R.id.upper_menu).performClick();
        Menu menu = nav.getMenu();
        assertEquals(1, menu.size());
        assertEquals("Placement Prep.", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        AppHost.waitFor(() -> cards(main).contains("Placement Scheduled Test 1"));
        assertEquals("Placement Prep.", text(header, R.id.exam_name));
        assertEquals("Scheduled Test", main.getTitle().toString());
        assertEquals(Arrays.asList("Aptitude", "Reasoning"), tabs(main));
        assertEquals(4, nav.getMenu().size());
    }

    /** Opens the dashboard as a notification tap does, from the cached "Data" alone, once it is loaded. */
    private static MainActivity fromCache(String data) {
        // The intent carries a token and OpenNotification but no login. The wait ends when
        // rlloading is GONE, so callers get the screen after whatever the cached "Data" allowed it
        // to build, even with no tabs.
        prefs().edit().putString("Data", data).commit();
        Intent tap = new Intent().putExtra("token", "t").putExtra("OpenNotification", true);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        AppHost.waitFor(() -> main.findViewById(R.id.rlloading).getVisibility() == View.GONE);
        return main;
    }

    /**
     * The first cached exam, Old, has no tabs but does have a picture link, while JEE has an empty
     * picture link and one tab. The screen opens on Old with no tabs, the switch menu's first
     * entry is JEE, and choosing it builds the single Physics tab. A cache whose "all" array is
     * empty must also open with no tabs.
     */
    @Test
    public void cachedExamsWithoutPictureLinksOrTabsOpenEachExamWithItsOwnTabs() {
        final MainActivity main = fromCache("{\"user_image\":\"\",\"all\":["
                + "{\"name\":\"Old\",\"exam_code\":\"9\",\"exam_image\":\"http://x/9.png\"},"
                + "{\"name\":\"JEE\",\"exam_code\":\"1\",\"exam_image\":\"\",\"tabs\":[{\"name\":\"Physics\",\"left\":{\"home\":[]}}]}]}");
        assertTrue(tabs(main).isEmpty());
        // The load hands that user_image to the picture download, which ends without a file.
        new ImageDownloader("", main).run();
        NavigationView nav = (NavigationView) main.findViewById(R.id.navigationView);
        nav.getHeaderView(0).findViewById(R.id.upper_menu).performClick();
        assertEquals("JEE", nav.getMenu().getItem(0).getTitle().toString());
        nav.getMenu().performIdentifierAction(nav.getMenu().getItem(0).getItemId(), 0);
        AppHost.waitFor(() -> tabs(main).equals(Arrays.asList("Physics")));
        assertTrue(tabs(fromCache("{\"user_image\":\"\",\"all\":[]}")).isEmpty());
    }

    /**
     * ravi has a single exam, so the drop arrow is INVISIBLE, which keeps its layout space.
     * Tapping the header leaves the normal four-entry menu in place.
     */
    @Test
    public void withOneExamTheHeaderHasNoExamSwitch() {
        MainActivity main = dashboard("ravi@example.com", "ravi12345");
        NavigationView nav = (NavigationView) main.findViewById(R.id.navigationView);
        View header = nav.getHeaderView(0);
        assertEquals("Ravi Kumar", text(header, R.id.Name));
        assertEquals(View.INVISIBLE, header.findViewById(R.id.iv_drop).getVisibility());
        header.findViewById(R.id.upper_menu).performClick();
        assertEquals(4, nav.getMenu().size());
        assertEquals("Scheduled Test", nav.getMenu().getItem(0).getTitle().toString());
    }

    /** Runs the services the logout starts (the GCM hand-off) until Login is opened. */
    private static void waitForLogin(final MainActivity main) {
        // Each pass runs one more started service, then peeks at the next started activity without
        // removing it. The wait ends when that intent targets Login.
        AppHost.waitFor(() -> {
            AppHost.runNextService();
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && Login.class.getName().equals(next.getComponent().getClassName());
        });
    }

    /**
     * The dashboard overload with a boolean returns the controller, which the test needs in order
     * to save instance state. The unread count of 2 stored under the user's
     * _NotificationsCount_false key must match the badge text.
     */
    @Test
    public void badgeShowsTheStoredUnreadCountAndOpensTheNotifications() throws Exception {
        ActivityController<MainActivity> controller = dashboard("asha@example.com", "asha12345", false);
        final MainActivity main = controller.get();
        assertEquals(2, prefs().getInt("asha@example.com_NotificationsCount_false", 0));
        TextView badge = (TextView) main.findViewById(R.id.notification_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        // Another app's broadcasts of the app's actions reach neither the badge nor the logout.
        AppHost.otherApp().sendBroadcast(new Intent("Notification_Action").putExtra("notificationscount", 9));
        AppHost.otherApp().sendBroadcast(new Intent("Logout_Action"));
        // Idling the main looper delivers any pending broadcasts before the badge is read again
        // and before the saved state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", ((TextView) main.findViewById(R.id.notification_count)).getText().toString());
        // The saved "logout" flag stays false, which shows the forged Logout_Action did not start
        // a logout.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertFalse(state.getBoolean("logout"));

        // Tapping the badge frame starts NotificationActivity with the user's email and the stored
        // token, and the badge is then hidden.
        main.findViewById(R.id.noti_icon_frame).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("asha@example.com", next.getStringExtra("userid"));
        assertEquals(prefs().getString("token", ""), next.getStringExtra("token"));
        AppHost.waitFor(() -> main.findViewById(R.id.notification_count).getVisibility() == View.GONE);
    }

    /**
     * The token is captured before logout, because logout empties it. It is replayed afterwards
     * against getExamsTabsTests to confirm the server no longer accepts it.
     */
    @Test
    public void logOutDeregistersThroughGcmClearsTheSessionAndOpensLogin() throws Exception {
        final MainActivity main = dashboard("asha@example.com", "asha12345");
        ArrayList<NameValuePair> session = new ArrayList<>();
        session.add(new BasicNameValuePair("token", prefs().getString("token", "")));
        shadowOf(main).clickMenuItem(R.id.action_logout);
        waitForLogin(main);
        assertTrue(main.isFinishing());
        // The "x" defaults tell a removed key from an emptied one: each key must still exist, now
        // holding an empty string.
        assertEquals("", prefs().getString("token", "x"));
        assertEquals("", prefs().getString("Data", "x"));
        assertEquals("", prefs().getString("profile_pic", "x"));
        // The server has ended the session too.
        JSONObject reply = Connection.getObject("getExamsTabsTests", session, main.getPackageManager(), main.getPackageName());
        assertEquals(0, reply.getInt("status"));
    }

    /**
     * Two clicks in a row must not crash the screen, and the first started activity must be
     * NotificationActivity.
     */
    @Test
    public void aDoubleTapOnTheBadgeOpensTheNotificationsWithoutStopping() {
        MainActivity main = dashboard("asha@example.com", "asha12345");
        main.findViewById(R.id.noti_icon_frame).performClick();
        main.findViewById(R.id.noti_icon_frame).performClick();
        assertEquals(NotificationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void retryAfterUnableToLogoutLogsOutOnceTheConnectionIsBack() throws Exception {
        final MainActivity main = dashboard("asha@example.com", "asha12345");
        // The current network info is kept so it can be restored later. Setting it to null makes
        // the app see no connection, so logout ends in an "Unable to logout" snackbar, and both
        // the token and the screen stay.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(main).clickMenuItem(R.id.action_logout);
        AppHost.waitFor(() -> shows(main, "Unable to logout"));
        assertFalse(prefs().getString("token", "").isEmpty());
        assertFalse(main.isFinishing());

        // Restoring the network and then pressing the snackbar's action retries the logout. This
        // time it reaches Login and empties the token.
        shadowOf(cm).setActiveNetworkInfo(online);
        main.findViewById(R.id.snackbar_action).performClick();
        waitForLogin(main);
        assertEquals("", prefs().getString("token", "x"));
    }

    /**
     * With no active network, the refresh shows "Unable to Connect to Internet". The pager keeps
     * the very same adapter, so nothing was rebuilt.
     */
    @Test
    public void withoutAConnectionPullToRefreshSaysWhy() {
        final MainActivity main = dashboard("asha@example.com", "asha12345");
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ViewPager pager = (ViewPager) main.findViewById(R.id.mainPager);
        final PagerAdapter before = pager.getAdapter();
        ((HomeFragment) before.instantiateItem(pager, 0)).onRefresh();
        AppHost.waitFor(() -> shows(main, "Unable to Connect to Internet"));
        assertSame(before, pager.getAdapter());
    }
}
