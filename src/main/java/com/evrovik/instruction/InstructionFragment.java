/*
 * Lists the instructions held in the dialog_main string resource as numbered rows. getIns splits
 * the text on semicolons, and onCreateView turns each piece into a numbered_textview row labelled
 * "1 . ", "2 . " and so on, added to the llins container. An invisible threetextview row is
 * appended after the last instruction.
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
import java.util.Collections;

public class InstructionFragment extends Fragment{

  ArrayList<String> getIns(String instructions){
    ArrayList<String> array  = new ArrayList<>();
    // String.split drops trailing empty strings, so a final semicolon adds no row, but two
    // adjacent semicolons inside the text give an empty item.
    Collections.addAll(array, instructions.split(";"));
    return array;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_instruction, container, false);

    LinearLayout ll = (LinearLayout) view.findViewById(R.id.llins);


    LayoutInflater minflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    String ins = getActivity().getResources().getString(R.string.dialog_main);
    ArrayList<String> array = getIns(ins);
    for (int i = 0; i < array.size(); i++) {
      // With a null parent, the row's root layout params are not applied, so addView gives the row
      // the container's default params.
      View mview = minflater.inflate(R.layout.numbered_textview, null);
      TextView tvnum = (TextView) mview.findViewById(R.id.ttvnum);
      TextView tvsmall = (TextView) mview.findViewById(R.id.ttvsmalltext);
      tvnum.setText(Integer.toString(i + 1) + " . ");
      tvsmall.setText(array.get(i));

      ll.addView(mview);
    }

    View sview = minflater.inflate(R.layout.threetextview, null);

    // INVISIBLE rather than GONE, so this last row still takes up its space at the bottom of the
    // list.
    sview.setVisibility(View.INVISIBLE);

    ll.addView(sview);


    return view;


  }




}
