/*
 * Feeds the calendar ViewPager three CalendarFragment pages, each created fresh and given the
 * constructor's month value under the "Month" argument key.
 */
package com.evrovik.attendance;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class CalendarPagerAdapter extends FragmentStatePagerAdapter{

    private int month;

    public CalendarPagerAdapter(FragmentManager fm, int month) {
        super(fm);
        this.month = month;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new CalendarFragment();
        Bundle b = new Bundle();
        b.putInt("Month", month);
        fragment.setArguments(b);
        return  fragment;
    }

    @Override
    public int getCount() {
       // The page count is fixed, and because getItem ignores position, all three pages get
       // identical arguments.
       return 3;
    }

}
