/*
 * Shows one test question at a time in a RecyclerView and keeps the chosen answers for every
 * question. onCreateView starts a background task that parses the questions from the fragment
 * arguments and restores saved answers from the default SharedPreferences, then shows question 1.
 * A second task waits three seconds and then asks the host activity to start its timer.
 * setQuestion rebuilds the shared optionsdata list for one question and notifies the adapter.
 * Answer callbacks from the adapter are stored under qnumber, the question last shown, and the
 * whole answer list is written back to preferences.
 */
package com.evrovik.starttest;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrovik.Evrovik.R;
import com.evrovik.data.OptionsData;
import com.evrovik.model.AdapterComm;
import com.evrovik.model.Communicator;
import com.evrovik.view.DividerItemDecoration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback for its own TestAdapter and forwards messages to the host activity, which
 * must implement both AdapterComm and Communicator or the casts in onCreateView and respond throw.
 */
public class TestFragment extends Fragment implements AdapterComm,
		Communicator {

	private RecyclerView gvTest;
	/**
	 * The host activity; it receives forwarded answer updates and the start_timer signal.
	 */
	private AdapterComm comm;
	private int qnumber = 1; // It represents Question number
	/**
	 * Fragment arguments, read for questionData (a JSON object of questions keyed "1", "2", ...)
	 * and testID.
	 */
	private Bundle b;

	//This ArrayList contains all the available questions
	private ArrayList<JSONObject> allques;

	//It contains questions options data
	private ArrayList<OptionsData> optionsdata;

	// Final Answer list for all the questions
	private ArrayList<ArrayList<Integer>> finalAnswer = new ArrayList<ArrayList<Integer>>();

	private SharedPreferences prefs;
	private TestAdapter testAdapter = null;
	/**
	 * Stays false until the load task finishes, so answer updates arriving earlier are kept in
	 * memory but not written to preferences.
	 */
	private Boolean isLoaded = false;
	/**
	 * Used only as the parent that supplies layout params when inflating; the view is never
	 * attached to it.
	 */
	private ViewGroup mcontainer;

	public TestFragment() {
		optionsdata = new ArrayList<OptionsData>();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Refills the list for the question already on screen; the layout is not inflated again
		// here.
		this.setQuestion(this.qnumber);
	}

	private void populateViewForOrientation(LayoutInflater inflater,
			FrameLayout frameLayout) {
		// Removes the previous child so the frame holds a single inflated layout.
		frameLayout.removeAllViewsInLayout();
		View rootView = inflater.inflate(R.layout.fragment_test, this.mcontainer,
				false);
		this.gvTest = (RecyclerView) rootView.findViewById(R.id.gvtest);
		// use a linear layout manager
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		gvTest.setLayoutManager(llm);
		gvTest.setItemAnimator(new DefaultItemAnimator());
		gvTest.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
		this.gvTest.setHasFixedSize(true);
		// The adapter is given optionsdata, the list that setQuestion clears and refills before
		// calling update.
		testAdapter = new TestAdapter(optionsdata, this);
		gvTest.setAdapter(testAdapter);
		frameLayout.addView(rootView);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.mcontainer = container;
		this.b = getArguments();
		this.comm = (AdapterComm) getActivity();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// With AsyncTask's default serial executor, the three-second sleep task starts only after
		// loading ends, so the timer starts after the first question appears.
		new LongTimeConsumingOperation().
			execute(new String[] {"loadTest"});
		testAdapter = new TestAdapter(optionsdata, this);
		new LongTimeConsumingOperation().
			execute(new String[] {"sleep"});
		
		FrameLayout frameLayout = new FrameLayout(getActivity());
		this.populateViewForOrientation(inflater, frameLayout);
		return frameLayout;
	}

	public class LongTimeConsumingOperation extends
			AsyncTask<String, Integer, String> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(getActivity());
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String[] params) {

			// Questions are fetched by the string keys "1" to length(), so the numbering must run
			// without gaps from 1; each question gets an empty answer list at the same index.
			if (params[0].contentEquals("loadTest")) {

				JSONObject questionsData = new JSONObject();
				finalAnswer.clear();
				allques = new ArrayList<JSONObject>();

				try {
					questionsData = new JSONObject(b.getString("questionData"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// store all questions with one by one based on key
				for (int i = 1; i <= questionsData.length(); i++) {
					String key = Integer.toString(i);
					if (!questionsData.isNull(key)) {
						try {
							allques.add(questionsData.getJSONObject(key));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						finalAnswer.add(new ArrayList<Integer>());
					}
				}

				// retreive previous answer if any
				String savedAnswers;
				// The preference key joins the stored user_id, the testID and "answers"; for
				// example, user "42" and test "7" give "427answers".
				savedAnswers = prefs.getString(prefs.getString("user_id", "")
						+ b.get("testID") + "answers", "");
				if (savedAnswers == null)
					savedAnswers = "";

				if (!savedAnswers.contentEquals("")) {
					JSONArray outer = null;
					try {
						outer = new JSONArray(prefs.getString(prefs.getString(
									"user_id", "")
										+ b.get("testID") + "answers", ""));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (outer != null) {
						// Each saved inner array becomes the answer list at the same index, in the
						// format Adapterrespond writes.
						for (int i = 0; i < outer.length(); i++) {

							JSONArray inner = new JSONArray();
							if (!outer.isNull(i)) {
								try {
									inner = (JSONArray) outer.get(i);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							ArrayList<Integer> qans = new ArrayList<Integer>();

							for (int j = 0; j < inner.length(); j++) {
								if (!inner.isNull(j)) {
									try {
										qans.add(inner.getInt(j));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							// set does not grow the list, so the saved array must not have more
							// entries than the questions loaded.
							finalAnswer.set(i, qans);
						}
					}
				}
				// The first question is shown in onPostExecute
				isLoaded = true;
			} else if(params[0].contentEquals("sleep")){
				try {
					// Blocks only the worker thread; the non-cancelable dialog stays up for these
					// three seconds.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			try{
				// Each task owns its own dialog, so each one dismisses what it showed.
				dialog.dismiss();
				// The first question is set on the UI thread, which lays out the list it fills.
				if(result.contentEquals("loadTest"))
					setQuestion(1);
				if(result.contentEquals("sleep"))
					comm.Adapterrespond("start_timer", null);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * notifyDataSetChanged must run on the UI thread, where setQuestion runs. Scrolling to 0
	 * brings the new question's header into view.
	 */
	private void update() {
		this.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				testAdapter.notifyDataSetChanged();
				gvTest.scrollToPosition(0);
			}
		});
	}

	/**
	 * Needs allques and finalAnswer to be filled by the load task; qn is 1-based and is indexed as
	 * qn - 1.
	 */
	private void setQuestion(int qn) {
		JSONObject ques = allques.get(qn - 1);
		ArrayList<Integer> question_Answer = finalAnswer.get(qn -1);
		JSONObject text = new JSONObject();
		int q_type = -1;
		qnumber = qn;

		int matrix_left_options = 0, matrix_right_options = 1;

		// clear all the existing data
		optionsdata.clear();

		if (!ques.isNull("q_type")) {
			try {
				q_type = ques.getInt("q_type");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		if (!ques.isNull("text")) {
			try {
				text = ques.getJSONObject("text");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		// Marks fall back to +3 and -1 when the question has no usable marks object.
		int positive_marks = 3, negative_marks = -1;
		try {
			positive_marks = ques.getJSONObject("marks").getInt("p");
			negative_marks = ques.getJSONObject("marks").getInt("n");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Extract data from json obj and make the optiondata class
		int i = 0;
		// store data from text to optionData
		OptionsData myData = new OptionsData(Integer.toString(qn), null,
				positive_marks, negative_marks);
		this.optionsdata.add(myData);

		// Option texts are read from keys "0" up to text.length() - 1, one row each, in key order.
		if (q_type == 1 || q_type == 2 || q_type == 4) {
			while (i < text.length()) {
				String key = Integer.toString(i);
				if (!text.isNull(key)) {
					try {
						myData = new OptionsData(text.getString(key), null,
								q_type, 0);
						optionsdata.add(myData);
						i++;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (q_type == 3) {
			// Left items use keys 0, 1, 2... and right items use -1, -2..., taken in turn. For
			// example, keys 0, 1, 2, -1, -2 yield the order 0, 1, -1, 2, -2, and
			// matrix_right_options ends at 3.
			while (i < text.length()) {
				String key = Integer.toString(matrix_left_options);
				if (!text.isNull(key)) {
					try {
						myData = new OptionsData(text.getString(key), null, q_type,
								Integer.parseInt(key));
						optionsdata.add(myData);
						i++;
						matrix_left_options++;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// while the key is negative; none right after the question text "0" unless no left
				// item "1" follows it
				key = Integer.toString(-matrix_right_options);
				if (!text.isNull(key) && (matrix_left_options != 1 || text.isNull("1"))) {
					try {
						myData = new OptionsData(text.getString(key), null, q_type,
								Integer.parseInt(key));
						optionsdata.add(myData);
						i++;
						matrix_right_options++;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The last row carries the saved answers, and its fourth argument is one more than the
		// count of right items added.
		myData = new OptionsData("Empty", question_Answer, q_type, matrix_right_options);
		optionsdata.add(myData);

		// refresh views
		this.update();
	}

	@Override
	public void Adapterrespond(String message, ArrayList<Integer> data) {
		// Other messages from the adapter are ignored.
		if (message.contentEquals("update ans")) {
			comm.Adapterrespond("update ans", data);
			// The answer is stored under the question last passed to setQuestion.
			finalAnswer.set(qnumber-1, data);
			if (isLoaded) {
				// The preference write runs on a low-priority background thread so the UI thread
				// does not wait on it.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(prefs.getString("user_id", "")
								+ b.getString("testID")+"answers", finalAnswer.toString());
						editor.apply();
					}
				});
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
		}
	}

	/**
	 * questionNumber is 1-based.
	 */
	public void changeData(String message, int questionNumber) {
		if (message.contentEquals("setOptions")) {
			this.setQuestion(questionNumber);
		}
	}

	/**
	 * Passes the message through to the host activity unchanged.
	 */
	public void respond(String message, int frag, int data) {
		Communicator host = (Communicator) getActivity();
		host.respond(message, frag, data);
	}
}
