/*
 * Builds one calendar page. onCreateView saves the parent container and hands a new FrameLayout to
 * populateViewForOrientation. That method inflates fragment_calendar, sets its RecyclerView up as
 * a seven-span vertical staggered grid fed by a new CalendarAdapter, and adds the result to the
 * frame.
 */
package com.evrovik.attendance;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrovik.Evrovik.R;

public class CalendarFragment extends Fragment {

    private ViewGroup container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This has to happen before populateViewForOrientation, which reads the field as the
        // inflation parent.
        this.container = container;
        FrameLayout frameLayout = new FrameLayout(getActivity());
        populateViewForOrientation(inflater, frameLayout);
        return frameLayout;
    }
    private void populateViewForOrientation(LayoutInflater inflater, FrameLayout frameLayout) {
        // Clears earlier content so that a repeat call does not stack a second calendar in the
        // frame.
        frameLayout.removeAllViewsInLayout();
        // attachToRoot is false because the view is added to the frame below, not to container.
        View rootView = inflater.inflate(
                R.layout.fragment_calendar, container, false);

        RecyclerView rvCalendar =(RecyclerView) rootView.findViewById(R.id.rvCalendar);
        // There are seven spans, one for each weekday column that CalendarAdapter produces.
        StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(7,StaggeredGridLayoutManager.VERTICAL);
        sglm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

        rvCalendar.setItemAnimator(new DefaultItemAnimator());
        // The adapter's item count never changes, so a fixed size holds.
        rvCalendar.setHasFixedSize(true);
        rvCalendar.setLayoutManager(sglm);
        rvCalendar.setAdapter(new CalendarAdapter());

        frameLayout.addView(rootView);
    }

}
