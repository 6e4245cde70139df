/*
 * Shows the question numbers of one tab as a grid and reports a tapped number to the host
 * activity. onCreateView reads the per-tab counts, colour codes, statuses and tab index from the
 * arguments once. populateViewForOrientation then builds the grid from them, both at creation and
 * again after a configuration change.
 */
package com.evrovik.starttest;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.evrovik.Evrovik.R;
import com.evrovik.data.QNumberData;
import com.evrovik.model.Communicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class QNumberFragment extends Fragment implements AdapterView.OnItemClickListener {
	GridView gvQNumber;
	Communicator comm;
	QNumberAdapter qNumberAdapter;
	Context context;
	ArrayList<QNumberData> arr;
	JSONArray qCount;
	int tab;
	ArrayList<Integer> col;
	ArrayList<Integer> status;
	ViewGroup container = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The container is kept for layout parameters when the grid is inflated again after a
		// configuration change.
		this.container = container;
		comm = (Communicator) getActivity();
		Bundle args = getArguments();
		try {
			// JSON array of per-tab question counts, e.g. [10,15,5]. If parsing fails,
			// qCount is left unset.
			qCount = new JSONArray(args.getString("qcount"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		col = args.getIntegerArrayList("colour");
		status = args.getIntegerArrayList("status");
		tab = args.getInt("Tab");
		context = getActivity().getApplicationContext();
		FrameLayout frameLayout = new FrameLayout(getActivity());
		populateViewForOrientation(inflater, frameLayout);
		return frameLayout;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout frameLayout = (FrameLayout) getView();
		if (frameLayout != null) {
			frameLayout.destroyDrawingCache();
		}
		populateViewForOrientation(inflater, frameLayout);
	}

	private void populateViewForOrientation(LayoutInflater inflater,
			FrameLayout frameLayout) {
		frameLayout.removeAllViewsInLayout();
		View rootView = inflater.inflate(R.layout.fragment_qnumber, container,
				false);
		gvQNumber = (GridView) rootView.findViewById(R.id.questionsgrid);
		setQNumber(tab);
		gvQNumber.setOnItemClickListener(this);
		frameLayout.addView(rootView);
	}

	/**
	 * Numbers are global across tabs, and the counts of earlier tabs give the offset: with counts
	 * [10,15,5], tab 1 shows 11 to 25 and reads colour and status at indexes 10 to 24.
	 */
	private void setQNumber(int tab) {
		int qnum = 0;
		arr = new ArrayList<QNumberData>();

		// A JSON error stops the filling, and the grid shows the numbers added up to that point.
		try {
			for (int i = 0; i < tab; i++)
				qnum += qCount.getInt(i);
			for (int i = 1; i <= qCount.getInt(tab); i++)
				arr.add(new QNumberData(qnum + i, col.get(qnum + i - 1), status
						.get(qnum + i - 1)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		qNumberAdapter = new QNumberAdapter(context, arr);
		gvQNumber.setAdapter(qNumberAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The host gets the zero-based global index, so tapping 11 sends 10.
		comm.respond("KILLANDCHANGE", 0, arr.get(position).getQnum() - 1);
	}
}
