/*
 * Shows a list of SchTask records as rows built from the layout resource given at construction.
 * Each row gets six fields of its item: task name, start date, start time, rail section,
 * subsection and pole number. Odd positions get a light gray background so rows alternate in
 * shade.
 */
package com.velvoro.TMAESTRO.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvoro.TMAESTRO.R;
import com.velvoro.TMAESTRO.data.SchTask;

import java.util.List;

public class TaskAdapter extends ArrayAdapter<SchTask> {
    private Context mContext;
    private int mResource;

    /**
     * The resource id is kept so getView can inflate the same row layout for every position.
     */
    public TaskAdapter(@NonNull Context context, int resource, @NonNull List<SchTask> objects)
    {
        super(context, resource, objects);
        mContext = context;
        mResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // getItem(position) is called once per field, so every field comes from the same list
        // entry.
        Integer taskid = getItem(position).getTaskid();
        String taskname = getItem(position).getTaskname();
        String railsection = getItem(position).getRailsection();
        String railsubsection = getItem(position).getRailsubsection();
        String railpolenr = getItem(position).getRailpolenr();
        Double contactlat =  getItem(position).getContactlat();
        Double contactlong = getItem(position).getContactlong();
        Integer startyear = getItem(position).getStartyear();
        Integer startmonth = getItem(position).getStartmonth();
        Integer startday = getItem(position).getStartday();
        Integer starthour = getItem(position).getStarthour();
        Integer startmin = getItem(position).getStartmin();
        Integer duration = getItem(position).getDuration();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // A new row is inflated on every call and the recycled convertView is not reused. Because
        // every row starts fresh, even rows never keep a gray background from an earlier odd row.
        convertView = inflater.inflate(mResource, parent, false);

        TextView bktaskname = convertView.findViewById(R.id.ltaskname);
        TextView bkdate = convertView.findViewById(R.id.ldate);
        TextView bktime = convertView.findViewById(R.id.ltime);
        TextView bksection = convertView.findViewById(R.id.lsection);
        TextView bksubsection = convertView.findViewById(R.id.lsubsection);
        TextView bkpolenr = convertView.findViewById(R.id.lpolenr);

        bktaskname.setText(taskname);

        // The date is day-month-year with no zero padding, so day 5, month 3, year 2021 shows as
        // "5-3-2021".
        bkdate.setText(startday.toString()+"-"+startmonth.toString()+"-"+startyear.toString());
        // Hour and minute are padded to two digits, so 9 and 5 show as "09:05".
        bktime.setText(String.format("%02d",starthour)+":"+String.format("%02d",startmin));
        bksection.setText(railsection);
        bksubsection.setText(railsubsection);
        bkpolenr.setText(railpolenr);


        // Only odd positions (1, 3, 5, ...) are shaded. Even rows keep the layout's own
        // background.
        if (position%2 == 1) {
            convertView.setBackgroundColor(Color.LTGRAY);
        }
        return convertView;
    }
}
