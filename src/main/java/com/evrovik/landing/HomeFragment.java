/*
 * Shows exam and test cards in a two-column staggered list, built from JSON arrays that arrive in
 * the fragment arguments. onCreateView reads the arguments, attaches an empty HomeAdapter and
 * starts LongTimeConsumingOperation. That task runs cardData off the main thread to turn the
 * "exams" array into ExamData rows, then copies them into mData and notifies the adapter.
 * Pull-to-refresh does not rebuild the rows here: it asks the hosting activity, through
 * DrawerInterface, to refresh, or shows a Snackbar when offline. A finished test returned with
 * request code 0 relabels its card as Attempted.
 */
package com.evrovik.landing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.evrovik.Evrovik.R;
import com.evrovik.data.ExamData;
import com.evrovik.model.AdapterComm;
import com.evrovik.model.DrawerInterface;
import com.evrovik.view.DividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,AdapterComm {
	/**
	 * The list passed to HomeAdapter. onPostExecute clears and refills it in place, rather than
	 * assigning a new list to the field, and then calls notifyDataSetChanged.
	 */
	List<ExamData> mData = new ArrayList<>();
	/**
	 * The rows cardData built off the main thread, put into mData by onPostExecute.
	 */
	List<ExamData> rows = new ArrayList<>();
	HomeAdapter madapter = null;
	RecyclerView gvTests;
	JSONArray test_series = null;
	JSONArray exam;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	Context base;
	String imagePath;
	String exam_name;
	String exam_code;
	/**
	 * Replaced in onCreateView by the "token" argument and passed on to the adapter.
	 */
	String token = "";
	private String subtype;
	ProgressBar pbspinner;
	/**
	 * Holds 200 until onCreateView replaces it with the platform short animation time; crossfade
	 * uses it.
	 */
	int mShortAnimationDuration = 200;

	@Override
	public void onActivityResult(int requestCode,
	                             int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result Intent must carry a "bundle" extra with "test_status" and "position". A
		// missing extra or key throws inside the try and is only logged, so the list stays as it
		// was.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				try {
					Bundle b = data.getBundleExtra("bundle");
					if (b.getString("test_status").contentEquals("Finished")) {
						int pos = b.getInt("position");
						// Only a "Finished" status relabels the card, and the relabelling goes
						// through the adapter at the returned position.
						madapter.change(pos, "Attempted");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_home, container, false);

		// Replaces the 200 ms default so that fades match the platform's short animation time.
		mShortAnimationDuration =  getResources().getInteger(android.R.integer.config_shortAnimTime);
		Bundle bundle = getArguments();

		// getArguments must have been set by whoever created the fragment, because every field
		// below is read from it.
		exam_name = bundle.getString("exam_name");
		exam_code = bundle.getString("exam_code");
		token = bundle.getString("token");
		subtype = bundle.getString("subtype");


		// Builds the private "imageDir" directory path with a trailing slash, so a file name can
		// be appended straight to it; LoadPagerAsyncTask builds the same path.
		base = getActivity().getApplicationContext();
		ContextWrapper cw = new ContextWrapper(base);
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		imagePath = directory.getAbsolutePath() + "/";

		try {
			test_series = new JSONArray(bundle.getString("market"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// If parsing fails, exam stays null; cardData then throws inside its try and ends with
			// only the placeholder row.
			exam = new JSONArray(bundle.getString("exams"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		pbspinner = (ProgressBar) rootView.findViewById(R.id.progressBar);

		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.homeswipe);
		// The four colors the refresh spinner cycles through while refreshing.
		mSwipeRefreshLayout.setColorSchemeColors(Color.parseColor("#03a9f4"), Color.parseColor("#4caf50"),Color.parseColor("#ffc107"), Color.parseColor("#f44336"));

		gvTests = (RecyclerView) rootView.findViewById(R.id.gvTests);
		// Two vertical columns. Moving items between spans lets cards of differing heights shift
		// across columns to close gaps.
		StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
		sglm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
		gvTests.setItemAnimator(new DefaultItemAnimator());
		gvTests.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
		gvTests.setHasFixedSize(true);
		gvTests.setLayoutManager(sglm);

		if (getActivity() != null) {
			// The fragment itself is passed as the AdapterComm callback, which is how
			// Adapterrespond receives adapter messages; "parent" defaults to false.
			madapter = new HomeAdapter(this,getActivity(),mData, new ArrayList<com.evrovik.data.MarketData>(), token,bundle.getBoolean("parent",false));
			gvTests.setAdapter(madapter);
			// The adapter is attached empty. The rows are built in the background, and
			// onPostExecute puts them into mData and notifies the adapter on the main thread.
			new LongTimeConsumingOperation().execute("refresh");
		}

		mSwipeRefreshLayout.setOnRefreshListener(this);

		return rootView;
	}

	/**
	 * Declared as an inner class so it can use the fragment's fields: rows in the background, and
	 * mData, madapter and pbspinner on the main thread.
	 */
	public class LongTimeConsumingOperation extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before doInBackground, so the spinner is visible while the
			// rows are built.
			pbspinner.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... params) {
			// Only "refresh" rebuilds the rows. Any other parameter just shows and hides the
			// spinner and is returned unchanged.
			if (params[0].contentEquals("refresh"))
				cardData();
			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only a "refresh" run swaps in the new rows; this is the only place mData changes,
			// and it runs on the main thread.
			if (result.contentEquals("refresh")) {
				mData.clear();
				mData.addAll(rows);
				madapter.notifyDataSetChanged();
			}
			pbspinner.setVisibility(View.GONE);
		}
	}

	/**
	 * A string entry in "exams" becomes a heading row with colstatus -1. After the first row is in
	 * rows, later records are added straight to rows in source order. Before that, they are
	 * sorted into Live, Upcoming or Past buckets. Any exception stops the loop, and the records
	 * handled so far are kept.
	 */
	private void cardData() {
		// Labels for the heading rows, matched by index to the order Live, Upcoming, Past in which
		// the buckets are added to mDataList.
		String[] examstype = new String[]{"Live","Upcoming","Past"};
		ArrayList<ArrayList<ExamData>> mDataList = new ArrayList<>();
		ArrayList<ExamData> mDataLive = new ArrayList<>();
		ArrayList<ExamData> mDataUpcoming = new ArrayList<>();
		ArrayList<ExamData> mDataPast = new ArrayList<>();
		// A new list each run, so rows from an earlier run never mix in; mData sees the result
		// only in onPostExecute.
		rows = new ArrayList<>();

		try {
			for (int i = 0; i < exam.length(); i++) {
				if (exam.get(i) instanceof String) {
					// A heading row: "null" fills every unused field, and colstatus -1 marks it as
					// a heading.
					rows.add(add(exam.getString(i), "null", "null", "null", -1, "null", "null", "null","null","null"));
				} else {
					JSONObject record = exam.getJSONObject(i);
					// Record keys are numeric strings: "1" name, "2" status text, "3" schedule or
					// duration, "4" syllabus, "5" test id, and "6" and "7" analysis and review
					// flags.
					String examname = record.getString("1");
					String examDate;
					String day;
					String month;
					String time;
					String starttime = "No Start time";
					String endtime = "No end time";
					int colstatus;
					int reviewstatus;
					int analysisstatus = 10;
					// Both flags must be present to be read. Otherwise reviewstatus is 1 and
					// analysisstatus stays 10, which is not the 11 that getCol and getReviewString
					// treat as analysis available.
					if (!record.isNull("6") && !record.isNull("7")) {
						analysisstatus = record.getInt("6");
						reviewstatus = record.getInt("7");
					} else {
						reviewstatus = 1;
					}
					if (record.get("3") instanceof JSONArray) {
						JSONArray date = record.getJSONArray("3");
						// Element 4 of the array is appended to both the start and the end text.
						starttime = date.getString(0)+" "+date.getString(4);
						endtime = date.getString(1)+" "+date.getString(4);
						// Keeps hours and minutes and drops seconds: a start of "10:30:00 AM"
						// gives "10:30 AM", and with an end of "12:00:00 PM" the result is "Test
						// Window : 10:30 AM to 12:00 PM".
						String[] timeParts = date.getString(0).split(" ");
						String[] clockParts = timeParts[0].split(":");
						examDate = clockParts[0]+":"+clockParts[1]+" "+timeParts[1];
						timeParts = date.getString(1).split(" ");
						clockParts = timeParts[0].split(":");
						examDate = "Test Window : "+examDate+" to "+clockParts[0]+":"+clockParts[1]+" "+timeParts[1];

						time = date.getString(3);
						// Element 2 is split on "-" into day and month; for example, "15-03" gives
						// day "15" and month "03".
						String[] split = date.getString(2).split("-");
						day = split[0];
						month = split[1];
					} else {
						// A plain string is read as a duration. For "02:30:00", day becomes
						// "02:30" and month becomes "Hour". A value with no ":" throws on
						// split[1], and the outer catch ends the loop.
						examDate = record.getString("3");
						String[] split = record.getString("3").split(":");
						split[0] = split[0]+":"+split[1];
						split[1] = "Hour";
						day = split[0];
						month = split[1];
						time = examDate;
					}

					// Each inner array becomes its first entry in upper case followed by ":", then
					// each later entry on its own line. For example, ["physics","Optics","Waves"]
					// gives "PHYSICS:Optics\nWaves\n". Locale.ENGLISH keeps the upper-casing
					// independent of the device locale.
					StringBuilder syll = new StringBuilder();
					JSONArray syllabus = record.getJSONArray("4");
					for (int r = 0; r < syllabus.length(); r++) {
						JSONArray sub = syllabus.getJSONArray(r);
						for (int j = 0; j < sub.length(); j++) {
							if (j == 0) {
								syll.append(sub.getString(j).toUpperCase(Locale.ENGLISH)).append(":");
							} else {
								syll.append(sub.getString(j)).append("\n");
							}
						}
					}

					// Expects time to start "HH:MM". A part that is not numeric leaves 0 for that
					// part, while a string shorter than 5 characters throws and stops the whole
					// loop.
					String hh = time.substring(0, 2);
					String mm = time.substring(3, 5);
					int h = 0, m = 0;
					try {
						h = Integer.parseInt(hh);
						m = Integer.parseInt(mm);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					String col = record.getString("2");
					colstatus = getCol(col,reviewstatus,analysisstatus);

					String testID = record.getString("5");
					String testTime = "";
					// With h=2 and m=30 this gives " 2 hours and 30 minutes.\n"; with m=0 it gives
					// " 2 hours.\n".
					if (m == 0) {
						testTime = testTime + " " + h + " hours.\n";
					} else {
						testTime = testTime + " " + h + " hours and " + m + " minutes.\n";
					}

					// Once a heading row exists, records go straight into rows in order. Before
					// that, status 0 goes to Upcoming; 3, 7, 8 and 4 go to Live; 1, 5, 6 and 2 go
					// to Past.
					if (colstatus == 0) {
						if (rows.size() != 0) {
							rows.add(add(examname, examDate, day, month, colstatus, testTime, testID, syll.toString(),starttime,endtime));
						} else {
							mDataUpcoming.add(add(examname, examDate, day, month, colstatus, testTime, testID, syll.toString(),starttime,endtime));
						}
					} else if (colstatus == 1 || colstatus == 3 || colstatus == 5 || colstatus == 6 || colstatus == 7 || colstatus == 8) {
						// Finished states show review text instead of the date.
						String rastatus = getReviewString(reviewstatus, analysisstatus);
						if(rows.size() != 0){
							rows.add(add(examname,rastatus,day,month,colstatus,testTime,testID,syll.toString(),starttime,endtime));
						}else{ if(colstatus == 3 || colstatus == 7 || colstatus == 8)
							mDataLive.add(add(examname,rastatus,day,month,colstatus,testTime,testID,syll.toString(),starttime,endtime));
							else
							mDataPast.add(add(examname,rastatus,day,month,colstatus,testTime,testID,syll.toString(),starttime,endtime));
						}
					} else if (colstatus == 2 || colstatus == 4) {
						if(rows.size() != 0){
							rows.add(add(examname,"Attempt Now",day,month,colstatus,testTime,testID,syll.toString(),starttime,endtime));
						}else{if(colstatus == 2)
							mDataPast.add(add(examname,"Attempt Now",day,month,colstatus,testTime,testID,syll.toString(),starttime,endtime));
							else
							mDataLive.add(add(examname,"Attempt Now",day,month,colstatus,testTime,testID,syll.toString(),starttime,endtime));
						}
					} else {
						if (rows.size() != 0) {
							rows.add(add(examname, examDate, day, month, colstatus, testTime, testID, syll.toString(),starttime,endtime));
						} else {
							mDataLive.add(add(examname, examDate, day, month, colstatus, testTime, testID, syll.toString(),starttime,endtime));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Appended in the order Live, Upcoming, Past, each non-empty bucket after its heading row.
		// When subtype is not empty, bucketed records are not added at all.
		mDataList.add(mDataLive);
		mDataList.add(mDataUpcoming);
		mDataList.add(mDataPast);
		for(int j=0; j<3; j++) {
			if (mDataList.get(j).size() != 0 && subtype.contentEquals("")){
				rows.add(add(examstype[j], "null", "null", "null", -1, "null", "null", "null","null","null"));
				for (int i = 0; i < mDataList.get(j).size(); i++) {
					rows.add(mDataList.get(j).get(i));
				}
			}
		}

		// A single placeholder row with colstatus -2, so the list always has one row.
		if (rows.size() == 0) {
			rows.add(add("null", "null", "null", "null", -2, "null", "null", "null","null","null"));
		}
	}

	/**
	 * Analysis availability (11) wins over review availability (1), the same order that getCol
	 * checks.
	 */
	private String getReviewString(int reviewstatus, int analysisstatus) {
		if (analysisstatus == 11) {
			return "Review and see analysis";
		} else if (reviewstatus == 1) {
			return "Review Available";
		} else
			return "Attempted";
	}

	/**
	 * The status text is matched case-sensitively. "Submitted" gives 1, 6 or 5 and "attempted"
	 * gives 3, 8 or 7, depending on analysis 11, then review 1. "Upcoming" and any unknown text
	 * give 0, "Missed" gives 2, and "Live" and "unattempted" both give 4.
	 */
	private int getCol(String col,int reviewstatus, int analysisstatus) {

		int colstatus = 1;
		if (col.contentEquals("Submitted")) {
			if (analysisstatus == 11) {
				colstatus = 1;
			} else if (reviewstatus == 1) {
				colstatus = 6;
			} else {
				colstatus = 5;
			}
		} else if (col.contentEquals("attempted")) {
			if (analysisstatus == 11) {
				colstatus = 3;
			} else if (reviewstatus == 1) {
				colstatus = 8;
			} else
				colstatus = 7;
		} else {
			if (col.contentEquals("Upcoming") )
				colstatus = 0;
			else if (col.contentEquals("Missed"))
				colstatus = 2;
			else if (col.contentEquals("Live"))
				colstatus = 4;
			else if ( col.contentEquals("unattempted"))
				colstatus = 4;
			else
				colstatus = 0;
		}
		return colstatus;
	}

	private ExamData add(String examname, String examDate, String day, String month, int colstatus, String testTime, String testID, String syll,String starttime, String endtime) {
		return new ExamData(examname,examDate,day,month,colstatus,testTime,testID,syll,starttime,endtime);
	}

	@Override
	public void onRefresh() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Counts a network that is still connecting as connected.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		if (isConnected) {
			// Shows the spinner and leaves the reload to the activity's "sliderefresh" handling.
			mSwipeRefreshLayout.setRefreshing(true);
			((DrawerInterface) getActivity()).respond("sliderefresh", 0, 0, null);
		} else {
			mSwipeRefreshLayout.setRefreshing(false);
			Snackbar.make(getView(), "Unable to Connect to Internet", Snackbar.LENGTH_SHORT).show();
		}
	}

	@Override
	public void Adapterrespond(String message, ArrayList<Integer> data) {
		// Only "GotoMarket" is forwarded; the data list is ignored.
		if(message.contentEquals("GotoMarket")){
			((DrawerInterface) getActivity()).respond("GotoMarket", 0, 0, null);
		}
	}

	public void loadData() {
		if (test_series != null) {

		}
	}

	private void crossfade() {
		// Starts the list fully transparent but visible, so its fade-in can be seen.
		gvTests.setAlpha(0f);
		gvTests.setVisibility(View.VISIBLE);

		// Passing null clears any listener left on this view's animator by an earlier animation.
		gvTests.animate().alpha(1f).setDuration(mShortAnimationDuration).setListener(null);
		pbspinner.animate().alpha(0f).setDuration(mShortAnimationDuration).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Hides the spinner once its fade ends, so it stops taking up layout space.
				pbspinner.setVisibility(View.GONE);
			}
		});
	}

}
