package com.evrovik.starttest;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovik.Evrovik.R;
import com.evrovik.data.ExamData;

import java.util.List;

/**
 * Lists one row per status in the end-of-test summary: label, count and a colour swatch picked by
 * the row's status.
 */
public class DialogAdapter extends RecyclerView.Adapter<DialogAdapter.DialogViewHolder>
		implements View.OnClickListener {
	/**
	 * Indexed by getexamStatus(); EndDialog passes 0 to 3, so these colours match its pie slices.
	 * Any other value throws and is swallowed by the catch below.
	 */
	String[] bcol = { "#4caf50", "#ffc107", "#9e9e9e", "#46bfbd", "#ef5350" };

	private List<ExamData> mData;
	private FragmentActivity mContext;

	public DialogAdapter(FragmentActivity context, List<ExamData> data) {
		mData = data;
		mContext = context;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	@Override
	public void onBindViewHolder(DialogViewHolder viewHolder, int position) {
		// A failure is only logged. Views set before it show the new row; later ones keep what the
		// recycled holder last showed.
		try {
			viewHolder.tvTitle.setText(mData.get(position).getexamName());
			viewHolder.tvCount.setText(mData.get(position).getexamDate());
			if (mData.get(position).getDate() != null)
				viewHolder.tvMarks.setText(mData.get(position).getDate());
			else
				viewHolder.tvMarks.setText("--");
			// Read from the app's assets on every bind; a missing file throws and stops binding
			// for that row.
			Typeface custom_font = Typeface.createFromAsset(mContext.getAssets(),
					"Fonts/FacitWeb.ttf");
			viewHolder.tvTitle.setTypeface(custom_font);
			viewHolder.tvMarks.setTypeface(custom_font);
			viewHolder.ivIcon.setBackgroundColor(Color.parseColor(bcol[mData
					.get(position).getexamStatus()]));
			viewHolder.cvList.setTag(position);
			viewHolder.cvList.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public DialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.rv_dialog, parent, false);
		view.setTag(viewType);
		return new DialogViewHolder(view);
	}

	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public static class DialogViewHolder extends RecyclerView.ViewHolder {
		// Your holder should contain a member variable
		// for any view that will be set as you render a row
		protected TextView tvTitle;
		protected TextView tvMarks;
		protected TextView tvCount;
		protected ImageView ivIcon;
		protected CardView cvList;

		// We also create a constructor that accepts the entire item row
		// and does the view lookups to find each subview
		public DialogViewHolder(View view) {
			// Stores the itemView in a public final member variable that can be
			// used
			// to access the context from any ViewHolder instance.
			super(view);

			// Title and icon use framework ids, so rv_dialog must declare android:id/title and
			// android:id/icon.
			tvTitle = (TextView) view.findViewById(android.R.id.title);
			tvMarks = (TextView) view.findViewById(R.id.tvdata);
			tvCount = (TextView) view.findViewById(R.id.tvdata1);
			ivIcon = (ImageView) view.findViewById(android.R.id.icon);
			cvList = (CardView) view.findViewById(R.id.card_view);

		}

	}
}
