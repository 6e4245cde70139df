/*
 * Pager adapter that gives one QNumberFragment per subject tab. It titles each tab with the
 * subject name and how many of its questions count as attempted.
 */
package com.evrovik.starttest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TestViewPagerAdapter extends FragmentStatePagerAdapter {

    JSONArray qCount, subjectstab;
    ArrayList<Integer> colourcoding, attempted, status;

    public TestViewPagerAdapter(FragmentManager fm, JSONArray qcount,
                                ArrayList<Integer> colourcoding, ArrayList<Integer> status,
                                String subjectstab) {
        super(fm);
        this.qCount = qcount;
        this.colourcoding = colourcoding;
        attempted = new ArrayList<Integer>();
        // colourcoding is one flat list over all questions in tab order, so count keeps running
        // across tabs.
        int count = 0;
        try {
            for (int i = 0; i < qCount.length(); i++) {
                attempted.add(0);
                for (int j = 0; j < qCount.getInt(i); j++, count++) {
                    // Colour codes 3 and 5 count as attempted. For example, qCount [2, 3] with
                    // colours [3, 1, 5, 5, 0] gives attempted [1, 2].
                    if (colourcoding.get(count) == 3 ||
                            colourcoding.get(count) == 5) {
                        attempted.set(i, attempted.get(i) + 1);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.status = status;
        try {
            this.subjectstab = new JSONArray(subjectstab);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Fragment getItem(int i) {

        // Each page receives its tab index along with the full counts, colours and statuses,
        // rather than only the slice for its own tab.
        Fragment myFragment = new QNumberFragment();
        Bundle b = new Bundle();
        b.putInt("Tab", i);
        b.putString("qcount", qCount.toString());
        b.putIntegerArrayList("colour", colourcoding);
        b.putIntegerArrayList("status", status);
        myFragment.setArguments(b);

        return myFragment;
    }

    @Override
    public int getCount() {
        return qCount.length();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles read as "<subject> <attempted>/<count>", such as "Physics 1/2"; if reading the
        // JSON fails, the title falls back to "tab" plus the position.
        String s;
        try {
            s = subjectstab.getString(position) + " " +
                    String.valueOf(attempted.get(position)) +
                    "/" + qCount.getInt(position);
        } catch (JSONException e) {
            e.printStackTrace();
            s = "tab" + position;
        }
        return s;
    }
}
