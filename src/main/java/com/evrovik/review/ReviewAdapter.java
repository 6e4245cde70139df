/*
 * Fills a RecyclerView that reviews one answered question. Position 0 is a header with the
 * question number and marks, position 1 is the question body, and the positions between it and the
 * last item hold options or extra panels. The last item is both a trailing spacer and the answer
 * key that every option row is checked against. The view type equals the position, so
 * onCreateViewHolder picks a layout by position and tags the view with that type, and
 * TestViewHolder reads the tag to decide which child views to look up. Every option row shares one
 * layout, and setVisibility switches which of its sections shows according to the option's qtype,
 * while option text is typeset as TeX in a web view page that each holder loads once and every
 * bind refills through JavaScript.
 */
package com.evrovik.review;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovik.Evrovik.R;
import com.evrovik.data.OptionsData;
import com.evrovik.data.EvrovikConstants;
import com.evrovik.model.Communicator;
import com.evrovik.model.WebViewFirstLoad;
import com.evrovik.view.ExpandableHeightGridView;
import com.evrovik.view.LatexWebView;

import java.util.ArrayList;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.TestViewHolder> implements  View.OnLongClickListener,View.OnClickListener,LatexWebView.OnClampedX {

    /**
     * Items in display order. The last one doubles as the answer key: its getAnswers() is indexed
     * like each option's own answers, and its negative getr() sets the matrix column count as
     * -(getr()+1).
     */
    protected ArrayList<OptionsData> listData;
    /**
     * Fragment that supplies the context field c for inflating the matrix grid and starting the
     * video activity.
     */
    private ReviewFragment mFragment;
    /**
     * The same fragment seen as a Communicator; it receives the web views' scroll-clamp state.
     */
    private Communicator comm;

    /**
     * Keeps the caller's list itself rather than a copy. The assignment to comm compiles only
     * because ReviewFragment implements Communicator.
     */
    public ReviewAdapter(ArrayList<OptionsData> optionsdata, ReviewFragment reviewFragment) {
        mFragment = reviewFragment;
        listData = optionsdata;
        comm = mFragment;
    }

    /**
     * Returning true reports every long press on an option web view as consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        return true;
    }

    /**
     * Returning the position gives every row its own view type. Holders are then only reused for
     * the same position, and onCreateViewHolder can choose a layout by position: 0 header, 1
     * question, any other an option row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * The count includes the answer-key item, which is also drawn as the trailing spacer row.
     */
    @Override
    public int getItemCount() {
        return listData.size();
    }

    /**
     * Hides every section first so that a rebind leaves only the requested one showing. Codes: 1
     * plain option with web view, 2 left matrix row with grid, 3 right matrix entry, 4 answer
     * field, 5 trailing space, 6 stats, 7 solution, 8 video. Any other code leaves all seven
     * sections hidden.
     */
    private void setVisibility(TestViewHolder testViewHolder, int visibilityOf) {
        testViewHolder.rlstats.setVisibility(View.GONE);
        testViewHolder.rlspaceright.setVisibility(View.GONE);
        testViewHolder.rlspaceleft.setVisibility(View.GONE);
        testViewHolder.rlet.setVisibility(View.GONE);
        testViewHolder.rlspace.setVisibility(View.GONE);
        testViewHolder.rlother.setVisibility(View.GONE);
        testViewHolder.rlvideo.setVisibility(View.GONE );

        // For code 1 the radio button and checkbox stay hidden; the qtype 1 and 2 branches of
        // onBindViewHolder show the right one afterwards.
        if(visibilityOf==1){
            testViewHolder.rlother.setVisibility(View.VISIBLE);
            testViewHolder.tvSolution.setVisibility(View.GONE);
            testViewHolder.wvoptions.setVisibility(View.VISIBLE);
            testViewHolder.gvMatrixoption.setVisibility(View.GONE);
            testViewHolder.tvoptions.setVisibility(View.GONE);
            testViewHolder.rboptions.setVisibility(View.GONE);
            testViewHolder.cboptions.setVisibility(View.GONE );
        }
        else if(visibilityOf==8){
            testViewHolder.rlvideo.setVisibility( View.VISIBLE );
        }
        else if(visibilityOf==2){
            // Code 2 shows the right spacer, the letter label, the matrix grid and the web view.
            // Code 3 below uses the left spacer and no grid.
            testViewHolder.rlspaceright.setVisibility(View.VISIBLE);
            testViewHolder.rlother.setVisibility(View.VISIBLE);
            testViewHolder.cboptions.setVisibility(View.GONE );
            testViewHolder.rboptions.setVisibility(View.GONE);
            testViewHolder.tvSolution.setVisibility(View.GONE);
            testViewHolder.gvMatrixoption.setVisibility(View.VISIBLE);
            testViewHolder.tvoptions.setVisibility(View.VISIBLE);
            testViewHolder.wvoptions.setVisibility( View.VISIBLE );
        }
        else if(visibilityOf==3){
            testViewHolder.rlspaceleft.setVisibility(View.VISIBLE);
            testViewHolder.rlother.setVisibility(View.VISIBLE);
            testViewHolder.tvSolution.setVisibility(View.GONE);
            testViewHolder.cboptions.setVisibility(View.GONE );
            testViewHolder.rboptions.setVisibility(View.GONE);
            testViewHolder.gvMatrixoption.setVisibility(View.GONE);
            testViewHolder.tvoptions.setVisibility(View.VISIBLE);
            testViewHolder.wvoptions.setVisibility( View.VISIBLE );
        }
        else if(visibilityOf==7){
            // Code 7 is the only code that shows the solution text view beside the web view.
            testViewHolder.rlother.setVisibility(View.VISIBLE);
            testViewHolder.tvSolution.setVisibility(View.VISIBLE);
            testViewHolder.wvoptions.setVisibility( View.VISIBLE );
            testViewHolder.gvMatrixoption.setVisibility(View.GONE);
            testViewHolder.tvoptions.setVisibility(View.GONE);
            testViewHolder.rboptions.setVisibility(View.GONE);
            testViewHolder.cboptions.setVisibility(View.GONE );
        }
        else if(visibilityOf==4){
            testViewHolder.rlet.setVisibility(View.VISIBLE);
        }
        else if(visibilityOf==5){
            testViewHolder.rlspace.setVisibility(View.VISIBLE);
        }else if(visibilityOf==6){
            testViewHolder.rlstats.setVisibility(View.VISIBLE);}

    }

    @Override
    public void onClick(View view) {
        // Only btSolution is handled. Its tag is set when a qtype 8 row is bound, holds that
        // option's string, and is passed to YoutubePlayer as the "videoID" extra.
        switch (view.getId()) {

            case R.id.btSolution:
                Intent videoIntent = new Intent(mFragment.c, YoutubePlayer.class);
                Bundle bundle = new Bundle();
                bundle.putString("videoID", (String) view.getTag());
                videoIntent.putExtras(bundle);
                mFragment.startActivity(videoIntent);
                break;

        }
    }


    @Override
    public void onBindViewHolder(TestViewHolder testViewHolder, int position) {

        int viewType;
        testViewHolder.position = position;
        /** Get the current OptionsData data which is based on the position */
        viewType = getItemViewType(position);
        OptionsData optionsData = listData.get(position);


        // Header row: getoption() is shown as the question number, getqtype() as the positive mark
        // and getr() as the negative mark. The first answer picks the colours: 0 makes the
        // negative mark red, 1 makes the positive mark green, and anything else leaves both gray.
        if(viewType==0) {
            testViewHolder.qnumber.setText("Question #"+optionsData.getoption());
            testViewHolder.qpositive.setText("+"+optionsData.getqtype());
            testViewHolder.qnegative.setText("-"+optionsData.getr());

            if(optionsData.getAnswers ().get(0)==0)
            {
                testViewHolder.qpositive.setBackgroundResource (R.drawable.mark_circle_gray);
                testViewHolder.qnegative.setBackgroundResource (R.drawable.mark_circle_red );
            }
            else if(optionsData.getAnswers ().get(0)==1)
            {
                testViewHolder.qpositive.setBackgroundResource (R.drawable.mark_circle_green);
                testViewHolder.qnegative.setBackgroundResource (R.drawable.mark_circle_gray );
            }
            else
            {
                testViewHolder.qpositive.setBackgroundResource (R.drawable.mark_circle_gray);
                testViewHolder.qnegative.setBackgroundResource (R.drawable.mark_circle_gray );
            }
        }
        else if (viewType == listData.size()-1) {
            // The last item is the answer key, so its row only shows the spacer. This test comes
            // before viewType>=1 so the key is never drawn as an option, and with a single item
            // position 0 is still treated as the header.
            setVisibility(testViewHolder, 5);
        }
        else if(viewType>=1) {




            // Qtypes 4, 5 and 6 show no option text; every other qtype, including the question
            // body at position 1, gets its TeX written into the web view. The script empties
            // mmlout, hides the math span, sets its HTML to the double-escaped TeX, queues a
            // MathJax typeset and only then unhides the span. Because of that order, untypeset TeX
            // is not shown.
            if (optionsData.getqtype() != 4&&optionsData.getqtype() != 5&&optionsData.getqtype() != 6) {
                testViewHolder.wvoptions.setWebViewClient(new WebViewFirstLoad(optionsData.getoption()));
                testViewHolder.wvoptions.setTag(testViewHolder);
                testViewHolder.wvoptions.loadUrl("javascript:document.getElementById('mmlout').innerHTML='';document.getElementById('math').style.visibility = 'hidden';" + "javascript:document.getElementById('math').innerHTML='" +EvrovikConstants.doubleEscapeTeX (optionsData.getoption())+ "';" + "javascript:MathJax.Hub.Queue(['Typeset',MathJax.Hub]);" + "javascript:MathJax.Hub.Queue(function (){document.getElementById('math').style.visibility = '';});");
                // The question layout (view type 1) gets no rlother, since the holder skips those
                // lookups for that type, so this call must be skipped there.
                if(viewType!=1)
                testViewHolder.rlother.setBackgroundColor(Color.WHITE);
                testViewHolder.wvoptions.setBackgroundColor(Color.WHITE);
                // Clamp events from the web view arrive at isClampedX, which forwards them to the
                // fragment.
                testViewHolder.wvoptions.setOnClampedX(this);
                testViewHolder.wvoptions.setOnLongClickListener(this);
            }

            // Every option branch requires viewType > 1, so position 1 only gets the web view
            // setup above.
            if (viewType > 1 && optionsData.getqtype() == 7) {
                setVisibility(testViewHolder, 7);
            }

            else if (viewType > 1 && optionsData.getqtype() == 8) {
                setVisibility(testViewHolder, 8);
                // The option string of a video row is kept on the button tag, where onClick reads
                // it back.
                testViewHolder.bSolution.setTag(optionsData.getoption());
                testViewHolder.bSolution.setOnClickListener(this);
            }

            else if (viewType > 1 && (optionsData.getqtype() == 5||optionsData.getqtype() == 6)) {
                setVisibility(testViewHolder, 6);
                // Qtype 5 shows accuracy. getr() is the percent of students who answered right and
                // getoption() the percent who attempted; -1 shows "0%" on the right and " -- %" on
                // the left.
                if(optionsData.getqtype() == 5){
                    testViewHolder.heading.setText("ACCURACY");

                    testViewHolder.RBig.setTextColor(Color.parseColor("#4caf50"));
                    if(optionsData.getr()!=-1)
                        testViewHolder.RBig.setText(Integer.toString(optionsData.getr())+"%");
                    else
                        testViewHolder.RBig.setText("0%");
                    testViewHolder.Rsmall.setText("STUDENTS\nGOT IT RIGHT!");

                    testViewHolder.LBig.setTextColor(Color.parseColor("#ffc107"));
                    if(!optionsData.getoption().contentEquals("-1"))
                        testViewHolder.LBig.setText(optionsData.getoption()+"%");
                    else
                        testViewHolder.LBig.setText(" -- %");
                    testViewHolder.Lsmall.setText("STUDENTS\nATTEMPTED THIS");

                }
                else{
                    testViewHolder.heading.setText("SPEED");
                    // Qtype 6 shows speed from seconds. For example, 3725 gives 1 hour, remainder
                    // 125, 2 minutes and 5 seconds, shown as "01 : 02 : 05", while 125 gives "02 :
                    // 05" because zero hours drop the hour field. -1 shows "-- : --"; the parts
                    // are computed before that check but used only after it.
                    int    totalSeconds =   optionsData.getr();
                    int hours   = totalSeconds / 3600;
                    int remainder = totalSeconds % 3600;
                    int minutes = remainder / 60;
                    int seconds = remainder % 60;

                    String thrs  = (hours < 10  ? "0" : "") + hours;
                    String tmin =  (minutes < 10 ? "0" : "") + minutes;
                    String tsec =  (seconds < 10 ? "0" : "") + seconds;

                    if (totalSeconds!=-1)
                    {
                        if(hours!=0)
                            testViewHolder.RBig.setText(thrs+" : "+tmin+" : "+tsec);
                        else
                            testViewHolder.RBig.setText(tmin+" : "+tsec);
                    }
                    else
                        testViewHolder.RBig.setText("-- : --");

                    testViewHolder.RBig.setTextColor(Color.parseColor("#03a9f4"));
                    testViewHolder.Rsmall.setText("LEAST TIME");

                      // The average time arrives as a decimal string and is truncated: "95.7"
                      // becomes 95 seconds, shown as "01 : 35". "-1" parses to -1 and shows "-- :
                      // --".
                      totalSeconds = (int)Float.parseFloat(optionsData.getoption());
                       hours   = totalSeconds / 3600;
                       remainder = totalSeconds % 3600;
                       minutes = remainder / 60;
                       seconds = remainder % 60;

                      thrs  = (hours < 10  ? "0" : "") + hours;
                      tmin =  (minutes < 10 ? "0" : "") + minutes;
                      tsec =  (seconds < 10 ? "0" : "") + seconds;

                    if (totalSeconds!=-1)
                    {
                        if(hours!=0)
                            testViewHolder.LBig.setText(thrs+" : "+tmin+" : "+tsec);
                        else
                            testViewHolder.LBig.setText(tmin+" : "+tsec);
                    }
                    else
                        testViewHolder.LBig.setText("-- : --");

                    testViewHolder.LBig.setTextColor(Color.parseColor("#03a9f4"));
                    testViewHolder.Lsmall.setText("AVERAGE TIME");

                }
            }

            else if (viewType > 1 && (optionsData.getqtype() == 1 || optionsData.getqtype() == 2)) {
                // Qtype 1 is single choice with a radio button and qtype 2 is multiple choice with
                // a checkbox. Both colour the row by the same rules.
                setVisibility(testViewHolder, 1);
                if (optionsData.getqtype() == 1) {
                    testViewHolder.cboptions.setVisibility( View.GONE );
                    testViewHolder.rboptions.setVisibility(View.VISIBLE);
                    // The option at position p uses answer index p-2, so position 2 reads answer
                    // 0. The row is green when the key marks this option correct and white
                    // otherwise. The check below then turns it red when the user picked an option
                    // the key does not mark.
                    if (listData.get( listData.size()-1).getAnswers().get(position-2)==1) {
                        testViewHolder.rlother.setBackgroundColor(Color.parseColor("#4caf50"));
                        testViewHolder.wvoptions.setBackgroundColor( Color.parseColor("#4caf50") );}
                    else {
                        testViewHolder.rlother.setBackgroundColor(Color.WHITE);
                        testViewHolder.wvoptions.setBackgroundColor( Color.WHITE );
                    }
                    if (optionsData.getAnswers().size()>0&&optionsData.getAnswers().get(position-2)==1&&listData.get( listData.size()-1).getAnswers().get(position-2)!=1) {
                        testViewHolder.rlother.setBackgroundColor(Color.parseColor("#e57373"));
                        testViewHolder.wvoptions.setBackgroundColor( Color.parseColor("#e57373") );}
                    // A picked option shows a checked radio; an explicit 0 or an empty answer list
                    // shows it unchecked. Any other value leaves the radio as it was.
                    if (optionsData.getAnswers().size()>0&&optionsData.getAnswers().get(position-2)==1) {
                        testViewHolder.rboptions.setChecked(true);
                        testViewHolder.rboptions.setButtonDrawable (R.drawable.abc_btn_radio_material  );
                    }
                    else if(optionsData.getAnswers().size()>0&&optionsData.getAnswers().get(position-2)==0){
                        testViewHolder.rboptions.setChecked(false);
                        testViewHolder.rboptions.setButtonDrawable (R.drawable.abc_btn_radio_to_on_mtrl_000  );
                    }
                    else if(optionsData.getAnswers().size()==0){
                        testViewHolder.rboptions.setChecked(false);
                        testViewHolder.rboptions.setButtonDrawable (R.drawable.abc_btn_radio_to_on_mtrl_000  );
                    }

                }
                else {
                    testViewHolder.rboptions.setVisibility( View.GONE );
                    testViewHolder.cboptions.setVisibility(View.VISIBLE );
                    if (listData.get( listData.size()-1).getAnswers().get(position-2)==1) {
                        testViewHolder.rlother.setBackgroundColor(Color.parseColor("#4caf50"));
                        testViewHolder.wvoptions.setBackgroundColor( Color.parseColor("#4caf50") );}
                    else {
                        testViewHolder.rlother.setBackgroundColor(Color.WHITE);
                        testViewHolder.wvoptions.setBackgroundColor( Color.WHITE );
                    }
                    if (optionsData.getAnswers().size()>0&&optionsData.getAnswers().get(position-2)==1&&listData.get( listData.size()-1).getAnswers().get(position-2)!=1)
                    {testViewHolder.rlother.setBackgroundColor(Color.parseColor("#e57373"));
                        testViewHolder.wvoptions.setBackgroundColor( Color.parseColor("#e57373") );}
                    // Unlike the radio branch, any value other than 1 clears the checkbox,
                    // including an empty answer list.
                    if (optionsData.getAnswers().size()>0&&optionsData.getAnswers().get(position-2)==1) {
                        testViewHolder.cboptions.setChecked(true);
                        testViewHolder.cboptions.setButtonDrawable (R.drawable.abc_btn_check_material  );
                    }
                    else {
                        testViewHolder.cboptions.setChecked(false);
                        testViewHolder.cboptions.setButtonDrawable (R.drawable.abc_btn_check_to_on_mtrl_000  );
                    }
                }
            }
            else if (viewType > 1 && optionsData.getqtype() == 3&& optionsData.getr() >= 0) {
                // Qtype 3 with getr() >= 0 is a left-column matrix row. getr() is its 1-based row
                // number, labelled from 'a', so row 3 shows "c.".
                setVisibility(testViewHolder, 2);
                testViewHolder.rlother.setBackgroundColor(Color.WHITE);
                testViewHolder.wvoptions.setBackgroundColor( Color.WHITE);
                char [] letter = {'a'};
                letter[0] += optionsData.getr() -1;
                String strletter = new String(letter);
                testViewHolder.tvoptions.setText(strletter+".");
                ArrayList<Boolean> markedCells= new ArrayList<Boolean>();
                ArrayList<Boolean> correctCells= new ArrayList<Boolean>();
                // len is the item count minus one. leftsid is the key's getr() plus len minus 2
                // and is passed to MatrixAdapter unchanged; for example, 10 items and a key getr()
                // of -5 give 9 and then 2.
                int len=listData.size()-1;
                int leftsid =( listData.get( listData.size() - 1 ).getr() +len-2);

                // h runs from -1 down to the key's getr()+1, one pass per column. The cell index
                // is columns*(row-1) + (-h-1), in row-major order; a key getr() of -5 gives 4
                // columns, and row 2 reads indices 4 to 7. markedCells comes from this row's
                // answers (all false when it has none) and correctCells from the key.
                for (int h =-1;h>listData.get( listData.size() - 1 ).getr();h--){
                    if(optionsData.getAnswers().size()!=0){
                        if(listData.get(position).getAnswers().get((-(listData.get(listData.size()-1).getr()+1))*(optionsData.getr()-1)-h-1 )!=0)
                            markedCells.add(true);
                        else
                            markedCells.add(false);
                    }
                    else
                        markedCells.add(false);
                    if(listData.get( listData.size()-1).getAnswers().get((-(listData.get(listData.size()-1).getr()+1))*(optionsData.getr()-1)-h-1 )!=0)
                        correctCells.add(true);
                    else
                        correctCells.add(false);
                }
                // Besides the two flag lists, MatrixAdapter gets the zero-based row index
                // getr()-1, this row's raw answers and leftsid.
                MatrixAdapter matrixAdapter = new MatrixAdapter(mFragment.c,markedCells,correctCells,optionsData.getr()-1,optionsData.getAnswers(),leftsid);
                testViewHolder.gvMatrixoption.setAdapter(matrixAdapter);
            }
            else if (viewType > 1 && optionsData.getqtype() == 3&& optionsData.getr() < 0) {
                // Qtype 3 with a negative getr() is a right-column entry with no grid, labelled
                // from 'p': -1 gives "p." and -2 gives "q.".
                setVisibility(testViewHolder, 3);
                testViewHolder.rlother.setBackgroundColor(Color.WHITE);
                testViewHolder.wvoptions.setBackgroundColor( Color.WHITE );
                char [] letter = {'p'};
                letter[0] -= optionsData.getr() +1;
                String strletter = new String(letter);
                testViewHolder.tvoptions.setText(strletter+".");
            }

            else if (viewType > 1 && optionsData.getqtype() == 4) {
                // Qtype 4 is a typed answer shown read-only. Answer 0 of the key and of the user
                // are compared as strings: green on a match, red on a mismatch, white when the
                // user gave none.
                setVisibility(testViewHolder, 4);
                testViewHolder.etAns.setEnabled (false);
                testViewHolder.tvAns.setText("Correct Answer : "+listData.get( listData.size() - 1 ).getAnswers().get(0).toString ());
                if(optionsData.getAnswers().size()>0&&listData.get( listData.size() - 1 ).getAnswers().get(0).toString ().contentEquals(optionsData.getAnswers().get(0).toString ()))
                    testViewHolder.etAns.setBackgroundColor(Color.parseColor("#4caf50"));
                else if(optionsData.getAnswers().size()>0)
                    testViewHolder.etAns.setBackgroundColor(Color.parseColor("#e57373"));
                else
                    testViewHolder.etAns.setBackgroundColor( Color.WHITE);

                if(optionsData.getAnswers().size()!=0)
                testViewHolder.etAns.setText( optionsData.getAnswers().get(0).toString () );
            }
        }

    }


    @Override
    public TestViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // The tag must be set before the holder is built, since its constructor reads it to choose
        // which views to look up.
        if(viewType==0) {
            View v = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.gv_question_initial, viewGroup, false);
            v.setTag(viewType);
            return new TestViewHolder(v);
        }
        else if(viewType==1) {
            View v = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.gv_question, viewGroup, false);
            v.setTag(viewType);
            return new TestViewHolder(v);
        }
        else {
            View v = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.gv_options_single_correct, viewGroup, false);
            v.setTag(viewType);
            return new TestViewHolder(v);
        }
    }

    /**
     * Receives the clamp state from every option web view and sends "Scroll" to the fragment, with
     * 1 when clamped and 0 otherwise.
     */
    @Override
    public void isClampedX(boolean clamped) {
        if (clamped) comm.respond("Scroll",0,1);
        else comm.respond("Scroll",0,0);
    }

    /**
     * ViewHolder for the question header, the question body and the option rows;
     * the view's tag holds the item view type.
     */
    public static class TestViewHolder extends RecyclerView.ViewHolder
    {

        /**
         * Set on every bind to the row's adapter position.
         */
        protected int position;
        protected TextView qnumber;
        protected TextView qpositive;
        protected TextView qnegative;
        /**
         * Hosts the MathJax page that shows the question or option text; it is present for every
         * view type except 0.
         */
        protected LatexWebView wvoptions;
        protected CardView cvoption;
        /**
         * Container of the plain option section; it is left null for view type 1.
         */
        protected RelativeLayout rlother;
        protected RelativeLayout rlet;
        protected RelativeLayout rlspace;
        protected RelativeLayout rlspaceleft;
        protected RelativeLayout rlspaceright;
        protected RelativeLayout rlvideo;
        protected RelativeLayout rlstats;
        protected Button bSolution;
        protected RadioButton rboptions;
        protected CheckBox cboptions;
        protected TextView tvoptions;
        /**
         * Grid used only by left-column matrix rows.
         */
        protected ExpandableHeightGridView gvMatrixoption;
        protected EditText etAns;
        protected TextView tvAns;
        protected TextView heading;
        protected TextView RBig;
        protected TextView Rsmall;
        protected TextView LBig;
        protected TextView Lsmall;
        protected TextView tvSolution;

        @SuppressLint("SetJavaScriptEnabled")
        public TestViewHolder(View itemView) {
            super(itemView);

            // The cast unboxes the Integer tag set by onCreateViewHolder; a view without that tag
            // fails here.
            int viewType = (int)itemView.getTag();
            // The header type only needs three text views; every other field stays null for it.
            if(viewType==0){
                qnumber  = (TextView)itemView.findViewById(R.id.qnumber);
                qpositive  = (TextView)itemView.findViewById(R.id.qpositive);
                qnegative  = (TextView)itemView.findViewById(R.id.qnegative);
            }
            else{

            wvoptions = (LatexWebView) itemView.findViewById(R.id.wvoptions);
                wvoptions.setVerticalScrollBarEnabled(false);
                wvoptions.setHorizontalScrollBarEnabled(false);
                wvoptions.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // JavaScript must be on because binding fills the page through javascript: URLs
                // and MathJax runs inside it.
                wvoptions.getSettings().setJavaScriptEnabled(true);
                wvoptions.getSettings().setLoadsImagesAutomatically(true);
                wvoptions.getSettings().setBuiltInZoomControls(false);
                wvoptions.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                // Configures MathJax: $...$ and \(...\) as inline delimiters, TeX input with the
                // AMS and mhchem extensions, SVG output with automatic line breaks, and the menu
                // and messages off. MathJax itself is loaded from the app's assets, and
                // getLiteralMML and getEscapedMML return MathML for the first math element.
                String mjstr = "<script type='text/x-mathjax-config'>" +
                        "MathJax.Hub.Config({ showMathMenu: false, tex2jax: {" +
                        "inlineMath: [[\"$\",\"$\"],[\"\\\\(\",\"\\\\)\"]],processEscapes: true},messageStyle: \"none\",jax: " +
                        "['input/TeX','output/SVG'], extensions: ['tex2jax.js','toMathML.js'], TeX: { extensions: " +
                        "['AMSmath.js','AMSsymbols.js','noErrors.js','noUndefined.js','mhchem.js'] }, });" +
                        "MathJax.Hub.Config({SVG: { linebreaks: { automatic: true },font: ['STIX-Web','TeX'] }});" +
                        "MathJax.Hub.Queue(function (){document.getElementById('math').style.visibility = '';});" +
                        "</script><script type='text/javascript' src='file:///android_asset/MathJax/MathJax.js'></script>" +
                        "<script type='text/javascript'>getLiteralMML = function() {math=MathJax.Hub.getAllJax('math')[0];mml=math.root.toMathML(''); " +
                        "return mml;}; getEscapedMML = function() {math=MathJax.Hub.getAllJax('math')[0];mml=math.root.toMathMLquote(getLiteralMML()); " +
                        "return mml;}</script>";

                // The 'math' span starts hidden and 'mmlout' starts empty; these are the ids that
                // onBindViewHolder's script writes to.
                mjstr += "<span id='math' style='visibility:hidden'></span>";
                mjstr += "<pre><span id='mmlout'></span></pre>";
                // The page loads once per holder; each bind then only replaces its content instead
                // of reloading MathJax.
                wvoptions.loadDataWithBaseURL("http://bar/", mjstr, "text/html", "utf-8", "");



                cvoption = (CardView) itemView.findViewById(R.id.cvcard_view);

            // The question layout (type 1) keeps only the web view and the card; the option-row
            // lookups run for every other non-header type.
            if(viewType!=1){

            // rlother is looked up by the platform id android.R.id.widget_frame, not an app id.
            rlother = (RelativeLayout) itemView.findViewById(android.R.id.widget_frame);
            rlet = (RelativeLayout) itemView.findViewById(R.id.etrl);
            rlspace = (RelativeLayout) itemView.findViewById(R.id.rlspace);
            rlspaceleft = (RelativeLayout) itemView.findViewById(R.id.rlspaceleft);
            rlspaceright = (RelativeLayout) itemView.findViewById(R.id.rlspaceright);
            rlvideo = (RelativeLayout) itemView.findViewById(R.id.rlvideo);
            rlstats = (RelativeLayout) itemView.findViewById(R.id.rlstats);
            bSolution = (Button) itemView.findViewById(R.id.btSolution);
            rboptions = (RadioButton) itemView.findViewById(R.id.rboptions);
            cboptions = (CheckBox) itemView.findViewById(R.id.cboptions  );
            tvoptions = (TextView) itemView.findViewById(R.id.tvoptions);
            gvMatrixoption = (ExpandableHeightGridView) itemView.findViewById(R.id.gvcheckbox);
            etAns = (EditText) itemView.findViewById(R.id.etAns);
            tvAns = (TextView) itemView.findViewById(R.id.tvAns);
            cvoption = (CardView) itemView.findViewById(R.id.cvcard_view);

            heading = (TextView) itemView.findViewById(R.id.tvHeading);
            RBig = (TextView) itemView.findViewById(R.id.tvRightBig);
            Rsmall = (TextView) itemView.findViewById(R.id.tvRightsmall);
            LBig = (TextView) itemView.findViewById(R.id.tvLeftBig);
            Lsmall = (TextView) itemView.findViewById(R.id.tvLeftsmall);

            tvSolution = (TextView) itemView.findViewById(R.id.tvSolution);
            gvMatrixoption.setExpanded(true);
            }
        
        }
        }
    }
}
