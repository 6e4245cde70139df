/*
 * Shows one test question in a RecyclerView and reports the user's answer back to the fragment
 * that owns it. Row 0 is a header, row 1 is the question text, rows from 2 up to the next-to-last
 * are options, and the last row carries the stored answer list, which is read into markedAnswers
 * on each bind. Because the view type is the row position, onCreateViewHolder receives the
 * position and passes it through the view's tag, so the holder constructor knows which child views
 * to look up. Taps, touches and text edits come back to this adapter as the listener, and it
 * builds an answer list and sends it to the fragment as "update ans".
 */
package com.evrovik.starttest;

import android.annotation.SuppressLint;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovik.Evrovik.R;
import com.evrovik.data.OptionsData;
import com.evrovik.data.EvrovikConstants;
import com.evrovik.model.AdapterComm;
import com.evrovik.model.Communicator;
import com.evrovik.model.WebViewFirstLoad;
import com.evrovik.view.ExpandableHeightGridView;
import com.evrovik.view.LatexWebView;

import java.util.ArrayList;

public class TestAdapter extends RecyclerView.Adapter<TestAdapter.TestViewHolder> implements View.OnClickListener, TextWatcher, View.OnLongClickListener, View.OnTouchListener, LatexWebView.OnClampedX {
	/**
	 * Twenty density-independent pixels in screen pixels, e.g. 40 at density 2.0. A finger moving
	 * further than this on an option's text counts as a drag, not a tap.
	 */
	private final float moveThresholdPx;
	protected ArrayList<OptionsData> listData;

	/**
	 * The one radio button checked across all single-choice rows. Each row is a separate view, so
	 * checking another row must uncheck this one by hand.
	 */
	private RadioButton mSelectedRB = null;
	/**
	 * The last row's answer list. It is fetched again on every bind, and multiple-choice taps
	 * change it in place.
	 */
	private ArrayList<Integer> markedAnswers;
	private TestFragment mFragment;
	/**
	 * Both point at the fragment: communicator takes scroll state, comm takes answer updates.
	 */
	private Communicator communicator;
	private AdapterComm comm;
	/**
	 * Gesture state shared by all rows, so only one touch sequence is tracked at a time.
	 */
	private boolean mMoveOccured;
	private float mDownPosX;
	private float mDownPosY;

	public TestAdapter(ArrayList<OptionsData> optionsdata, TestFragment testFragment) {
		super();
		mFragment = testFragment;
		listData = optionsdata;
		moveThresholdPx = 20 * mFragment.getResources().getDisplayMetrics().density;
		communicator = mFragment;
		comm = mFragment;
	}

