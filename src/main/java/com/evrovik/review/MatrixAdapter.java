package com.evrovik.review;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.evrovik.Evrovik.R;
import com.evrovik.starttest.TestFragment;

import java.util.ArrayList;

/**
 * Each cell is a checkbox. marked gives its checked state and correct picks a tick or a cross.
 */
public class MatrixAdapter extends BaseAdapter {

    private Context mContext;
    TestFragment mActivity;
    ArrayList<Boolean> marked;
    ArrayList<Boolean> correct;
    ArrayList<Integer> mCurrent;
    int mPosition,leftside;
    private LayoutInflater mInflater;

    public MatrixAdapter(Context c, ArrayList<Boolean> marked,
                         ArrayList<Boolean> correct, int position, ArrayList<Integer> current, int leftside) {
        mContext = c;
        this.leftside=leftside;
        this.correct = correct;
        this.marked=marked;
        this.mCurrent=current;
        this.mPosition=position;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return marked.size();
    }

    @Override
    public Object getItem(int position) {
        return marked.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.matrix_checkbox, parent,
                    false);
            // The box's own look, put back on a reused cell that shows neither mark.
            convertView.setTag(CompoundButtonCompat.getButtonDrawable((CheckBox) convertView.findViewById(R.id.cbmatrix)));
        }

        CheckBox cb = (CheckBox) convertView.findViewById(R.id.cbmatrix);
        try {
            // A cell true in correct shows a tick. A cell true in marked but false in correct shows
            // a cross. Any other cell shows the plain box.
            if (correct.get(position) == true) {
                cb.setButtonDrawable(R.drawable.bt_tick);
            } else {
                cb.setBackgroundColor(Color.WHITE);
                cb.setButtonDrawable((Drawable) convertView.getTag());
            }
            if (marked.get(position) == true && correct.get(position) == false)
                cb.setButtonDrawable(R.drawable.bt_cross);
            if (marked.get(position)==true)
                cb.setChecked(true);
            else
                cb.setChecked(false);
            // Column labels run p, q, r, ...
            char[] chars={'p'};
            // Position 2 gives 'p' + 2 = 'r'.
            chars[0]+=position;
            String label=new String(chars);
            cb.setText(label);


            // Fills mCurrent only while it is empty, with (leftside + 1) × marked.size() zeros. For
            // example, leftside 3 with 4 cells gives 16 entries. Later calls keep the values
            // already stored.
            if(mCurrent.size()==0) {

                for (int i = 0; i <= leftside; i++) {
                    for (int j = 0; j < marked.size(); j++) {
                        mCurrent.add(0);
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return convertView;
    }

}
