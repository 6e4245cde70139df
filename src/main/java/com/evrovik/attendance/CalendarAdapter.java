/*
 * Supplies the cells of a month grid: the first seven positions hold bold weekday initials, the
 * next startday positions are blank, and the rest hold the day numbers 1 to totaldays. The three
 * constants fix the layout, so every instance shows the same 31-day month, with day 1 in the third
 * column of the second row.
 */
package com.evrovik.attendance;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovik.Evrovik.R;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.CalendarHolder>{

    private  final String[] day = new String[]{"S", "M", "T", "W","T","F","S"};
    private final int daysinWeek = 7, startday=2, totaldays=31;


    public static class CalendarHolder extends RecyclerView.ViewHolder {


        protected TextView textView;

        public CalendarHolder(View itemView){
            super(itemView);
            textView= (TextView)itemView.findViewById(R.id.tvDate);

        }
    }

    @Override
    public CalendarHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.date_textview,parent,false);
        return new CalendarHolder(view);
    }

    @Override
    public void onBindViewHolder(CalendarHolder viewHolder, int position) {
        if(position < daysinWeek){
            viewHolder.textView.setText(day[position]);
            // The typeface is set in both text branches because recycled holders move between
            // header cells and date cells.
            viewHolder.textView.setTypeface(null, Typeface.BOLD);
        }
        else if(position >= (daysinWeek+startday)){
            viewHolder.textView.setText(Integer.toString((position-startday-daysinWeek +1)));
            viewHolder.textView.setTypeface(null, Typeface.NORMAL);
        }
        else{
            // Positions 7 and 8 are the blank lead-in cells before day 1.
            viewHolder.textView.setText("");
        }
    }

    @Override
    public int getItemCount() {
        // With these constants the count is 31 + 2 + 7 = 40 cells.
        return (totaldays + startday + daysinWeek);
    }
}