	@Override
	public void afterTextChanged(Editable s) {
		ArrayList<Integer> ans = new ArrayList<Integer>();
		// Keeps at most one whole number. "12" gives [12] and "-3" gives [-3]. "1.5" matches the
		// pattern but fails parseInt, so like "" or "abc" it gives an empty list.
		if (s.toString().matches("-?\\d+(\\.\\d+)?")) {
			try {
				ans.add(Integer.parseInt(s.toString()));
			} catch (NumberFormatException e) {
				// not a whole number in int range: report no answer
			}
		}
		// Sent on every edit, so clearing the box also reports an empty answer.
		comm.Adapterrespond("update ans", ans);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		TestViewHolder viewHolder = (TestViewHolder) v.getTag();
		int action = event.getAction();
		// Only option text in single- or multiple-choice rows turns taps into clicks; touches on
		// other rows do nothing here.
		if (v.getId() == R.id.wvoptions) {
			if ((viewHolder.rboptions.getVisibility() == RadioButton.VISIBLE) || (viewHolder.cboptions.getVisibility() == RadioButton.VISIBLE)) {
				// a tap on the option text (without dragging) acts as a click on the card
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						mMoveOccured = false;
						mDownPosX = event.getX();
						mDownPosY = event.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						// Movement beyond the threshold on either axis marks a drag for the rest
						// of the gesture.
						if (Math.abs(event.getX() - mDownPosX) > moveThresholdPx || Math.abs(event.getY() - mDownPosY) > moveThresholdPx) {
							mMoveOccured = true;
						}
						break;
					case MotionEvent.ACTION_UP:
						if (mMoveOccured) {
							break;
						}
						// Routes the tap to the card, so it toggles the answer exactly as a card
						// click would.
						onClick(viewHolder.cvoption);
						break;
				}
			}
		}
		// Returning false leaves the event to the web view as well, so it can still scroll.
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long click, so the web view's own long-press handling does
		// not run.
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cvcard_view) {
			TestViewHolder viewHolder = (TestViewHolder) v.getTag();
			if (viewHolder != null) {
				int position = viewHolder.position;

				// Skips a holder whose stored position lies beyond the current list.
				if (listData.size() > position) {
					int q_type = listData.get(position).getqtype();
					ArrayList<Integer> ans = new ArrayList<Integer>();
					if (q_type == 1) {
						if (!viewHolder.rboptions.isChecked()) {
							// Unchecks the previous choice in another row, so only one radio stays
							// checked.
							if (mSelectedRB != null) {
								mSelectedRB.setChecked(false);
							}
							mSelectedRB = viewHolder.rboptions;
							viewHolder.rboptions.setChecked(true);
						} else {
							mSelectedRB = null;
							viewHolder.rboptions.setChecked(false);
						}
						// Builds one entry for each row from 2 to the last, at index position - 2.
						// With 7 rows, a checking tap on row 4 sends [0,0,1,0,0], and a tap that
						// unchecks sends all zeros.
						for (int i = 2; i < listData.size(); i++) {
							if (i == position && viewHolder.rboptions.isChecked()) {
								ans.add(1);
							} else {
								ans.add(0);
							}
						}
					} else if (q_type == 2) {
						if (!viewHolder.cboptions.isChecked()) {
							viewHolder.cboptions.setChecked(true);
						} else {
							viewHolder.cboptions.setChecked(false);
						}
						// This is the list held by the last item, zero-filled on the first tap, so
						// the set below also changes the stored answers in place and later taps
						// keep the boxes ticked before.
						if (markedAnswers.size() == 0) {
							for (int i = 2; i < listData.size(); i++) {
								markedAnswers.add(0);
							}
						}
						ans = markedAnswers;

						if (viewHolder.cboptions.isChecked()) {
							// Row 2 maps to entry 0, row 3 to entry 1, and so on.
							ans.set(position - 2, 1);
						} else {
							ans.set(position - 2, 0);
						}
					} else {
						// A card kept from an option row of an earlier question: matrix and
						// numeric answers are not set by tapping the card.
						return;
					}
					comm.Adapterrespond("update ans", ans);
				}
			}
		}
	}

	/**
	 * Each position is its own view type, so onCreateViewHolder receives the position, and a
	 * holder is only reused for that same position, possibly for a later question.
	 */
	@Override public int getItemViewType(int position) {
		return position;
	}

	@Override public int getItemCount() {
		return listData.size();
	}

	/**
	 * Hides every section, then shows the ones for the given type: 1 radio, 2 checkbox, 5 a matrix
	 * row with its grid, 6 a column label with left spacing, 4 the number entry, and -1 an
	 * invisible spacer that still takes up room.
	 */
	private void setVisibility(TestViewHolder viewHolder, int type) {
		viewHolder.rlstats.setVisibility(RelativeLayout.GONE);
		viewHolder.rlspaceright.setVisibility(RelativeLayout.GONE);
		viewHolder.rlspaceleft.setVisibility(RelativeLayout.GONE);
		viewHolder.rlet.setVisibility(RelativeLayout.GONE);
		viewHolder.rlspace.setVisibility(RelativeLayout.GONE);
		viewHolder.rlother.setVisibility(RelativeLayout.GONE);
		viewHolder.rlvideo.setVisibility(RelativeLayout.GONE);
		if (type == 1) {
			viewHolder.rlother.setVisibility(RelativeLayout.VISIBLE);
			viewHolder.wvoptions.setVisibility(WebView.VISIBLE);
			viewHolder.rboptions.setVisibility(RadioButton.VISIBLE);
			viewHolder.tvSolution.setVisibility(TextView.GONE);
			viewHolder.gvMatrixoption.setVisibility(GridView.GONE);
			viewHolder.tvoptions.setVisibility(TextView.GONE);
			viewHolder.cboptions.setVisibility(CheckBox.GONE);
		} else if (type == 2) {
			viewHolder.rlother.setVisibility(RelativeLayout.VISIBLE);
			viewHolder.wvoptions.setVisibility(WebView.VISIBLE);
			viewHolder.cboptions.setVisibility(CheckBox.VISIBLE);
			viewHolder.rboptions.setVisibility(RadioButton.GONE);
			viewHolder.tvSolution.setVisibility(TextView.GONE);
			viewHolder.gvMatrixoption.setVisibility(GridView.GONE);
			viewHolder.tvoptions.setVisibility(TextView.GONE);
		} else if (type == 5) {
			viewHolder.rlother.setVisibility(RelativeLayout.VISIBLE);
			viewHolder.rlspaceright.setVisibility(RelativeLayout.VISIBLE);
			viewHolder.gvMatrixoption.setVisibility(GridView.VISIBLE);
			viewHolder.tvoptions.setVisibility(TextView.VISIBLE);
			viewHolder.wvoptions.setVisibility(WebView.VISIBLE);
			viewHolder.cboptions.setVisibility(CheckBox.GONE);
			viewHolder.rboptions.setVisibility(RadioButton.GONE);
			viewHolder.tvSolution.setVisibility(TextView.GONE);
		} else if (type == 6) {
			viewHolder.rlother.setVisibility(RelativeLayout.VISIBLE);
			viewHolder.tvoptions.setVisibility(TextView.VISIBLE);
			viewHolder.wvoptions.setVisibility(WebView.VISIBLE);
			viewHolder.rlspaceleft.setVisibility(RelativeLayout.VISIBLE);
			viewHolder.tvSolution.setVisibility(TextView.GONE);
			viewHolder.cboptions.setVisibility(CheckBox.GONE);
			viewHolder.rboptions.setVisibility(RadioButton.GONE);
			viewHolder.gvMatrixoption.setVisibility(GridView.GONE);
		}  else if (type == 4) {
			viewHolder.rlet.setVisibility(RelativeLayout.VISIBLE);
		} else if (type == -1) {
			viewHolder.rlspace.setVisibility(TextView.INVISIBLE);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override public void onBindViewHolder(TestViewHolder viewHolder, int position) {
		viewHolder.position = position;
		int index = getItemViewType(position);
		OptionsData data = listData.get(position);
		if (listData.size() > 0) {
			// Set on every row's bind, so all rows read the same list held by the last item.
			markedAnswers = listData.get(listData.size() - 1).getAnswers();
		} else {
			markedAnswers = new ArrayList<Integer>();
		}
		if (index == 0) {
			// In the header row, option, qtype and r are shown as the question number and the plus
			// and minus values.
			viewHolder.qnumber.setText("Question #" + data.getoption());
			viewHolder.qpositive.setText("+" + data.getqtype());
			viewHolder.qnegative.setText("-" + data.getr());
		} else if ((index == listData.size() - 1) && (data.getqtype() != 4)) {
			setVisibility(viewHolder, -1);
		} else if (index >= 1) {
			// Numeric option rows skip the web view; the question row always loads its text.
			if ((index == 1) || data.getqtype()!=4) {
				viewHolder.wvoptions.setWebViewClient(new WebViewFirstLoad(data.getoption()));
				// Runs inside the MathJax page loaded by the holder. It clears the output span,
				// hides the math span, puts in the escaped TeX, queues typesetting, and then shows
				// the span once the queue reaches that step.
				viewHolder.wvoptions.loadUrl("javascript:document.getElementById('mmlout').innerHTML='';" + "document.getElementById('math').style.visibility = 'hidden';" + "javascript:document.getElementById('math').innerHTML='" + EvrovikConstants.doubleEscapeTeX(data.getoption()) +"';" + "javascript:MathJax.Hub.Queue(['Typeset',MathJax.Hub]);" + "javascript:MathJax.Hub.Queue(function (){document.getElementById('math').style.visibility = '';});");
				viewHolder.wvoptions.setTag(viewHolder);
				viewHolder.wvoptions.setOnClampedX(this);
				viewHolder.wvoptions.setOnLongClickListener(this);
			}

			if (index > 1) {
				if (data.getqtype() == 1) {
					setVisibility(viewHolder, 1);
					// Entry 1 selects this row and records it as mSelectedRB. Entry 0 unchecks the
					// row without touching mSelectedRB. An empty list, or any other value, clears
					// both.
					if (markedAnswers.size() > 0 && markedAnswers.get(position - 2) == 1) {
						mSelectedRB = viewHolder.rboptions;
						viewHolder.rboptions.setChecked(true);
					} else if (markedAnswers.size() > 0 && markedAnswers.get(position - 2) == 0) {
						viewHolder.rboptions.setChecked(false);
					} else {
						mSelectedRB = null;
						viewHolder.rboptions.setChecked(false);
					}
					viewHolder.wvoptions.setTag(viewHolder);
					viewHolder.cvoption.setTag(viewHolder);
					viewHolder.wvoptions.setOnTouchListener(this);
					viewHolder.cvoption.setOnClickListener(this);
				} else if (data.getqtype() == 2) {
					setVisibility(viewHolder, 2);
					// Any entry other than 1, or an empty list, leaves the box unticked.
					if (markedAnswers.size() > 0 && markedAnswers.get(position - 2) == 1) {
						viewHolder.cboptions.setChecked(true);
					} else {
						viewHolder.cboptions.setChecked(false);
					}
					viewHolder.wvoptions.setTag(viewHolder);
					viewHolder.cvoption.setTag(viewHolder);
					viewHolder.wvoptions.setOnTouchListener(this);
					viewHolder.cvoption.setOnClickListener(this);
				} else if (data.getqtype() == 3) {
					// A non-negative r marks a left-hand matrix row; a negative r marks a
					// right-hand column label.
					if(data.getr() >= 0) {
						setVisibility(viewHolder, 5);
						// r = 1 gives "a." and r = 2 gives "b.".
						viewHolder.tvoptions.setText((char) ('a' + data.getr() - 1) + ".");
						ArrayList<Boolean> checked = new ArrayList<Boolean>();
						// The last row's r is the column count plus one. Left rows are the rest
						// after the header, question and last rows: with last r 5 and 11 rows,
						// that is 4 columns and 4 left rows.
						int rightside = listData.get(listData.size() - 1).getr() - 1;
						int leftside = listData.size() - rightside - 3;
						// Answers are stored flat, row after row. Row r = 2 with 4 columns reads
						// entries 4 to 7, and entries past the end of the list show as unticked.
						int rowStart = (data.getr() - 1) * rightside;
						for (int i = 0; i < rightside; i++) {
							if (markedAnswers.size() > (rowStart + i)) {
								if (markedAnswers.get(rowStart + i) != 0) {
									checked.add(true);
								} else {
									checked.add(false);
								}
							} else {
								checked.add(false);
							}
						}
						viewHolder.gvMatrixoption.setAdapter(new MatrixAdapter(mFragment.getActivity().getApplicationContext(), checked, data.getr() - 1, markedAnswers, mFragment, leftside));
					} else {
						setVisibility(viewHolder, 6);
						// r = -1 gives "p." and r = -2 gives "q.".
						viewHolder.tvoptions.setText((char) ('p' - data.getr() - 1) + ".");
					}
				} else if (data.getqtype() == 4) {
					setVisibility(viewHolder, 4);
					// Shows the first stored value, or an empty box if none is stored.
					if (markedAnswers.size() != 0) {
						viewHolder.etAns.setText(markedAnswers.get(0).toString());
					} else {
						viewHolder.etAns.getText().clear();
					}
					// Once per row, however often it is bound again.
					viewHolder.etAns.removeTextChangedListener(this);
					viewHolder.etAns.addTextChangedListener(this);
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override public TestViewHolder onCreateViewHolder(ViewGroup parent, int index) {
		TestAdapter.TestViewHolder holder;
		// index is the row position. The view is tagged with it so the holder constructor knows
		// which children to look up.
		if (index == 0) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gv_question_initial, parent, false);
			view.setTag(index);
			holder = new TestAdapter.TestViewHolder(view);
		} else if (index == 1) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gv_question, parent, false);
			view.setTag(index);
			holder = new TestAdapter.TestViewHolder(view);
		} else {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gv_options_single_correct, parent, false);
			view.setTag(index);
			holder = new TestAdapter.TestViewHolder(view);
		}
		return holder;
	}

	@Override
	public void isClampedX(boolean clamped) {
		if (clamped) {
			// Forwards the web view's horizontal clamp state to the fragment as 1 or 0.
			communicator.respond("Scroll", 0, 1);
		} else {
			communicator.respond("Scroll", 0, 0);
		}
	}

	/**
	 * Holds the child views for one row. Header holders fill only the three text views, the
	 * question holder only the web view and card, and option holders all fields.
	 */
	public static class TestViewHolder extends RecyclerView.ViewHolder {
		protected int position;
		protected TextView qnumber;
		protected TextView qpositive;
		protected TextView qnegative;
		protected LatexWebView wvoptions;
		protected CardView cvoption;
		protected RelativeLayout rlother;
		protected RelativeLayout rlet;
		protected RelativeLayout rlspace;
		protected RelativeLayout rlspaceleft;
		protected RelativeLayout rlspaceright;
		protected RelativeLayout rlvideo;
		protected RelativeLayout rlstats;
		protected RadioButton rboptions;
		protected CheckBox cboptions;
		protected TextView tvoptions;
		protected TextView tvSolution;
		protected ExpandableHeightGridView gvMatrixoption;
		protected EditText etAns;

		@SuppressLint("SetJavaScriptEnabled")
		public TestViewHolder(View view) {
			super(view);
			// Depends on onCreateViewHolder having set the tag to the row index before
			// construction.
			int index = (Integer) view.getTag();
			if (index == 0) {
				qnumber = (TextView) view.findViewById(R.id.qnumber);
				qpositive = (TextView) view.findViewById(R.id.qpositive);
				qnegative = (TextView) view.findViewById(R.id.qnegative);
			} else {
				wvoptions = (LatexWebView) view.findViewById(R.id.wvoptions);
				wvoptions.setVerticalScrollBarEnabled(false);
				wvoptions.setHorizontalScrollBarEnabled(false);
				wvoptions.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				wvoptions.getSettings().setJavaScriptEnabled(true);
				wvoptions.getSettings().setLoadsImagesAutomatically(true);
				wvoptions.getSettings().setBuiltInZoomControls(false);
				wvoptions.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				// Loads the MathJax page once per holder, with MathJax taken from the app assets.
				// Later binds fill its 'math' span by script instead of reloading the page.
				wvoptions.loadDataWithBaseURL("http://bar/", "<script type='text/x-mathjax-config'>MathJax.Hub.Config({ " +
						"showMathMenu: false, " +
						"tex2jax: {inlineMath: [[\"$\",\"$\"],[\"\\\\(\",\"\\\\)\"]],processEscapes: true}," +
						"messageStyle: \"none\"," +
						"jax: ['input/TeX','output/SVG']," +
						" extensions: ['tex2jax.js','toMathML.js']," +
						" TeX: { extensions: ['AMSmath.js','AMSsymbols.js','noErrors.js','noUndefined.js','mhchem.js'] }," +
						" });" +
						"MathJax.Hub.Config({SVG: { linebreaks: { automatic: true },font: ['STIX-Web','TeX'] }});" +
						"MathJax.Hub.Queue(function (){document.getElementById('math').style.visibility = '';});" +
						"</script>" +
						"<script type='text/javascript' src='file:///android_asset/MathJax/MathJax.js'></script>" +
						"<script type='text/javascript'>" +
						"getLiteralMML = function() {math=MathJax.Hub.getAllJax('math')[0];mml=math.root.toMathML(''); return mml;}; " +
						"getEscapedMML = function() {math=MathJax.Hub.getAllJax('math')[0];mml=math.root.toMathMLquote(getLiteralMML()); return mml;}" +
						"</script><span id='math' style='visibility:hidden'></span><pre><span id='mmlout'></span></pre>", "text/html", "utf-8", "");
				cvoption = (CardView) view.findViewById(R.id.cvcard_view);
				// The question row has no answer widgets, so these stay null for it, and
				// setVisibility must not be called on that holder.
				if (index != 1) {
					rlother = (RelativeLayout) view.findViewById(android.R.id.widget_frame);
					rlet = (RelativeLayout) view.findViewById(R.id.etrl);
					rlspace = (RelativeLayout) view.findViewById(R.id.rlspace);
					rlspaceleft = (RelativeLayout) view.findViewById(R.id.rlspaceleft);
					rlspaceright = (RelativeLayout) view.findViewById(R.id.rlspaceright);
					rlvideo = (RelativeLayout) view.findViewById(R.id.rlvideo);
					rlstats = (RelativeLayout) view.findViewById(R.id.rlstats);
					rboptions = (RadioButton) view.findViewById(R.id.rboptions);
					cboptions = (CheckBox) view.findViewById(R.id.cboptions);
					tvoptions = (TextView) view.findViewById(R.id.tvoptions);
					tvSolution = (TextView) view.findViewById(R.id.tvSolution);
					gvMatrixoption = (ExpandableHeightGridView) view.findViewById(R.id.gvcheckbox);
					etAns = (EditText) view.findViewById(R.id.etAns);
					gvMatrixoption.setExpanded(true);
				}
			}
		}
	}
}
