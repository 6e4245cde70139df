package com.evrovik.instruction;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Tabs depend on the "type" extra: type 0 gives three pages, types 1 and 2 (which the activity
 * handles alike) only the review overview, any other value none.
 */
public class IPagerAdapter extends FragmentStatePagerAdapter {

    private Bundle bundle;

    private ArrayList<String> title;

    public IPagerAdapter(FragmentManager fm, Bundle bundle) {
        super(fm);
        this.bundle = bundle;
        title = new ArrayList<>();
        if(bundle.getInt("type")==0) {
            title.add("OVERVIEW");
            title.add("SYLLABUS");
            title.add("INSTRUCTIONS");
        }
        else if(bundle.getInt("type")==1 || bundle.getInt("type")==2){
            title.add("OVERVIEW");
        }
    }

    @Override
    public Fragment getItem(int position) {

        // Positions outside 0 to 2 return this empty Fragment.
        Fragment fragment= new Fragment();

        switch(position){
            case 0:
                // For a type other than 0, 1 or 2, position 0 keeps the plain Fragment, which still
                // gets the bundle.
                if(bundle.getInt("type")==0){
                    fragment = new OverViewFragment();
                }
                else if(bundle.getInt("type")==1 || bundle.getInt("type")==2){
                    fragment = new ReviewOverViewFragment();
                }

                // Every page receives the same bundle the activity was started with.
                fragment.setArguments(bundle);
                break;
            case 1:
                fragment = new SyllabusFragment();
                fragment.setArguments(bundle);
                break;
            case 2:
                fragment = new InstructionFragment();
                fragment.setArguments(bundle);
                break;
            default:
                break;
        }

        return fragment;
    }

    @Override
    public int getCount()
    {
        return title.size();
    }

    @Override
    public CharSequence getPageTitle(int position){
        // A position past the title list throws IndexOutOfBoundsException; getCount keeps the
        // pager inside it.
        return title.get(position);
    }
}
