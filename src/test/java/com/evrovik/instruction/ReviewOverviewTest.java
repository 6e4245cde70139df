/*
 * Drives the test overview screen, InstructionActivity, that a scheduled test's dashboard card
 * opens. It checks the screen's net marks, its three outcome rows and its pie summary against the
 * rule's server. Each test logs in through AppHost, taps the card for JEE Scheduled Test 0 and
 * opens the intent that tap produced, then waits for the rlwhole layout before reading any views.
 * The cases cover a rotation, a load that is held back while the screen is stopped, and which
 * cached reply under the user-plus-test key the screen may reuse once the server is gone.
 */
package com.evrovik.instruction;

import static com.evrovik.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.evrovik.AppHost;
import com.evrovik.Evrovik.R;
import com.evrovik.review.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ReviewOverviewTest {

    @Rule
    public final AppHost.Server server = new AppHost.Server();

    /**
     * Opens the screen for the given intent and blocks until the rlwhole layout exists and is
     * shown. The null check must come first, because isShown on a view that findViewById could not
     * find would throw.
     */
    static InstructionActivity overview(Intent intent) {
        final InstructionActivity screen = Screens.open(InstructionActivity.class, intent);
        AppHost.waitFor(() -> screen.findViewById(R.id.rlwhole) != null && screen.findViewById(R.id.rlwhole).isShown());
        return screen;
    }

    private static String marks(InstructionActivity screen) {
        return text(screen.getWindow().getDecorView(), R.id.tvmarksobtained);
    }

    /** One stats row: title, question count, marks. */
    private static String row(InstructionActivity screen, int i) {
        // Row i is the i-th child of the llstats container. Its three texts are joined with single
        // spaces, so row 0 reads like "Correct 3 +12".
        View row = ((ViewGroup) screen.findViewById(R.id.llstats)).getChildAt(i);
        return text(row, android.R.id.title) + " " + text(row, R.id.tvdata1) + " " + text(row, R.id.tvdata);
    }

    /**
     * Worked numbers: the three correct answers give +12, 4 each, and the two wrong ones give -2
     * and -1, so -3. The net is 12 - 3 = 9, shown against a total of 24. The pie describes each
     * count over the six questions: 3/6 = 50%, 2/6 = 33% and 1/6 = 17% after rounding.
     */
    @Test
    public void submittedCardShowsNetMarksCountsAndPie() {
        // Test 104: asha answered p1 right, p2 wrong (-2), c1 not, c2 right, m1 wrong (-1), m2 right.
        Intent intent = AppHost.tapCard(AppHost.dashboard("asha@example.com", "asha12345"), "JEE Scheduled Test 0");
        assertEquals(InstructionActivity.class.getName(), intent.getComponent().getClassName());
        // The card's intent must target InstructionActivity with type 1. The third test reuses
        // this same card intent with type set to 2.
        assertEquals(1, intent.getIntExtra("type", -1));
        InstructionActivity screen = overview(intent);
        assertEquals("9", marks(screen));
        assertEquals("24", text(screen.getWindow().getDecorView(), R.id.tvmarkstotal));
        assertEquals("Correct 3 +12", row(screen, 0));
        assertEquals("Incorrect 2 -3", row(screen, 1));
        // The unattempted row shows its marks in brackets rather than as a signed score.
        assertEquals("Unattempted 1 (4)", row(screen, 2));
        assertEquals("Correct 50%, InCorrect 33%, UnAttempted 17%",
                screen.findViewById(R.id.Pie).getContentDescription().toString());
        assertTrue(screen.findViewById(R.id.fabbready).isShown());
    }

    /**
     * Builds the activity through a controller rather than through overview(), so the test keeps
     * the controller and can apply the rotation.
     */
    @Test
    public void turningTheDeviceKeepsTheCountsAndThePie() {
        Intent intent = AppHost.tapCard(AppHost.dashboard("asha@example.com", "asha12345"), "JEE Scheduled Test 0");
        ActivityController<InstructionActivity> controller = Robolectric.buildActivity(InstructionActivity.class, intent).setup();
        final InstructionActivity screen = controller.get();
        AppHost.waitFor(() -> screen.findViewById(R.id.rlwhole).isShown());
        // Adding the land qualifier and then applying the configuration change simulates turning
        // the device. The rows and the pie are read afterwards from the screen reference taken
        // before the change.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals("Correct 3 +12", row(screen, 0));
        assertEquals("Incorrect 2 -3", row(screen, 1));
        assertEquals("Unattempted 1 (4)", row(screen, 2));
        assertEquals("Correct 50%, InCorrect 33%, UnAttempted 17%",
                screen.findViewById(R.id.Pie).getContentDescription().toString());
    }

    @Test
    public void typeTwoShowsTheOverviewAndLeavingWhileItLoadsStillShowsItOnReturn() {
        Intent card = AppHost.tapCard(AppHost.dashboard("asha@example.com", "asha12345"), "JEE Scheduled Test 0");
        // A copy of the card intent with type 2 must also reach the overview and show the same net
        // marks of 9.
        assertEquals("9", marks(overview(new Intent(card).putExtra("type", 2))));

        // AsyncTask.SERIAL_EXECUTOR runs its tasks one at a time. This task, blocked on the latch,
        // therefore holds back any AsyncTask the screen queues after it until countDown is called.
        final CountDownLatch slow = new CountDownLatch(1);   // the data is slow to come
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        ActivityController<InstructionActivity> controller = Robolectric.buildActivity(InstructionActivity.class, card).setup();
        // The screen is paused and stopped while its load is still held back. The latch is
        // released only while the screen is stopped, before it is started and resumed, and the
        // resumed screen must still show the marks.
        controller.pause().stop();                           // the user leaves meanwhile, then comes back
        slow.countDown();
        controller.start().resume();
        final InstructionActivity screen = controller.get();
        AppHost.waitFor(() -> screen.findViewById(R.id.rlwhole).isShown());
        assertEquals("9", marks(screen));
    }

    @Test
    public void onlyAReviewMarkedCacheIsReusedAndWithoutServerOrCacheTheScreenCloses() {
        Intent card = AppHost.tapCard(AppHost.dashboard("asha@example.com", "asha12345"), "JEE Scheduled Test 0");
        SharedPreferences prefs = AppHost.prefs();
        // Taking a test keeps its startTest reply under the same key, without the review marker.
        prefs.edit().putString("asha@example.com104", "{\"subjects\":{},\"questions\":{}}").commit();
        // The overview still shows 9 with that entry present, so the unmarked startTest reply was
        // not taken as review data. After the load, the key with "review" appended holds OK.
        assertEquals("9", marks(overview(card)));
        assertEquals("OK", prefs.getString("asha@example.com104review", ""));

        // With the server stopped, the second open of test 104 must come from the review-marked
        // cache. Test 101 has nothing cached, so its screen must finish on its own after a "No
        // Data Available" toast.
        server.get().stop();
        assertEquals("9", marks(overview(card)));
        final InstructionActivity none = Screens.open(InstructionActivity.class, new Intent(card).putExtra("testID", "101"));
        AppHost.waitFor(none::isFinishing);
        assertEquals("No Data Available", ShadowToast.getTextOfLatestToast());
    }
}
