/*
 * Builds the syllabus screen from the "syllabus" argument, a text of lines shaped
 * "heading:topics". getSyllabus splits it into heading and topic-text pairs. onCreateView adds a
 * heading row for each pair, with its big text hidden. getNumberedList then splits the topic text
 * on "/s/" into numbered rows whose text is lower-cased and then title-cased by toTitleCase.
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

import java.util.ArrayList;
import java.util.Locale;

public class SyllabusFragment extends Fragment {

    // Upper-cases the first character; empty words are returned unchanged
    private static String capitalize(String word) {
        if (word.length() == 0) {
            return word;
        }
        return Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }

    /**
     * Capitalizes in two passes: first each word after a space, then each part after "(". For
     * example, "general (science)" becomes "General (science)" and then "General (Science)".
     */
    String toTitleCase(String str) {
        String[] arr = str.split(" ");

        StringBuffer sb = new StringBuffer();

        for (String word : arr) {
            sb.append(capitalize(word)).append(" ");
        }
        // Trimming removes the trailing space the first loop appends after the last word.
        arr = sb.toString().trim().split("\\(");
        sb = new StringBuffer();
        for (int i = 0; i < arr.length; i++) {
            if (i != arr.length - 1) {
                sb.append(capitalize(arr[i])).append("(");
            } else {
                sb.append(capitalize(arr[i]));
            }

        }
        return sb.toString().trim();
    }

    /**
     * Returns two parallel lists, the labels "1. ", "2. " and so on, and the matching topic texts.
     * For example, "ALGEBRA /s/ geometry" gives ["1. ", "2. "] and ["Algebra", "Geometry"].
     */
    ArrayList<ArrayList<String>> getNumberedList(String txt) {
        ArrayList<String> num = new ArrayList<String>();
        ArrayList<String> text = new ArrayList<String>();
        String[] topics = txt.split("/s/");
        for (int j = 1; j <= topics.length; j++) {
            num.add(j + ". ");
            // Lower-casing first, with a fixed locale, means only the letters toTitleCase raises
            // stay upper case.
            topics[j - 1] = topics[j - 1].trim().toLowerCase(Locale.ENGLISH);
            topics[j - 1] = toTitleCase(topics[j - 1]);
            text.add(topics[j - 1]);
        }
        ArrayList<ArrayList<String>> mData = new ArrayList<ArrayList<String>>();
        mData.add(num);
        mData.add(text);
        return mData;
    }


    /**
     * Returns a flat list alternating heading and topic text: "Maths:a/s/b" adds "Maths" and
     * "a/s/b". Lines without ":" are skipped, and any text after a second ":" is dropped.
     */
    ArrayList<String> getSyllabus(String syllabus) {
        ArrayList<String> array = new ArrayList<String>();
        String[] lines = syllabus.split("\n");
        for (String line : lines) {
            String[] parts = line.split(":");
            if (parts.length > 1) {
                array.add(parts[0]);
                array.add(parts[1]);
            }
        }
        return array;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ArrayList<String> array;
        View view = inflater.inflate(R.layout.fragment_instruction,
                container, false);
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.llins);
        LayoutInflater minflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Bundle b = getArguments();
        array = getSyllabus(b.getString("syllabus"));
        // Walks the pairs: index i*2 is the heading and i*2+1 is its topic text.
        for (int i = 0; i < array.size() / 2; i++) {
            View mview = minflater.inflate(R.layout.threetextview,
                    null);
            TextView tvHead = (TextView) mview.findViewById(R.id.ttvHead);
            TextView tvBig = (TextView) mview.findViewById(R.id.ttvBigtext);
            tvHead.setText(array.get(i * 2));
            tvBig.setVisibility(View.GONE);
            ll.addView(mview);
            ArrayList<ArrayList<String>> mData = getNumberedList(array
                    .get(i * 2 + 1));
            // Both lists in mData have the same length, so index j pairs each number with its
            // topic.
            for (int j = 0; j < mData.get(0).size(); j++) {
                View rview = minflater
                        .inflate(R.layout.numbered_textview,
                                null);
                TextView tvnum = (TextView) rview.findViewById(R.id.ttvnum);
                TextView tvsmall = (TextView) rview
                        .findViewById(R.id.ttvsmalltext);
                tvnum.setText(mData.get(0).get(j));
                tvsmall.setText(mData.get(1).get(j));
                ll.addView(rview);
            }
        }

        return view;
    }
}
