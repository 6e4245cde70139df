/*
 * Opens the answer review from a test's overview and from its analysis screen, against the rule's
 * server. It checks how each kind of question is marked against its key: single and multiple
 * choice options, numeric answers and matrix cells, along with the statistics rows and the
 * solution video. review opens the screen from the intent its caller started and waits for the
 * floating button. jump then uses that button to open the question grid, turn to a subject page
 * and tap a number. Every later row check reads the same RecyclerView, now showing the chosen
 * question. Rows are addressed by adapter position through AppHost.row, so each assertion depends
 * on the row layout its question type produces.
 */
package com.evrovik.review;

import static com.evrovik.AppHost.row;
import static com.evrovik.AppHost.text;
import static com.evrovik.review.Screens.colour;
import static com.evrovik.review.Screens.resId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.evrovik.AppHost;
import com.evrovik.Evrovik.R;
import com.evrovik.analysis.AnalysisActivity;
import com.evrovik.instruction.InstructionActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    /**
     * Background the review gives options that are in the key, chosen or not; other options stay
     * white, as the Q2 checks show.
     */
    private static final int GREEN = Color.parseColor("#4caf50");

    @Rule
    public final AppHost.Server server = new AppHost.Server();

    private static Review review(Intent intent) {
        // Fails at once if the caller started any screen other than Review.
        assertEquals(Review.class.getName(), intent.getComponent().getClassName());
        final Review review = Screens.open(Review.class, intent);
        // A shown floating button is the sign the review has loaded, and jump needs it to open the
        // grid.
        AppHost.waitFor(() -> review.findViewById(R.id.fabreview).isShown());
        return review;
    }

    /** Opens the grid, turns to a subject's page and taps a question number there. */
    private static void jump(final Review review, int tab, final int position) {
        review.findViewById(R.id.fabreview).performClick();
        // The pager only appears after the click is handled, hence the wait before it is fetched.
        AppHost.waitFor(() -> Screens.shown(review.getWindow().getDecorView(), R.id.testpager) != null);
        final ViewPager pager = (ViewPager) Screens.shown(review.getWindow().getDecorView(), R.id.testpager);
        pager.setCurrentItem(tab);
        // getChildAt indexes only laid-out children, so the wait lasts until the page's grid has
        // more children than position.
        AppHost.waitFor(() -> grid(pager) != null && grid(pager).getChildCount() > position);
        GridView grid = grid(pager);
        // position serves as both position and id, and the floating menu hiding afterwards marks
        // the list as moved to that question.
        grid.performItemClick(grid.getChildAt(position), position, position);
        AppHost.waitFor(() -> !review.findViewById(R.id.floating_menu).isShown());
    }

    private static GridView grid(ViewPager pager) {
        // Before the current page's fragment has a view, grid returns null and the callers' waits
        // try again.
        View page = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        return page == null ? null : (GridView) page.findViewById(R.id.questionsgrid);
    }

    /**
     * Callers pass rboptions for single choice rows and cboptions for multiple choice rows.
     */
    private static CompoundButton option(RecyclerView list, int position, int id) {
        return (CompoundButton) row(list, position).findViewById(id);
    }

    /** A matrix row's cell: checked, and a tick or a cross. */
    private static String cell(RecyclerView list, int position, int column) {
        return cell(list, position, column, -1);
    }

    /** The same, drawn into the view of another column's cell (as a list reuses one), or a new one for -1. */
    private static String cell(RecyclerView list, int position, int column, int reusedFrom) {
        GridView cells = (GridView) row(list, position).findViewById(R.id.gvcheckbox);
        // Passing another column's view as the one to reuse checks that the adapter resets text,
        // check and mark on a recycled cell.
        View reused = reusedFrom < 0 ? null : cells.getAdapter().getView(reusedFrom, null, cells);
        CheckBox box = (CheckBox) cells.getAdapter().getView(column, reused, cells).findViewById(R.id.cbmatrix);
        // A box without a button drawable counts as unmarked; for example, text q, checked, with
        // bt_cross gives "q checked cross".
        int mark = box.getButtonDrawable() == null ? 0 : resId(box.getButtonDrawable());
        return box.getText() + (box.isChecked() ? " checked" : "")
                + (mark == R.drawable.bt_tick ? " tick" : mark == R.drawable.bt_cross ? " cross" : "");
    }

    @Test
    public void overviewButtonOpensTheReviewWithKeysStatsVideoAndGrid() {
        // tapCard returns the intent the dashboard card starts, and the overview is opened from
        // it.
        Intent card = AppHost.tapCard(AppHost.dashboard("asha@example.com", "asha12345"), "JEE Scheduled Test 0");
        final InstructionActivity overview = Screens.open(InstructionActivity.class, card);
        AppHost.waitFor(() -> overview.findViewById(R.id.rlwhole).isShown());
        // The overview's ready button starts the review, whose class review() checks.
        overview.findViewById(R.id.fabbready).performClick();
        Review review = review(shadowOf(overview).getNextStartedActivity());
        RecyclerView list = (RecyclerView) review.findViewById(R.id.gvtest);

        // Q1 (single choice, key 1): asha chose 1. 3 takers, all tried it, 2 right; times 45, 60, 75.
        assertEquals("Question #1", text(row(list, 0), R.id.qnumber));
        // Row 0 is the question header, and a green circle on the positive mark means it was
        // answered right.
        assertEquals(R.drawable.mark_circle_green, resId(row(list, 0).findViewById(R.id.qpositive).getBackground()));
        // Options start at position 2, so option 1 is row 2 and option 2 is row 3; rows 6 to 9
        // hold the solution text, the solution button, the shares and the times.
        assertTrue(option(list, 2, R.id.rboptions).isChecked());
        assertEquals(GREEN, colour(row(list, 2).findViewById(android.R.id.widget_frame)));
        assertFalse(option(list, 3, R.id.rboptions).isChecked());
        assertEquals(Color.WHITE, colour(row(list, 3).findViewById(android.R.id.widget_frame)));
        assertTrue(row(list, 6).findViewById(R.id.tvSolution).isShown());
        // 3 of 3 tried gives 100%, and 2 of 3 right is 66.7%, shown as 67%.
        assertEquals("100% 67%", text(row(list, 8), R.id.tvLeftBig) + " " + text(row(list, 8), R.id.tvRightBig));
        // Times 45, 60 and 75 average 60 seconds, shown as 01 : 00, and the fastest, 45, shows as
        // 00 : 45.
        assertEquals("01 : 00 00 : 45", text(row(list, 9), R.id.tvLeftBig) + " " + text(row(list, 9), R.id.tvRightBig));

        // The solution button starts the YouTube player, whose web view must load the embed
        // address.
        row(list, 7).findViewById(R.id.btSolution).performClick();
        YoutubePlayer player = Screens.open(YoutubePlayer.class, shadowOf(review).getNextStartedActivity());
        assertEquals("https://www.youtube.com/embed/M7lc1UVf-VE",
                shadowOf((WebView) player.findViewById(R.id.wvyoutube)).getLastLoadedUrl());

        // The grid: Q2 (multiple choice, key 1 and 3): asha ticked 1 only.
        jump(review, 0, 1);
        assertEquals("Question #2", text(row(list, 0), R.id.qnumber));
        // Ticking only one of the two keyed options earns the red circle on the negative mark.
        assertEquals(R.drawable.mark_circle_red, resId(row(list, 0).findViewById(R.id.qnegative).getBackground()));
        assertTrue(option(list, 2, R.id.cboptions).isChecked());
        assertFalse(option(list, 4, R.id.cboptions).isChecked());
        // Option 3 (row 4) is keyed but unticked and still green; option 2 (row 3) is white.
        assertEquals(GREEN, colour(row(list, 4).findViewById(android.R.id.widget_frame)));
        assertEquals(Color.WHITE, colour(row(list, 3).findViewById(android.R.id.widget_frame)));
    }

    @Test
    public void aReplyWithoutStatsAndWithFewerAnswersStillShowsEveryQuestion() throws Exception {
        Intent card = AppHost.tapCard(AppHost.dashboard("asha@example.com", "asha12345"), "JEE Scheduled Test 0");
        final InstructionActivity overview = Screens.open(InstructionActivity.class, card);
        AppHost.waitFor(() -> overview.findViewById(R.id.rlwhole).isShown());
        // The reply the overview keeps, without the statistics and with a key for question 1 only.
        JSONObject reply = new JSONObject(AppHost.prefs().getString("asha@example.com104", ""));
        // The overview's stored reply is edited before the ready button is tapped, so the review
        // reads the changed copy.
        reply.remove("got_it_right");
        reply.remove("avgtime");
        reply.remove("mintime");
        // Only question 1 keeps an entry under answers.
        reply.put("answers", new JSONObject().put("1", reply.getJSONObject("answers").get("1")));
        AppHost.prefs().edit().putString("asha@example.com104", reply.toString()).commit();
        overview.findViewById(R.id.fabbready).performClick();
        Review review = review(shadowOf(overview).getNextStartedActivity());
        RecyclerView list = (RecyclerView) review.findViewById(R.id.gvtest);

        // Without got_it_right the right share shows 0%, while the tried share stays at 100%.
        assertEquals("100% 0%", text(row(list, 8), R.id.tvLeftBig) + " " + text(row(list, 8), R.id.tvRightBig));
        // Without the time statistics both times show as dashes.
        assertEquals("-- : -- -- : --", text(row(list, 9), R.id.tvLeftBig) + " " + text(row(list, 9), R.id.tvRightBig));
        // Subject page 2, position 1, is question 6, which has no key in the edited reply yet must
        // still be shown.
        jump(review, 2, 1);
        assertEquals("Question #6", text(row(list, 0), R.id.qnumber));
    }

    @Test
    public void numericAndMatrixAnswersAgainstTheKeyIncludingANonSquareMatrix() {
        // Here the review is reached from the analysis screen's menu rather than the overview.
        AnalysisActivity analysis = Screens.open(AnalysisActivity.class,
                AppHost.tapCard(AppHost.dashboard("asha@example.com", "asha12345"), "JEE Scheduled Test 1"));
        shadowOf(analysis).clickMenuItem(R.id.action_review);
        Review review = review(shadowOf(analysis).getNextStartedActivity());
        RecyclerView list = (RecyclerView) review.findViewById(R.id.gvtest);

        // Q3 (numeric, key 20): asha typed 20.
        jump(review, 0, 2);
        // A numeric question's typed answer sits in row 2, with the key written beside it.
        assertEquals("20", text(row(list, 2), R.id.etAns));
        assertEquals("Correct Answer : 20", text(row(list, 2), R.id.tvAns));
        // The answer field turns green when the typed value equals the key.
        assertEquals(GREEN, colour(row(list, 2).findViewById(R.id.etAns)));

        // Q4 (4 x 4, key c-s, d-q): asha matched c-q and d-s. Rows a, p, b, q, c, ... from position 2.
        jump(review, 0, 3);
        // Left and right items alternate from position 2, so c lands at position 6.
        assertEquals("c.", text(row(list, 6), R.id.tvoptions));
        // Column 1 is q: the chosen c-q is not in the key, so it is checked with a cross; column 3
        // is s, the keyed c-s, ticked though unchecked.
        assertEquals("q checked cross", cell(list, 6, 1));
        assertEquals("s tick", cell(list, 6, 3));

        // Q11 (3 rows x 4 columns, key a-q, b-r, c-p): asha matched the key.
        jump(review, 2, 3);
        assertEquals("Question #11", text(row(list, 0), R.id.qnumber));
        // Positions 2, 4 and 6 hold rows a, b and c; columns 0 to 3 are p, q, r and s.
        assertEquals("q checked tick", cell(list, 2, 1));
        assertEquals("r checked tick", cell(list, 4, 2));
        assertEquals("p checked tick", cell(list, 6, 0));
        // c-s is neither chosen nor keyed, so it shows plain s, even when drawn into column 0's
        // view, which was checked and ticked.
        assertEquals("s", cell(list, 6, 3));
        assertEquals("s", cell(list, 6, 3, 0));
        // Position 8 holds the fourth right item, s, which has no left row beside it, since the
        // matrix has 3 rows and 4 columns.
        assertEquals("s.", text(row(list, 8), R.id.tvoptions));
    }
}
