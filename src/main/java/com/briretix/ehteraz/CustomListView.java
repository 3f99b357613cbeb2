/*
 * Adapter that shows one row for each index of four parallel arrays: title, content, date and icon
 * resource, in an English or Arabic row layout. Rows are recycled through a ViewHolder kept in
 * each row's tag, so findViewById runs only when a row is first inflated.
 */
package com.briretix.ehteraz;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomListView extends ArrayAdapter<String> {

    Activity context;
    String[] Titles;
    String[] contents;
    String[] dates;
    Integer[] types;
    boolean isEnglish;

    public CustomListView(Activity context, String[] title, String[] content,  String[] date, Integer[] type, boolean isEnglish)
    {

        // Only the titles array sets the item count, so the content, date and type arrays must be
        // at least as long, or getView throws ArrayIndexOutOfBoundsException.
        super(context, R.layout.listview,title);
        this.context = context;
        this.Titles = title;
        this.contents = content;
        this.dates = date;
        this.types = type;
        this.isEnglish = isEnglish;

    }
    @Override
    public View getView(int position,  View view, ViewGroup parent) {

        View row=view;
        ViewHolder viewholder = null;

        if(row==null)
        {
            LayoutInflater inflater=context.getLayoutInflater();
            // The layout is chosen only when a row is inflated; a recycled row keeps its layout,
            // which stays correct because isEnglish is fixed for each adapter.
            if(isEnglish)
                row=inflater.inflate(R.layout.listview, null,true);
            else
                row = inflater.inflate(R.layout.listviewa, null,true);
            viewholder=new ViewHolder(row);
            row.setTag(viewholder);
        }
        else
        {
            viewholder = (ViewHolder)row.getTag();
        }


        viewholder.dateview.setText(dates[position]);
        viewholder.titleview.setText(Titles[position]);
        viewholder.notview.setText(contents[position]);
        // types holds drawable resource ids that are passed straight to setImageResource.
        viewholder.iv.setImageResource(types[position]);

        return row;
    }

    class ViewHolder {
        TextView titleview;
        TextView notview;
        TextView dateview;
        ImageView iv;

        /**
         * Looks up the four child views once; getView then reuses them through the row's tag.
         */
        ViewHolder(View v)
        {
            dateview= v.findViewById(R.id.notdate);
            titleview = v.findViewById(R.id.notTitle);
            notview= v.findViewById(R.id.notData);
            iv = v.findViewById(R.id.notIm);

        }
    }
}
