/*
 * Follows a live test card from the dashboard into InstructionActivity and checks its title, its
 * three tabs, the overview, syllabus and instructions pages, the floating button's paging, and the
 * intent that starts the test. Pages are found through the fragment manager by fragment class
 * rather than by pager position. Rows are read as text from known view ids.
 */
package com.evrovik.instruction;

import static com.evrovik.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovik.AppHost;
import com.evrovik.Evrovik.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstructionTest {

    @Rule
    public final AppHost.Server server = new AppHost.Server();

    /** The rows of the pager page the fragment of that class shows. */
    private static ViewGroup page(InstructionActivity ins, Class<? extends Fragment> cls) {
        // Only fragments the manager currently holds are searched. The instructions page is read
        // only after the button has moved the pager onto it.
        for (Fragment f : ins.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return (ViewGroup) f.getView().findViewById(R.id.llins);
            }
        }
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    /**
     * String.matches anchors at both ends, so pattern must cover the whole big text.
     */
    private static void assertShows(View row, String head, String pattern) {
        assertEquals(head, text(row, R.id.ttvHead));
        assertTrue(text(row, R.id.ttvBigtext), text(row, R.id.ttvBigtext).matches(pattern));
    }

    private static List<String> lines(ViewGroup rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // A row with a number view is a numbered item, read as number plus small text. Any
            // other row is a heading, read from ttvHead.
            TextView num = (TextView) row.findViewById(R.id.ttvnum);
            out.add(num != null ? num.getText() + text(row, R.id.ttvsmalltext) : text(row, R.id.ttvHead));
        }
        return out;
    }

    @Test
    public void liveCardShowsOverviewSyllabusAndInstructionsThenTheButtonStartsTheTest() {
        Intent started = AppHost.tapCard(AppHost.dashboard("asha@example.com", "asha12345"), "JEE Scheduled Test 2");
        assertEquals(InstructionActivity.class.getName(), started.getComponent().getClassName());
        Bundle extras = started.getExtras();
        InstructionActivity ins = Robolectric.buildActivity(InstructionActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("JEE Scheduled Test 2", ins.getSupportActionBar().getTitle());
        ViewPager pager = (ViewPager) ins.findViewById(R.id.insPager);
        ViewGroup strip = (ViewGroup) ((ViewGroup) ins.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("OVERVIEW", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("SYLLABUS", ((TextView) strip.getChildAt(1)).getText().toString());
        assertEquals("INSTRUCTIONS", ((TextView) strip.getChildAt(2)).getText().toString());

        ViewGroup overview = page(ins, OverViewFragment.class);
        // The duration is matched literally, including its leading space and trailing newline.
        assertShows(overview.getChildAt(0), "TEST DURATION", " 1 hours.\n");
        // Times depend on the clock, so only the shape is fixed: two-digit hour and minute, AM or
        // PM, a two-digit day, a three-letter word and a four-digit year.
        assertShows(overview.getChildAt(1), "START TIME", " \\d\\d : \\d\\d [AP]M on \\d\\d \\w{3} \\d{4}");
        assertShows(overview.getChildAt(2), "ATTEMPT BEFORE", " \\d\\d : \\d\\d [AP]M on \\d\\d \\w{3} \\d{4}");
        // The fourth row stays in the layout but is invisible for this live test.
        assertEquals(View.INVISIBLE, overview.getChildAt(3).getVisibility());

        List<String> syllabus = lines(page(ins, SyllabusFragment.class));
        assertEquals("[PHYSICS, 1. Kinematics, 2. Units And Dimensions, CHEMISTRY, 1. Periodic Table, "
                + "2. Chemical Bonding, MATHEMATICS, 1. Calculus]", syllabus.toString());

        View fab = ins.findViewById(R.id.fabbready);
        assertTrue(fab.isShown());
        pager.setCurrentItem(1);
        // Moving to the syllabus page removes the button from the layout entirely.
        assertEquals(View.GONE, fab.getVisibility());
        pager.setCurrentItem(0);
        // On page 0 the click jumps the pager to page 2, the instructions, instead of starting the
        // test.
        fab.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(fab.isShown());
        String[] rules = ins.getString(R.string.dialog_main).split(";");
        List<String> instructions = lines(page(ins, InstructionFragment.class));
        // There is one row per semicolon-separated rule, numbered from 1, plus one extra row after
        // them. With 10 rules, rows 0 to 9 read 1 . to 10 . and row 10 is the extra one.
        assertEquals(rules.length + 1, instructions.size());
        assertEquals("1 . " + rules[0], instructions.get(0));
        assertEquals(rules.length + " . " + rules[rules.length - 1], instructions.get(rules.length - 1));

        // On page 2 the click starts the test for a result with request code 0. It passes on
        // testID 102 and the token from the card's intent extras.
        fab.performClick();
        ShadowActivity.IntentForResult toTest = shadowOf(ins).getNextStartedActivityForResult();
        assertEquals(com.evrovik.starttest.Test.class.getName(), toTest.intent.getComponent().getClassName());
        assertEquals(0, toTest.requestCode);
        assertEquals("102", toTest.intent.getStringExtra("testID"));
        assertEquals(extras.getString("token"), toTest.intent.getStringExtra("token"));
    }
}
