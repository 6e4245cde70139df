/*
 * Shows the test overview as four threetextview rows in llins: the duration from the "time"
 * argument, the "starttime" and "endtime" arguments reformatted by getTime, and an invisible
 * fourth row. The arguments are the bundle IPagerAdapter passes on. A missing "starttime" or
 * "endtime" gives null, and null makes getTime's split throw.
 */
package com.evrovik.instruction;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovik.Evrovik.R;

public class OverViewFragment extends Fragment{

    /**
     * Needs at least three space-separated parts, the first holding hour:minute. For example,
     * "9:05 PM x-y" becomes " 9 : 05 PM on x y".
     */
    String getTime(String time) {
        String[] parts = time.split(" ");
        if(parts.length>2) {
            String[] hourMinute = parts[0].split(":");
            // Every hyphen in the third part becomes a space, and any parts after the third are
            // dropped.
            parts[2] = parts[2].replaceAll("-", " ");
            // Without a colon in the first part, the input is returned unchanged, and anything
            // after the minutes, such as seconds, is ignored.
            if(hourMinute.length>1)
                time = " " + hourMinute[0] + " : " + hourMinute[1]+ " " +parts[1] + " on " + parts[2];
        }
        return time;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instruction layout is reused here only for its llins container.
        View view = inflater.inflate(R.layout.fragment_instruction,container,false);

        Bundle b = getArguments();

        LinearLayout ll = (LinearLayout) view.findViewById(R.id.llins);


        LayoutInflater minflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Rows are chosen by index; row 3 has blank text and stays invisible, keeping its space at
        // the end.
        for(int i=0;i<4;i++){
            View mview = minflater.inflate(R.layout.threetextview, null);
            TextView tvHead = (TextView)mview.findViewById(R.id.ttvHead);
            TextView tvBig = (TextView)mview.findViewById(R.id.ttvBigtext);

            if(i==0){
                tvHead.setText("TEST DURATION");
                tvBig.setText(b.getString("time"));
            }
            else if(i==1){
                tvHead.setText("START TIME");
                tvBig.setText(getTime(b.getString("starttime")));
            }
            else if(i==2){
                tvHead.setText("ATTEMPT BEFORE");
                tvBig.setText(getTime(b.getString("endtime")));
            }
            else if(i==3){
                tvHead.setText(" ");
                tvBig.setText(" ");
                mview.setVisibility(View.INVISIBLE);
            }
            ll.addView(mview);
        }



        return view;
    }
}
