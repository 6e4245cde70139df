/*
 * Drives the analysis screen end to end. It logs in through AppHost, taps a dashboard card, opens
 * AnalysisActivity with the intent that was started, and checks the score rows, the drawn curve
 * and bar labels, the bar heights, the rank list and the menu's intents. Graphs are checked by
 * drawing them onto a bitmap-backed Canvas and reading the text and path events that the canvas
 * shadow records. Another test gives BarGraphView only negative values on a watchdog thread. A
 * third stops the server to check the cached and uncached paths.
 */
package com.evrovik.analysis;

import static com.evrovik.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.evrovik.AppHost;
import com.evrovik.Evrovik.R;
import com.evrovik.instruction.InstructionActivity;
import com.evrovik.review.Review;
import com.evrovik.review.Screens;
import com.evrovik.view.BarGraphView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {

    /**
     * The rule starts a fresh ExamServer before each test and stops it after. The offline test
     * also stops it early through server.get().
     */
    @Rule
    public final AppHost.Server server = new AppHost.Server();

    /**
     * The wait ends either when the rank list has rows or when the screen is finishing. The second
     * exit lets the no-data case return at once instead of timing out after waitFor's 20 seconds.
     */
    private static AnalysisActivity analysis(Intent intent) {
        assertEquals(AnalysisActivity.class.getName(), intent.getComponent().getClassName());
        final AnalysisActivity screen = Screens.open(AnalysisActivity.class, intent);
        AppHost.waitFor(() -> screen.isFinishing() || ((ViewGroup) screen.findViewById(R.id.llranklist)).getChildCount() > 0);
        return screen;
    }

    /** The shown texts of each row of a card's list, one string per row. */
    private static List<String> rows(AnalysisActivity screen, int list, int... ids) {
        // Each row yields the texts of its visible views among ids, joined by single spaces. A
        // missing or hidden view is skipped, so a row with none of them gives an empty string, as
        // the first entry of the score assertion shows.
        List<String> out = new ArrayList<>();
        ViewGroup rows = (ViewGroup) screen.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            StringBuilder s = new StringBuilder();
            for (int id : ids) {
                View v = rows.getChildAt(i).findViewById(id);
                if (v != null && v.getVisibility() == View.VISIBLE) {
                    s.append(s.length() > 0 ? " " : "").append(text(rows.getChildAt(i), id));
                }
            }
            out.add(s.toString());
        }
        return out;
    }

    /**
     * The bitmap gives the canvas the graph's laid-out size.
     */
    private static Canvas draw(View graph) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
        graph.draw(canvas);
        return canvas;
    }

    /** The texts a graph draws. */
    private static List<String> drawn(View graph) {
        // Each call draws onto a new canvas, so the history holds only this graph's text events.
        Canvas canvas = draw(graph);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return texts;
    }

    @Test
    public void analysisCardShowsScoreRankSubjectsToppersAndRankListAndItsMenuOpensTheReviews() {
        // Test 101: 5 takers out of 52 marks; asha scored 27 (32 gained, 5 lost), third; cut-off 20.
        AnalysisActivity screen = analysis(AppHost.tapCard(AppHost.dashboard("asha@example.com", "asha12345"), "JEE Scheduled Test 1"));
        assertEquals("[, Rank among 5 students 3, Score out of 52 marks 27]",
                rows(screen, R.id.llbezeirgraph, R.id.tvvTitle, R.id.tvtotal, R.id.tvobtained).toString());
        List<String> curve = drawn(screen.findViewById(R.id.bezeirgraph));
        // contains only checks that each label was drawn somewhere, not where it was drawn or in
        // what order.
        assertTrue(curve.toString(), curve.contains("Cutoff(38)") && curve.contains("You") && curve.contains("52"));
        // The same five ids serve the marks table and the rank list. In the rank list only three
        // of them yield text per row.
        int[] marks = {R.id.tvsubjectname, R.id.tvtotalmarks, R.id.tvmarkso, R.id.tvmarksp, R.id.tvmarksn};
        // In each subject row the fourth and fifth numbers sum to the third: Physics 12 - 2 = 10,
        // Chemistry 4 - 1 = 3, Mathematics 16 - 2 = 14. These make 27 in total, with 32 gained and
        // 5 lost.
        assertEquals("[Physics Total Marks : 20 10 12 -2, Chemistry Total Marks : 12 3 4 -1, "
                + "Mathematics Total Marks : 20 14 16 -2]", rows(screen, R.id.llmarks_distribution, marks).toString());
        List<String> bars = drawn(screen.findViewById(R.id.bargraph));
        assertTrue(bars.toString(), bars.containsAll(Arrays.asList("Physics", "Chemistry", "Mathematics",
                "You", "Average Student", "Topper", "Score")));
        // Per subject: asha's, the average and the topper's marks; the bars' heights against the topper's 20.
        float[] expected = {10, 9, 20, 3, 6.4f, 12, 14, 12.2f, 20};
        Canvas canvas = draw(screen.findViewById(R.id.bargraph));
        List<Float> heights = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getPathPaintHistoryCount(); i++) {
            List<ShadowPath.Point> bar = ((ShadowLegacyPath) Shadow.extract(shadowOf(canvas).getDrawnPath(i))).getPoints();
            // Only paths of exactly five points count as bars. For each one, the y of point 0
            // minus the y of point 1 is taken as its height.
            if (bar.size() == 5) {
                heights.add(bar.get(0).getY() - bar.get(1).getY());
            }
        }
        // There are nine bars: three subjects times You, Average Student and Topper.
        assertEquals(9, heights.size());
        for (int i = 0; i < 9; i++) {
            // Heights are compared as ratios to the third bar, Physics' topper, so pixel scale
            // drops out. For example, Chemistry's average bar must be 6.4 / 20 = 0.32 of it,
            // within 0.01.
            assertEquals(expected[i] / 20, heights.get(i) / heights.get(2), 0.01);
        }
        assertEquals("[Kabir Singh Rank : 1 52, Ravi Kumar Rank : 2 46, Asha Verma Rank : 3 27, "
                + "Meera Iyer Rank : 4 12, Neha Gupta Rank : 5 1]", rows(screen, R.id.llranklist, marks).toString());

        // getNextStartedActivity removes the intent it returns, so the second read after the
        // review click sees only the review intent.
        shadowOf(screen).clickMenuItem(R.id.action_basic);
        Intent overview = shadowOf(screen).getNextStartedActivity();
        assertEquals(InstructionActivity.class.getName(), overview.getComponent().getClassName());
        // The -1 defaults make a missing int extra fail the comparison; the expected values are
        // testID 101, type 1 and test 0.
        assertEquals("101 1 0", overview.getStringExtra("testID") + " " + overview.getIntExtra("type", -1)
                + " " + overview.getIntExtra("test", -1));
        shadowOf(screen).clickMenuItem(R.id.action_review);
        Intent review = shadowOf(screen).getNextStartedActivity();
        assertEquals(Review.class.getName(), review.getComponent().getClassName());
        assertEquals("101", review.getStringExtra("testID"));
    }

    @Test
    public void barsOfOnlyNegativeMarksAreDrawnWithTheirTicks() throws Exception {
        // The view is built with no activity or server behind it. It is measured at an exact 400
        // px width, then laid out at 400 by 400.
        BarGraphView bars = new BarGraphView(RuntimeEnvironment.getApplication());
        // Both values are negative and there is only one label, the case this test is about.
        bars.setData(new ArrayList<>(Arrays.asList(-3f, -1f)), new ArrayList<>(Arrays.asList("Physics")), 2);
        bars.setBarColor(new int[][]{{1, 2, 3}, {4, 5, 6}});
        bars.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bars.layout(0, 0, 400, 400);
        List<List<String>> texts = new ArrayList<>();
        // Drawing runs on a daemon thread joined for at most ten seconds. A draw that never
        // returns then fails the size assertion instead of hanging the run.
        Thread drawing = new Thread(() -> texts.add(drawn(bars)));
        drawing.setDaemon(true);
        drawing.start();
        drawing.join(10000);
        assertEquals("drawing ends", 1, texts.size());
        // containsAll ignores order and any extra labels, so only the three ticks and the subject
        // name are required.
        assertTrue(texts.get(0).containsAll(Arrays.asList("-3", "-2", "-1", "Physics")));
    }

    @Test
    public void withoutTheServerTheCachedAnalysisShowsAndWithoutACacheTheScreenCloses() {
        // Opening the analysis once while the server runs is what gives the later offline open a
        // cached copy.
        Intent seen = AppHost.tapCard(AppHost.dashboard("asha@example.com", "asha12345"), "JEE Scheduled Test 1");
        analysis(seen);
        // unseen keeps seen's extras but names test 202, which this test never opened while the
        // server was up.
        Intent unseen = new Intent(seen).putExtra("testID", "202").putExtra("examName", "Placement Scheduled Test 2");
        server.get().stop();

        AnalysisActivity cached = analysis(seen);
        // Read through tvsubjectname and tvmarkso, the top cached row gives the first-ranked
        // student and 52.
        assertEquals("Kabir Singh 52", rows(cached, R.id.llranklist, R.id.tvsubjectname, R.id.tvmarkso).get(0));

        AnalysisActivity none = analysis(unseen);
        // analysis() returned through isFinishing here, since no rank rows appeared.
        assertTrue(none.isFinishing());
        assertEquals("connection Error OR no data available", ShadowToast.getTextOfLatestToast());
    }
}
