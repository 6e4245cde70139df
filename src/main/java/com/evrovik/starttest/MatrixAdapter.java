/*
 * Shows one row of a checkbox matrix, with one cell per entry of checked. Each change is written
 * into a flat answer list shared by all rows, and the whole list is then handed to TestFragment.
 * The row number mRow picks which slice of that list this adapter writes.
 */
package com.evrovik.starttest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.evrovik.Evrovik.R;

import java.util.ArrayList;

public class MatrixAdapter extends BaseAdapter implements View.OnClickListener {
	ArrayList<Boolean> checked;
	int leftside;
	private LayoutInflater mInflater;
	int mRow;
	ArrayList<Integer> mAnswers;
	TestFragment mFragment;
	private Context mContext;

	public MatrixAdapter(Context context, ArrayList<Boolean> checked,
			int row, ArrayList<Integer> answers, TestFragment fragment,
			int leftside) {
		this.leftside = leftside;
		this.checked = checked;
		mAnswers = answers;
		mFragment = fragment;
		mContext = context;
		mRow = row;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return checked.size();
	}

	@Override
	public Object getItem(int position) {
		return checked.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.matrix_checkbox, parent,
					false);
		}
		final CheckBox cb = (CheckBox) convertView.findViewById(R.id.cbmatrix);
		RelativeLayout rl = (RelativeLayout) convertView
				.findViewById(R.id.rlcheck);
		try {

			// A reused cell still has the listener of the cell it showed before; setChecked must
			// not write that cell's answer.
			cb.setOnCheckedChangeListener(null);
			if (checked.get(position))
				cb.setChecked(true);
			else
				cb.setChecked(false);
			// Cells are labelled from 'p' on by position: 0 gives p, 1 gives q, 2 gives r.
			char[] chars = { 'p' };
			chars[0] += position;
			cb.setText(new String(chars));

			// First use fills (leftside + 1) * columns zeros, e.g. leftside 3 with 4 columns gives
			// 16, so mRow must stay within 0..leftside.
			if (mAnswers.size() == 0)
				for (int i = 0; i <= leftside; i++)
					for (int j = 0; j < checked.size(); j++)
						mAnswers.add(0);

			// Tapping the surrounding layout goes through onClick, which clicks the checkbox kept
			// in its tag.
			rl.setTag(cb);
			rl.setOnClickListener(this);

			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The list is row-major: row 2 with 4 columns puts position 1 at 2 * 4 + 1 =
					// 9, and that cell stores 1 when checked and 0 when not.
					int index = mRow * checked.size() + position;
					for (int i = 0; i < checked.size(); i++)
						if (isChecked)
							mAnswers.set(index, 1);
						else
							mAnswers.set(index, 0);
					// The full list, not just the changed cell, is passed back on each change.
					mFragment.Adapterrespond("update ans", mAnswers);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// performClick toggles the box, which fires the listener set in getView just as a direct
		// tap would.
		CompoundButton cb = (CompoundButton) v.getTag();
		cb.performClick();
	}
}
