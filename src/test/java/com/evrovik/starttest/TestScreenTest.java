/*
 * Robolectric tests of the screen on which a student takes a test. setUp logs in on the dashboard,
 * taps the card of test 102 and opens its instructions. start() goes on into the Test activity,
 * and the tests then drive it with swipes, taps, the floating menu and the question grid. They
 * check the countdown, the per-question widgets and the end summary, and afterwards what the
 * server's review reports. The fields are filled in order: main, toInstructions and instructions
 * in setUp, then toTest, controller and test in open(). Every helper that reads the test field
 * needs start() or open() to have run first.
 */
package com.evrovik.starttest;

import static com.evrovik.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.evrovik.AppHost;
import com.evrovik.Evrovik.R;
import com.evrovik.instruction.InstructionActivity;
import com.evrovik.landing.MainActivity;
import com.evrovik.model.Connection;
import com.evrovik.view.LatexWebView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestScreenTest {

    /**
     * JUnit 4 creates a new instance of this class, and with it a new server object, for every
     * test method.
     */
    @Rule
    public final AppHost.Server server = new AppHost.Server();

    private MainActivity main;
    private Intent toInstructions;
    /**
     * The request InstructionActivity made to start Test for a result; its intent carries the
     * token that review() sends.
     */
    private ShadowActivity.IntentForResult toTest;
    private InstructionActivity instructions;
    /**
     * Gives the tests control of Test's lifecycle, so they can pause, stop, destroy and recreate
     * it.
     */
    private ActivityController<com.evrovik.starttest.Test> controller;
    private com.evrovik.starttest.Test test;

    @Before
    public void setUp() {
        main = AppHost.dashboard("asha@example.com", "asha12345");
        toInstructions = AppHost.tapCard(main, "JEE Scheduled Test 2");
        // setup() runs create, start and resume, so the instructions screen is live before any
        // test begins.
        instructions = Robolectric.buildActivity(InstructionActivity.class, toInstructions).setup().get();
    }

    /** Overview, then instructions, then Test, started with the intent InstructionActivity built. */
    private void start() {
        // The first tap moves from the overview to the instructions; open() adds the second tap,
        // which starts Test.
        instructions.findViewById(R.id.fabbready).performClick();
        open();
    }

    private void open() {
        instructions.findViewById(R.id.fabbready).performClick();
        // Robolectric only records the start request and launches nothing, so the test builds Test
        // itself from the recorded intent.
        toTest = shadowOf(instructions).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(com.evrovik.starttest.Test.class, toTest.intent).setup();
        test = controller.get();
        // Either outcome ends the wait: the screen closes when the server refuses to start the
        // test, and otherwise the timer shows text.
        AppHost.waitFor(() -> test.isFinishing() || timer().length() > 0);
    }

    private String timer() {
        return text(test.getWindow().getDecorView(), R.id.toolbar_test_timer);
    }

    private static void settle() {
        // Moves the paused main looper's clock on by one second and runs every task that falls due
        // in that time, such as a countdown tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private TestAdapter.TestViewHolder row(int position) {
        RecyclerView rv = (RecyclerView) test.findViewById(R.id.gvtest);
        rv.scrollToPosition(position);
        // Lets the RecyclerView lay out the row it has scrolled to; without this
        // findViewHolderForAdapterPosition can return null for an off-screen row.
        shadowOf(Looper.getMainLooper()).idle();
        return (TestAdapter.TestViewHolder) rv.findViewHolderForAdapterPosition(position);
    }

    private String question() {
        return row(0).qnumber.getText().toString();
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Every event lands at y = 80 with no meta state; only x changes between events.
        test.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 80, 0));
    }

    /** A finger dragged across the question, right to left for the next one. */
    private void swipe(boolean next) {
        // A swipe covers 280 px: from x = 300 to x = 20 for the next question, and the reverse for
        // the previous one.
        float from = next ? 300 : 20, to = next ? 20 : 300;
        touch(MotionEvent.ACTION_DOWN, from);
        // A first move at the start point, before the jump to the end point, gives the gesture a
        // move sequence as a real drag would.
        touch(MotionEvent.ACTION_MOVE, from);
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
        settle();
    }

    /** Opens the floating menu and taps one of its buttons. */
    private void menu(int button) {
        test.findViewById(R.id.fabbready).performClick();
        settle();
        // Looks the button up in the floating menu fragment's own view, because it lives there and
        // not in the activity's content.
        test.getSupportFragmentManager().findFragmentById(R.id.floating_menu).getView().findViewById(button).performClick();
        settle();
    }

    private void tickMatrix(int position, int column) {
        GridView cells = row(position).gvMatrixoption;
        // In the matrix tests the left rows a to d sit at adapter rows 2, 4, 6 and 8, and column
        // index 0 to 3 stands for p to s.
        cells.getChildAt(column).findViewById(R.id.rlcheck).performClick();
    }

    /** The question grid's page of one subject, once the grid is open. */
    private QNumberFragment grid(int tab) {
        for (Fragment f : test.getSupportFragmentManager().getFragments()) {
            if (f instanceof QNumberFragment && ((QNumberFragment) f).tab == tab) {
                return (QNumberFragment) f;
            }
        }
        // Gives null when no QNumberFragment for that tab is attached, that is, before the grid
        // has been opened.
        return null;
    }

    /** What the server gives the review of this user's attempt at test 102. */
    private JSONObject review() throws Exception {
        ArrayList<NameValuePair> ask = new ArrayList<>();
        // Sends the same token Test was started with, so the review is the one for this user's
        // attempt.
        ask.add(new BasicNameValuePair("token", toTest.intent.getStringExtra("token")));
        return Connection.getObject("startReview/102", ask, test.getPackageManager(), test.getPackageName());
    }

    private EndDialog end() {
        // The end dialog is found by its fragment tag, so this returns null until the dialog has
        // been shown.
        return (EndDialog) test.getSupportFragmentManager().findFragmentByTag("endTest");
    }

    /** Opens the end dialog through the menu and reads its counts. */
    private String endDialog() {
        menu(R.id.fabend);
        RecyclerView stats = (RecyclerView) end().getView().findViewById(R.id.rvstats);
        ArrayList<String> counts = new ArrayList<>();
        for (int i = 0; i < stats.getAdapter().getItemCount(); i++) {
            // Each stats row is scrolled to and laid out before it is read, so long lists are read
            // in full.
            stats.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = stats.findViewHolderForAdapterPosition(i).itemView;
            counts.add(text(row, android.R.id.title) + " " + text(row, R.id.tvdata1));
        }
        // Joins "TITLE count" pairs, giving a string such as "[ATTEMPTED 4, UNATTEMPTED 2,
        // UNVISITED 2, MARKED 1]".
        return counts.toString();
    }

    @Test
    public void takeTheTestAndSubmitIt() throws Exception {
        start();
        String first = timer();
        settle();
        settle();
        // The fixed-width "HH : MM : SS" text sorts as a string in the same order as the time it
        // shows, so a larger string means more time left; the timer must have dropped after two
        // seconds.
        assertTrue(first + " then " + timer(), first.compareTo(timer()) > 0 && first.compareTo("00 : 59 : 48") <= 0);

        assertEquals("Question #1", question());
        // Question 1 awards 4 marks and takes away 1; its wrong answer below accounts for the
        // marks_lost of 1 further on.
        assertEquals("+4 -1", row(0).qpositive.getText() + " " + row(0).qnegative.getText());
        // Option k sits at adapter row k + 1, so row 3 is option 2.
        row(3).cvoption.performClick();                 // single choice: option 2 (the key is 1)
        swipe(true);
        assertEquals("Question #2", question());
        row(2).etAns.setText("20");                     // numeric: right
        swipe(true);
        assertEquals("Question #3", question());
        tickMatrix(2, 2);                               // matrix: a-r, b-p, c-s, d-q, all right
        tickMatrix(4, 0);
        tickMatrix(6, 3);
        tickMatrix(8, 1);
        swipe(true);
        assertEquals("Question #4", question());
        row(2).cvoption.performClick();                 // multiple choice: 1 and 3, right
        row(4).cvoption.performClick();
        assertTrue(row(2).cboptions.isChecked() && row(4).cboptions.isChecked());
        menu(R.id.fabbready);
        // The floating menu's fabbready button marks the question that is showing, here question
        // 4.
        assertEquals("Marked", ShadowToast.getTextOfLatestToast());

        menu(R.id.fabgrid);
        // Tab index 2 is the third subject's page; its second cell, at index 1, is question 7.
        QNumberFragment maths = grid(2);
        TestPagerFragment panel = (TestPagerFragment) test.getSupportFragmentManager().findFragmentById(R.id.floating_menu);
        assertEquals("Chemistry 1/2", panel.mAdapter.getPageTitle(1));
        View seven = maths.gvQNumber.getChildAt(1);
        assertEquals("7", text(seven, R.id.tvqnumber));
        // Clicks at position 1 with id 1, the same cell that was read as "7".
        maths.gvQNumber.performItemClick(seven, 1, 1);
        settle();
        assertEquals("Question #7", question());
        swipe(false);
        assertEquals("Question #6", question());

        // Questions 1 to 4 are answered; 6 and 7 were seen but left empty; 5 and 8 were never
        // opened; only 4 is marked.
        assertEquals("[ATTEMPTED 4, UNATTEMPTED 2, UNVISITED 2, MARKED 1]", endDialog());
        end().getView().findViewById(R.id.dbsubmit).performClick();
        AppHost.waitFor(() -> test.isFinishing());
        assertEquals("Test Submitted Successfully.", ShadowToast.getTextOfLatestToast());
        // The screen goes; its countdown must not outlive it.
        controller.pause().stop().destroy();
        // An hour of idle time runs anything the destroyed screen still had posted, so a countdown
        // that outlives it would act now, inside this test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

        // Robolectric does not pass results back between activities, so each result is handed on
        // by hand: Test's to the instructions, then the instructions' to the dashboard.
        shadowOf(instructions).receiveResult(toTest.intent, shadowOf(test).getResultCode(), shadowOf(test).getResultIntent());
        assertTrue(instructions.isFinishing());
        shadowOf(main).receiveResult(toInstructions, shadowOf(instructions).getResultCode(),
                shadowOf(instructions).getResultIntent());
        // The changed card is bound anew: look it up again.
        AppHost.waitFor(() -> "Attempted".contentEquals(
                ((TextView) AppHost.card(main, "JEE Scheduled Test 2").findViewById(android.R.id.content)).getText()));

        JSONObject review = review();
        JSONObject overall = review.getJSONObject("overall");
        // One term for each of the three questions answered rightly, 2, 3 and 4.
        assertEquals(4 + 8 + 4, overall.getInt("marks_gained"));
        assertEquals(1, overall.getInt("marks_lost"));
        // The codes read 0 for question 1 (wrong), 1 for questions 2 to 4 (right) and 2 for
        // questions 5 to 8 (not answered).
        assertEquals("{\"1\":0,\"2\":1,\"3\":1,\"4\":1,\"5\":2,\"6\":2,\"7\":2,\"8\":2}",
                review.getJSONObject("color_codes").toString());
    }

    @Test
    public void timeRunningOutWhileAwayEndsOnReturnAndASkippedNumericLeavesLaterAnswersInPlace() throws Exception {
        start();
        swipe(true);                                    // question 2, numeric: left empty
        swipe(true);
        tickMatrix(2, 2);                               // question 3: all right
        tickMatrix(4, 0);
        tickMatrix(6, 3);
        tickMatrix(8, 1);
        controller.pause().stop();                      // the user leaves, and the time runs out meanwhile
        // While the screen is stopped the clock moves on an hour, more than the under-an-hour
        // countdown has left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        controller.start().resume();
        // After the time is up the end dialog is already showing when the screen resumes, and its
        // back button is hidden, so the only way on is to submit.
        assertEquals(View.GONE, end().getView().findViewById(R.id.dbback).getVisibility());
        end().getView().findViewById(R.id.dbsubmit).performClick();
        AppHost.waitFor(() -> test.isFinishing());
        assertEquals("Test Submitted Successfully.", ShadowToast.getTextOfLatestToast());
        JSONObject codes = review().getJSONObject("color_codes");
        // The empty numeric answer counts as not answered (2), and the matrix answer to question 3
        // after it still counts as right (1).
        assertEquals(2, codes.getInt("2"));
        assertEquals(1, codes.getInt("3"));
    }

    @Test
    public void reusedCellsKeepTheAnswerAndShowOnlyTheirOwnMark() {
        start();
        swipe(true);
        swipe(true);
        tickMatrix(2, 2);                               // a-r
        GridView cells = row(2).gvMatrixoption;
        cells.getAdapter().getView(0, cells.getChildAt(2), cells);  // r's cell drawn anew for p, as a list reuses it
        menu(R.id.fabbready);                           // question 3 marked
        menu(R.id.fabgrid);
        // grid(0) is the first subject's page; its cell at index 2 is question 3, the one just
        // marked.
        GridView physics = grid(0).gvQNumber;
        View three = physics.getChildAt(2);
        assertEquals(Color.rgb(76, 175, 80), ((TextView) three.findViewById(R.id.tvqnumber)).getCurrentTextColor());
        // The adapter redraws the same cell view for question 1, which is not marked, and the
        // check expects no background left over from question 3.
        View one = physics.getAdapter().getView(0, three, physics);  // question 1, not marked, in that cell
        assertNull(one.findViewById(R.id.llgrid).getBackground());
    }

    @Test
    public void turningTheDeviceLeavesOneEndSummary() {
        start();
        endDialog();
        // Adds the landscape qualifier, so the configuration change recreates the screen in
        // landscape.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // After the recreation the end dialog's view must hold a single child, not a second
        // summary added on top of the first.
        assertEquals(1, ((ViewGroup) end().getView()).getChildCount());
    }

    @Test
    public void aMatrixQuestionWithoutLeftItemsShowsItsRightItems() {
        // The stored copy sits under the email followed by test id 102, so start() is expected to
        // show this one-question matrix test; it has right items "-1" and "-2" and no left items.
        AppHost.prefs().edit().putString("asha@example.com102", "{\"subjects\":{\"subjects\":[\"Physics\"],\"qcount\":[1]},"
                + "\"questions\":{\"1\":{\"q_type\":3,\"marks\":{\"p\":4,\"n\":1},"
                + "\"text\":{\"0\":\"Which are vectors?\",\"-1\":\"Force\",\"-2\":\"Mass\"}}}}").commit();
        start();
        // With no left rows, adapter rows 2 and 3 are expected to show the right items, labelled p
        // and q.
        assertEquals("p.", text(row(2).itemView, R.id.tvoptions));
        assertEquals("q.", text(row(3).itemView, R.id.tvoptions));
    }

    @Test
    public void aTapBesideANumericOrMatrixAnswerKeepsIt() {
        start();
        row(3).cvoption.performClick();                 // single choice: the option cards get listeners
        swipe(true);
        row(2).etAns.setText("20");
        row(2).cvoption.performClick();                 // the card around the numeric box
        swipe(true);
        tickMatrix(2, 2);
        row(2).cvoption.performClick();                 // the matrix row label "a."
        // Questions 1 to 3 are visited and answered, the rest never opened, so the taps on the
        // surrounding cards cleared no answer.
        assertEquals("[ATTEMPTED 3, UNATTEMPTED 0, UNVISITED 5, MARKED 0]", endDialog());
    }

    @Test
    public void comingBackKeepsTheAnswersAndTheTimeAlreadyUsed() {
        start();
        row(2).cvoption.performClick();
        swipe(true);
        controller.pause().stop().destroy();            // the screen is closed, the test not submitted
        // open(), not start(): the instructions screen is already past its overview, so one tap
        // starts Test again.
        open();
        assertEquals("Question #1", question());
        // Option 1, at adapter row 2, was chosen before the screen closed and must still be
        // selected.
        assertTrue(row(2).rboptions.isChecked());
        // The server counts from the first start, at least the 3 s before the first countdown.
        assertTrue(timer(), timer().compareTo("00 : 59 : 45") <= 0);
        // Question 1 answered, question 2 seen through the swipe but unanswered, questions 3 to 8
        // never opened.
        assertEquals("[ATTEMPTED 1, UNATTEMPTED 1, UNVISITED 6, MARKED 0]", endDialog());
    }

    @Test
    public void aTestTheServerWillNotStartClosesWithTheMessage() throws Exception {
        // Meanwhile the test was submitted from another device.
        ArrayList<NameValuePair> submit = new ArrayList<>();
        submit.add(new BasicNameValuePair("token", toInstructions.getStringExtra("token")));
        // Submits eight empty answers straight to the server, so the attempt exists before the
        // screen asks to start.
        submit.add(new BasicNameValuePair("saveData", "{\"answers\":[{},{},{},{},{},{},{},{}]}"));
        assertEquals(1, Connection.getObject("testSubmit/102", submit, main.getPackageManager(), main.getPackageName())
                .getInt("status"));
        start();
        assertTrue(test.isFinishing());
        assertEquals("Unable to start the test,Check Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    /** The question and review pages' web view tells its listener whether it is held at a side edge. */
    @Test
    public void aWebViewReportsOnlySideEdgesAndNothingOnceItsListenerIsCleared() throws Exception {
        LatexWebView page = new LatexWebView(RuntimeEnvironment.getApplication());
        List<Boolean> reports = new ArrayList<>();
        // Collects every report in call order, so the assertion checks both the values and how
        // many reports came.
        page.setOnClampedX(reports::add);
        // onOverScrolled is a protected View method, so the test reaches it through reflection.
        Method overScrolled = LatexWebView.class.getDeclaredMethod("onOverScrolled", int.class, int.class, boolean.class, boolean.class);
        overScrolled.setAccessible(true);
        // The arguments are scrollX, scrollY, clampedX and clampedY; a clamp at the top or bottom
        // alone must report false.
        overScrolled.invoke(page, 0, 0, false, true);
        overScrolled.invoke(page, 0, 0, true, false);
        assertEquals(Arrays.asList(false, true), reports);
        page.setOnClampedX(null);
        // One idle second runs anything the view still has posted once its listener is null; the
        // test fails if that throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
