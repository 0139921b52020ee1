/*
 * Feeds the sync list from a shared list that holds two kinds of entries: DateTime entries become
 * month-and-year separator rows, and rpRecord entries become rows showing start, duration, liters,
 * max liters, type and a check box. The check box is visible only while SyncActivity is choosing
 * records. Its tag holds the row position, and its checked state is taken from the record's
 * isSelected flag, which SyncActivity keeps up to date.
 */
package com.Zenritro.RopulseDM;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SyncLibraryAdapter extends BaseAdapter {

    private SyncActivity ca;
    DateTimeFormatter dateFormat = null;
    DateTimeFormatter timeFormat = null;
    /**
     * Static, so each new adapter replaces it with an inflater from its own activity.
     */
    private static LayoutInflater inflater = null;

    /**
     * The same list object SyncActivity holds as displayedRecs, read here by position.
     */
    List<Object> data;

    public SyncLibraryAdapter(final SyncActivity a, List<Object> data) {
        this.ca = a;
        dateFormat = DateTimeFormat.shortDate();
        timeFormat = DateTimeFormat.shortTime();
        this.data = data;

        inflater = (LayoutInflater) ca
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the entry, so code that needs the entry reads the list
        // directly, as SyncActivity does.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, 0 for separators and 1 for records, let the ListView hand getView a
        // convertView of the matching kind. That is why a recycled view can be reused below
        // without checking its layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (data.get(position) instanceof rpRecord) {
            return 1;
        } else {
            return 0;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Object rec = data.get(position);

        if (getItemViewType(position) == 0) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sync_library_dateseparator, null);
            }

            DateTime dt = (DateTime) rec;
            TextView dateSeparator = (TextView) convertView.findViewById(R.id.ll_dateseparator);
            // Month name and year as text in the default locale.
            String dateSepLabel = dt.monthOfYear().getAsText() + " " + dt.year().getAsText();
            dateSeparator.setText(dateSepLabel);

            return convertView;
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sync_library_row, null);
            }

            TextView start = (TextView) convertView.findViewById(R.id.ll_start);
            TextView end = (TextView) convertView.findViewById(R.id.ll_end);
            TextView liter = (TextView) convertView.findViewById(R.id.ll_liter);
            TextView maxliter = (TextView) convertView.findViewById(R.id.ll_litermax);
            TextView typ = (TextView) convertView.findViewById(R.id.ll_typ);
            CheckBox chk = (CheckBox) convertView.findViewById(R.id.ll_checked);

            rpRecord row = (rpRecord) data.get(position);

            DateTime dtStart = row.getStart();
            // Day name, then the locale's short date and short time.
            start.setText(dtStart.dayOfWeek().getAsText() + " " + dateFormat.print(dtStart) + " " + timeFormat.print(dtStart));
            // The span from start to end, formatted by rps.durationToString.
            Duration dur = new Duration(dtStart, row.getEnd());
            end.setText(rps.durationToString(dur));
            liter.setText(Integer.toString(row.getLiter()));
            maxliter.setText(String.format(this.ca.getString(R.string.record_maxliter_format), row.getMaxliter()));
            typ.setText(rps.getRecordType(ca, row.getTyp()));
        	
            chk.setTag(position);            
        	if(ca.isChoosingRecords())
        		chk.setVisibility(View.VISIBLE);
        	else
        		chk.setVisibility(View.GONE);
            
            // Set on every bind because recycled rows still carry the previous record's check
            // state.
            chk.setChecked(row.isSelected);

            return convertView;
        }
    }
}
