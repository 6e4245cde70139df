/*
 * Shows the end-of-test summary as a full-screen dialog. populateViewForOrientation reads the
 * answer counts and remaining time from the arguments, draws three of the counts as pie slices and
 * lists all four through DialogAdapter. The result goes into a FrameLayout that onCreateView
 * returns and onConfigurationChanged refills. The back button and the back key close the dialog
 * only while time remains, and submitting is passed to the host activity through Communicator.
 */
package com.evrovik.starttest;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrovik.Evrovik.R;
import com.evrovik.data.ExamData;
import com.evrovik.model.Communicator;
import com.evrovik.view.PieChart;

import java.util.ArrayList;
import java.util.List;

public class EndDialog extends DialogFragment implements View.OnClickListener,
		DialogInterface.OnKeyListener {
	TextView tvDuration;
	TextView tvHead;
	TextView tvtitle;
	Bundle bundle;
	ViewGroup container = null;
	long remainingTime;

	/**
	 * Rebuilds the summary inside the existing frame so that the layout for the new configuration
	 * is inflated; getView is the frame that onCreateView returned.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout frameLayout = (FrameLayout) getView();
		populateViewForOrientation(inflater, frameLayout);
	}

	private void populateViewForOrientation(LayoutInflater inflater,
			FrameLayout frameLayout) {
		// The summary built for the former configuration goes first, so only one is shown.
		frameLayout.removeAllViewsInLayout();
		View rootView = inflater.inflate(R.layout.dialog_endtest, container,
				false);
		ProgressBar spinner = (ProgressBar) rootView
				.findViewById(R.id.progressBar);
		spinner.setVisibility(View.GONE);
		Button dbback = (Button) rootView.findViewById(R.id.dbback);
		Button dbsubmit = (Button) rootView.findViewById(R.id.dbsubmit);
		ImageView ivOnpie = (ImageView) rootView.findViewById(R.id.ivOnpie);
		ivOnpie.setImageResource(R.drawable.broken_egg);
		getDialog().setOnKeyListener(this);
		dbback.setOnClickListener(this);
		dbsubmit.setOnClickListener(this);
		Bundle args = getArguments();
		// With no time left the back button is hidden, and onKey also swallows the back key.
		remainingTime = args.getLong("remaining_time");
		if (remainingTime <= 0)
			dbback.setVisibility(View.GONE);
		// Each count is scaled by 360 here and divided by 360 again below, so the row text is the
		// count cut to a whole number, e.g. 2.5f gives "2".
		float attempted = args.getFloat("attempted") * 360;
		float unvisited = args.getFloat("unvisited") * 360;
		float marked = args.getFloat("marked") * 360;
		float unattempted = args.getFloat("unattempted") * 360;
		List<ExamData> mData = new ArrayList<ExamData>();
		ExamData attemptedData = new ExamData("ATTEMPTED", Integer
				.toString((int) (attempted / 360)), null, null, 0, null, null,
				null, null, null);
		mData.add(attemptedData);
		ExamData unattemptedData = new ExamData("UNATTEMPTED", Integer
				.toString((int) (unattempted / 360)), null, null, 1, null,
				null, null, null, null);
		mData.add(unattemptedData);
		ExamData unvisitedData = new ExamData("UNVISITED", Integer
				.toString((int) (unvisited / 360)), null, null, 2, null, null,
				null, null, null);
		mData.add(unvisitedData);
		ExamData markedData = new ExamData("MARKED", Integer.toString((int) (marked / 360)),
				null, null, 3, null, null, null, null, null);
		mData.add(markedData);

		// Total is the sum of the three raw counts; marked questions are listed but take no slice.
		float total = (attempted + unattempted + unvisited) / 360;

		// Each ratio is a sweep in degrees, and each slice starts where the one before ended:
		// counts 6, 3 and 1 give a total of 10, sweeps of 216, 108 and 36, and starts at 270, 486
		// and 594.
		float attemptedRatio = attempted / total;
		float unattemptedRatio = unattempted / total;
		float unvisitedRatio = unvisited / total;

		float startAngle = 270;

		PieChart pie = (PieChart) rootView.findViewById(R.id.Pie);

		Animation animation = AnimationUtils.loadAnimation(getActivity()
				.getApplicationContext(), R.anim.abc_slide_in_top);
		pie.startAnimation(animation);

		pie.addItem("ATTEMPTED", startAngle, attemptedRatio,
				Color.parseColor("#4caf50"));
		startAngle += attemptedRatio;
		pie.addItem("UNATTEMPTED", startAngle, unattemptedRatio,
				Color.parseColor("#ffc107"));
		startAngle += unattemptedRatio;
		pie.addItem("UNVISITED", startAngle, unvisitedRatio,
				Color.parseColor("#9e9e9e"));
		
		RecyclerView rvStats = (RecyclerView) rootView
				.findViewById(R.id.rvstats);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		rvStats.setLayoutManager(llm);
		DialogAdapter stats = new DialogAdapter(getActivity(), mData);
		rvStats.setAdapter(stats);
		frameLayout.addView(rootView);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null) {
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.container = container;
		// The title feature must be requested before the dialog's content is set, which happens
		// after this method returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		FrameLayout frameLayout = new FrameLayout(getActivity());
		populateViewForOrientation(inflater, frameLayout);
		return frameLayout;
	}

	@Override
	public void onClick(View view) {
		// The host activity must implement Communicator; submit sends "submit_test" with 0 and 1
		// and does not dismiss the dialog itself.
		if (view.getId() == R.id.dbback)
			getDialog().dismiss();
		else if (view.getId() == R.id.dbsubmit)
			((Communicator) getActivity()).respond("submit_test", 0, 1);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Returning true consumes the back key once time has run out; false lets the dialog cancel
		// as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (remainingTime <= 0)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}
}
