package com.evrovik.landing;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Headless fragment (tag "LoaderFragment") that runs LoadPagerAsyncTask for MainActivity. It is
 * retained across configuration changes, so a load started before a rotation is delivered to the
 * new MainActivity.
 */
public class LoaderFragmnet extends Fragment {

    public LoaderFragmnet() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Starts loading the pager data described by arg (see MainActivity.useLoader). activity is
     * passed in because this fragment may not be attached yet right after it was added.
     */
    public void loadPagerData(Activity activity, Bundle arg, FragmentManager fm) {
        new LoadPagerAsyncTask(this, activity.getApplicationContext(), arg, fm).execute();
    }

    /**
     * Called by LoadPagerAsyncTask with its MainPagerData; hands it to the attached MainActivity.
     */
    public void LoadBack(Object result) {
        Activity activity = getActivity();
        if (activity instanceof MainActivity && !activity.isFinishing()) {
            ((MainActivity) activity).setAdapter(result);
        }
    }
}
