/*
 * Shows an overlay of floating buttons over the test: a mark toggle, a question-grid button and an
 * end-test button, each with a text row that acts the same way. Every tap becomes one of four
 * command strings passed to the host activity through Communicator, and the fragment does nothing
 * else itself.
 */
package com.evrovik.starttest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovik.Evrovik.R;
import com.evrovik.model.Communicator;
import com.evrovik.view.FloatingActionButton;

public class FloatingFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_floating, container,
				false);
		// Arguments must be set before the view is created; status 0 offers Mark on a red button,
		// and any other value offers Unmark on an amber one.
		Bundle args = getArguments();
		int status = args.getInt("status");
		RelativeLayout rl = (RelativeLayout) rootView
				.findViewById(R.id.rlfloating);
		LinearLayout mainlayout = (LinearLayout) rootView
				.findViewById(R.id.mainlayout);
		LinearLayout nPanel = (LinearLayout) rootView.findViewById(R.id.npanel);
		LinearLayout endTest = (LinearLayout) rootView
				.findViewById(R.id.end_test);
		TextView tvmainButton = (TextView) rootView
				.findViewById(R.id.tvMainButton);
		TextView tvpanel = (TextView) rootView.findViewById(R.id.tvpanel);
		TextView tvsubmit = (TextView) rootView.findViewById(R.id.tvsubmit);

		FloatingActionButton fabbready = (FloatingActionButton) rootView
				.findViewById(R.id.fabbready);
		ImageView fabbreadyicon = (ImageView) rootView
				.findViewById(R.id.fabbreadyicon);

		FloatingActionButton fabgrid = (FloatingActionButton) rootView
				.findViewById(R.id.fabgrid);
		ImageView fabgridicon = (ImageView) rootView
				.findViewById(R.id.fabgridicon);
		fabgrid.setBackground(R.drawable.fab_background_green);
		fabgridicon.setImageResource(R.drawable.ic_navigation);

		FloatingActionButton fabendTest = (FloatingActionButton) rootView
				.findViewById(R.id.fabend);
		ImageView fabendTesticon = (ImageView) rootView
				.findViewById(R.id.fabendicon);
		fabendTest.setBackground(R.drawable.fab_background_red);
		fabendTesticon.setImageResource(R.drawable.ic_submit_test);

		if (status == 0) {
			tvmainButton.setText("Mark");
			fabbready.setBackground(R.drawable.fab_background_red);
			fabbreadyicon.setImageResource(R.drawable.ic_mark);
		} else {
			tvmainButton.setText("Unmark");
			fabbready.setBackground(R.drawable.fab_background_amber);
			fabbreadyicon.setImageResource(R.drawable.ic_unmark);
		}

		// These five views get the grow animation; the mark button is shown without one.
		setAnimation(fabgrid);
		setAnimation(fabendTest);
		setAnimation(tvpanel);
		setAnimation(tvmainButton);
		setAnimation(tvsubmit);

		fabbready.setOnClickListener(this);
		fabendTest.setOnClickListener(this);
		fabgrid.setOnClickListener(this);
		// The background layout and the three label rows get listeners too, so onClick must handle
		// their ids as well as the buttons' ids.
		rl.setOnClickListener(this);
		mainlayout.setOnClickListener(this);
		nPanel.setOnClickListener(this);
		endTest.setOnClickListener(this);
		return rootView;
	}

	/**
	 * A fresh Animation is loaded on each call, so each view runs its own instance.
	 */
	private void setAnimation(View view) {
		Animation animation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.grow);
		view.startAnimation(animation);
	}

	@Override
	public void onClick(View v) {
		// The host must implement Communicator or this cast throws. A button and its label row
		// send the same command, and the two int arguments are always 0.
		Communicator comm = (Communicator) getActivity();
		switch (v.getId()) {
		case R.id.fabbready:
		case R.id.mainlayout:
			comm.respond("KILLANDMARK", 0, 0);
			break;
		case R.id.rlfloating:
			comm.respond("KILLME", 0, 0);
			break;
		case R.id.npanel:
		case R.id.fabgrid:
			comm.respond("KILLANDGRID", 0, 0);
			break;
		case R.id.end_test:
		case R.id.fabend:
			comm.respond("KILLANDEND", 0, 0);
			break;

		default:
			break;
		}

	}
}
