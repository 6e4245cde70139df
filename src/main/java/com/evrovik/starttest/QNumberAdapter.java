/*
 * Fills a grid cell for each QNumberData with its question number, tints the number by the data's
 * colour code and draws a marked circle behind it when its status is non-zero.
 */
package com.evrovik.starttest;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovik.Evrovik.R;
import com.evrovik.data.QNumberData;

import java.util.ArrayList;

public class QNumberAdapter extends BaseAdapter {
	/**
	 * There is one ARGB row per colour code 0 to 6, alpha first; code 3 gives argb(255, 76, 175,
	 * 80).
	 */
	int[][] bcol = { { 255, 189, 189, 189 }, { 255, 122, 122, 122 },
			{ 97, 236, 243, 74 }, { 255, 76, 175, 80 }, { 255, 239, 83, 80 },
			{ 255, 102, 187, 106 }, { 255, 122, 122, 122 } };
	private LayoutInflater mInflater;
	ArrayList<QNumberData> mArr;
	Context mContext;

	public QNumberAdapter(Context context, ArrayList<QNumberData> arr) {
		mContext = context;
		mArr = arr;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mArr.size();
	}

	@Override
	public Object getItem(int position) {
		return mArr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gv_qnumber, parent, false);
		}
		TextView tvqnumber = (TextView) convertView
				.findViewById(R.id.tvqnumber);
		RelativeLayout llGrid = (RelativeLayout) convertView
				.findViewById(R.id.llgrid);
		try {

			tvqnumber.setText(Integer.toString(mArr.get(position).getQnum()));
			int index = mArr.get(position).getCol();
			// A code outside 0 to 6 throws inside the try; the exception is printed and the cell
			// keeps the text colour it already had.
			tvqnumber.setTextColor(Color.argb(bcol[index][0], bcol[index][1],
					bcol[index][2], bcol[index][3]));

			// A non-zero status draws the marked circle behind the number; a reused cell loses it.
			if (mArr.get(position).getstatus() != 0) {
				// getDrawable with a theme argument exists from Lollipop on; older versions use
				// the one-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					llGrid.setBackground(mContext.getResources().getDrawable(
							R.drawable.markedcircle, null));
				else
					llGrid.setBackground(mContext.getResources().getDrawable(
							R.drawable.markedcircle));
			} else {
				llGrid.setBackground(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
