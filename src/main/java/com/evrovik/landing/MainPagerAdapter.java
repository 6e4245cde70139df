/*
 * Supplies the pages for a tabbed pager, one page per tab name. Each page is a fragment created
 * fresh and given all its input as Bundle arguments. The per-tab test arrays and the shared
 * test-series array are kept as JSONArray and turned into JSON text with toString when a page is
 * made, so each fragment parses its own copy. A position below the tab count gets a HomeFragment
 * with that tab's tests. A position at or past the count gets a MarketFragment fed only the
 * series, exam name, exam code and token.
 */
package com.evrovik.landing;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONArray;

public class MainPagerAdapter extends FragmentStatePagerAdapter{
    final String exam_code, exam_name;
    final ArrayList<JSONArray> testsData;
    final ArrayList<String> tabnames;
    final String token;
    final int tabCount;
    final String subtype;
    final boolean parent;
    private final JSONArray testseries;

    public MainPagerAdapter(FragmentManager fm, ArrayList<JSONArray> testsData,
                            JSONArray test_series,
                            ArrayList<String> tabnames,String subtype,
                            String token,String examCode,String examName,boolean parent) {
        super(fm);
        this.token=token;
        // The page count is fixed here from the tab names. testsData is indexed by the same
        // position, so it needs at least that many entries.
        this.tabCount = tabnames.size();
        this.tabnames =tabnames;
        this.testsData=testsData;
        this.subtype=subtype;
        testseries=test_series;
        exam_code=examCode;
        exam_name=examName;
        this.parent=parent;
    }

    @Override
    public Parcelable saveState() {
        return super.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // Any exception from the base class committing its pending fragment transaction is printed
        // and not rethrown.
        try {
            super.finishUpdate(container);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public Fragment getItem(int position) {
        Bundle b;
        if(position>=tabCount){
            Fragment fragment = new MarketFragment();
            b=new Bundle();
            b.putString("market", testseries.toString());
            b.putString("exam_name", exam_name);
            b.putString("exam_code", exam_code);
            b.putString("token",token);
            fragment.setArguments(b);
            return fragment;
        }else {
            Fragment fragment = new HomeFragment();
            b = new Bundle();
            b.putString("exams", testsData.get(position).toString());
            b.putString("market", testseries.toString());
            b.putString("exam_name", exam_name);
            b.putString("exam_code", exam_code);
            b.putString("subtype", subtype);
            b.putString("token", token);
            b.putBoolean("parent", parent);
            fragment.setArguments(b);
            return fragment;
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Names of 16 or more characters are cut to their first 14 plus "..", so a 20-character
        // name becomes 16 characters.
        return tabnames.get(position).length()<16?tabnames.get(position):tabnames.get(position).substring(0,14)+"..";
    }
}
