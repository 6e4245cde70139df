package com.evrovik.notification;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovik.Evrovik.R;
import com.evrovik.data.NotificationData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {

    private ArrayList<NotificationData> mnotificationlist;
    private int todaysDate = Calendar.getInstance().get(Calendar.DATE);
    private String thisMonth = Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
    private Calendar yesterday = Calendar.getInstance();

    public NotificationAdapter(ArrayList<NotificationData> notificationlist) {
        this.mnotificationlist = notificationlist;
        yesterday.add(Calendar.DATE, -1);
    }

    @Override
    public int getItemCount() {
        return mnotificationlist.size();
    }

    @Override
    public void onBindViewHolder(NotificationHolder viewHolder, int position) {
        viewHolder.tvMessage.setText(mnotificationlist.get(position).getMessage());
        String[] timeParts = mnotificationlist.get(position).getTime().split(" ");
        if (timeParts.length > 3) {
            int date = todaysDate - 2;
            try {
                if (timeParts[0].matches("(?<![-.])\\b[0-9]+\\b(?!\\.[0-9])"))
                    date = Integer.parseInt(timeParts[0]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (todaysDate == date && timeParts[1].equals(thisMonth)) {
                viewHolder.tvTime.setText("Today at " + timeParts[2] + " " + timeParts[3]);
            } else if (yesterday.get(Calendar.DATE) == date && timeParts[1].equals(yesterday.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH))) {
                viewHolder.tvTime.setText("Yesterday at " + timeParts[2] + " " + timeParts[3]);
            } else {
                viewHolder.tvTime.setText(timeParts[0] + " " + timeParts[1] + " at " + timeParts[2] + " " + timeParts[3]);
            }
        } else {
            viewHolder.tvTime.setText(mnotificationlist.get(position).getTime());
        }
        switch (mnotificationlist.get(position).getType()) {
            case "1":
                viewHolder.ivType.setImageResource(R.drawable.ic_notifications_analysis);
                break;
            default:
                viewHolder.ivType.setImageResource(R.drawable.ic_launcher);
                break;
        }
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rv_notification, viewGroup, false);
        v.setTag(viewType);
        return new NotificationHolder(v);
    }

    public static class NotificationHolder extends RecyclerView.ViewHolder {
        protected TextView tvMessage;
        protected TextView tvTime;
        protected ImageView ivType;

        public NotificationHolder(View v) {
            super(v);
            tvMessage = (TextView) v.findViewById(R.id.tvnotificationmessage);
            tvTime = (TextView) v.findViewById(R.id.tvnotificationtime);
            ivType = (ImageView) v.findViewById(R.id.civtype);
        }

    }

}
