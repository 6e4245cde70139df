/*
 * Carries a fixed set of values handed around together with a MainPagerAdapter: the adapter, a
 * list of exam names, a user ID, a count, two profile strings, a name and an action string. Every
 * field is final and set once by the constructor, and only getters follow.
 */
package com.evrovik.data;

import com.evrovik.landing.MainPagerAdapter;

import java.util.ArrayList;

public class MainPagerData {

    private final MainPagerAdapter adapter;
    private final ArrayList<String> examnames;
    private final String userid;
    private final int ncount;
    private final String web_profile;
    private final String profile;
    private final String name;
    private final String action;

    public MainPagerData(MainPagerAdapter adapter,
                         ArrayList<String> examnames,
                         String userid,
                         int ncount,
                         String wprofile,
                         String profile,
                         String name,
                         String action) {

        this.adapter = adapter;
        // The list reference is stored as passed, not copied, so later changes the caller makes to
        // it show through getExamnames.
        this.examnames = examnames;
        this.userid = userid;
        this.ncount = ncount;
        // The wprofile argument is stored as web_profile and is read back through getWeb_profile.
        this.web_profile = wprofile;
        this.profile = profile;
        this.name = name;
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public MainPagerAdapter getAdapter() {
        return adapter;
    }

    public ArrayList<String> getExamnames() {
        return examnames;
    }

    public String getUserid() {
        return userid;
    }

    public int getNcount() {
        return ncount;
    }

    public String getWeb_profile() {
        return web_profile;
    }

    public String getProfile() {
        return profile;
    }

    public String getName() {
        return name;
    }
}
