/*
 * Checks the attendance screen without a server. The first test finds its launcher entry by the
 * label Attendance, sets a Wi-Fi MAC address, opens the screen, checks the calendar pager and a
 * month grid, then checks the toast from the floating button. The second test binds one grid cell
 * to two positions to check that nothing carries over. Both idle the main looper once after setup,
 * so posted work has run before views are read.
 */
package com.evrovik.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evrovik.Evrovik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {

    /**
     * Child index matches adapter position here because the grid is read unscrolled.
     */
    private static String day(RecyclerView month, int cell) {
        return ((TextView) month.getChildAt(cell).findViewById(R.id.tvDate)).getText().toString();
    }

    @Test
    public void launcherEntryOpensTheCalendarPagesAndTheButtonShowsTheMacAddress() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent entry = null;
        // Every launcher activity of this package is queried and the one labelled Attendance is
        // kept. If none matches, entry stays null and the next assertion throws a
        // NullPointerException.
        for (ResolveInfo r : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if ("Attendance".equals(r.loadLabel(app.getPackageManager()).toString())) {
                entry = new Intent(launcher).setClassName(r.activityInfo.packageName, r.activityInfo.name);
            }
        }
        assertEquals(AttendanceActivity.class.getName(), entry.getComponent().getClassName());

        // The address is set before the screen opens, and the button's toast must echo it exactly.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:1a:2b:3c:4d:5e");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        AttendanceActivity screen = Robolectric.buildActivity(AttendanceActivity.class, entry).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pages = (ViewPager) screen.findViewById(R.id.calendarPager);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        RecyclerView month = (RecyclerView) pages.getChildAt(0).findViewById(R.id.rvCalendar);
        // The grid has 40 cells. Cell 0 holds the S header, day 1 sits at cell 9 and day 31 at
        // cell 39, so the days fill cells 9 to 39 in order.
        assertEquals(40, month.getAdapter().getItemCount());
        assertEquals("S", day(month, 0));
        assertEquals("1", day(month, 9));
        assertEquals("31", day(month, 39));

        screen.findViewById(R.id.fabMarkAttendance).performClick();
        assertEquals("02:1a:2b:3c:4d:5e", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCellReusedForAnotherPositionKeepsNothingOfWhatItShowedBefore() {
        AttendanceActivity screen = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView month = (RecyclerView) ((ViewPager) screen.findViewById(R.id.calendarPager)).getChildAt(0)
                .findViewById(R.id.rvCalendar);
        RecyclerView.ViewHolder cell = month.getChildViewHolder(month.getChildAt(0));
        TextView text = (TextView) cell.itemView.findViewById(R.id.tvDate);
        // Position 9 gives the cell day 1, not in bold. Rebinding it to position 7, a blank cell,
        // must clear that 1 rather than leave it behind.
        month.getAdapter().bindViewHolder(cell, 9);
        assertEquals("1", text.getText().toString());
        // A null typeface counts as not bold.
        assertFalse(text.getTypeface() != null && text.getTypeface().isBold());
        month.getAdapter().bindViewHolder(cell, 7);
        assertEquals("", text.getText().toString());
    }
}
