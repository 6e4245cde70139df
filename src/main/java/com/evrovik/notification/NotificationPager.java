/*
 * Supplies a two-page swipe adapter of notification fragments: page 0 shows new notifications and
 * page 1 the previously read ones. Each page gets its data through fragment arguments. Each built
 * fragment is recorded so callers can look it up by position.
 */
package com.evrovik.notification;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import org.json.JSONArray;

public class NotificationPager extends FragmentStatePagerAdapter {

    private boolean parent;
    private String token=null;
    private JSONArray newNotifications;
    private JSONArray pastNotifications;
    /**
     * Maps each page position to the fragment most recently built for it by getItem. A lookup for
     * a position not yet built returns null.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public NotificationPager(FragmentManager fm, String token, boolean parent, JSONArray newNotifications, JSONArray pastNotifications){
        super(fm);
        this.token=token;
        this.parent = parent;
        this.newNotifications = newNotifications;
        this.pastNotifications = pastNotifications;
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment=new NotificationFragmentView();
        Bundle bundle=new Bundle();
        bundle.putString("token",token);
        bundle.putInt("position",position);
        bundle.putBoolean("parent",parent);
        // Any position other than 0 gets the past list. The arrays travel as JSON text because a
        // Bundle cannot hold a JSONArray.
        if(position == 0)
            bundle.putString("data",newNotifications.toString());
        else
            bundle.putString("data",pastNotifications.toString());

        fragment.setArguments(bundle);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "New" : "Previously Read";
    }
}
