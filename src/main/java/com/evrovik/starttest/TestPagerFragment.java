/*
 * Builds a ViewPager with one tab for each subject, using the per-subject question counts, colour
 * codes and statuses from the fragment arguments. It then opens the tab that holds the current
 * question.
 */
package com.evrovik.starttest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrovik.Evrovik.R;
import com.evrovik.model.DepthPageTransformer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TestPagerFragment extends Fragment {
	TestViewPagerAdapter mAdapter;
	JSONArray qCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_testpager, container,
				false);
		Bundle b = getArguments();
		try {
			qCount = new JSONArray(b.getString("qcount"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<Integer> colourcoding = b.getIntegerArrayList("colour"), status = b
				.getIntegerArrayList("status");
		String subjectstab = b.getString("subjects");

		// The 0-based question index is converted to a 1-based position and counts are subtracted
		// until it fits. With qcount [10, 15, 5] and current 12, position 13 exceeds 10 and
		// becomes 3, which fits within 15, so tab 1 opens. If the position runs past the total,
		// tab 0 is kept.
		int current_question = b.getInt("current") + 1, current_tab = 0;
		for (int i = 0; i < qCount.length(); i++) {
			try {
				if (current_question <= qCount.getInt(i)) {
					current_tab = i;
					break;
				} else {
					current_question -= qCount.getInt(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.testpager);

		mAdapter = new TestViewPagerAdapter(fragmentManager, qCount,
				colourcoding, status, subjectstab);
		viewPager.setPageTransformer(true, new DepthPageTransformer());
		viewPager.setAdapter(mAdapter);
		viewPager.setCurrentItem(current_tab);
		return rootView;
	}
}
