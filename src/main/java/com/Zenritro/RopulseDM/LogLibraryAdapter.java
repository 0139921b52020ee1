/*
 * Adapter for LogActivity's list that renders DateTime month separators and rpLog rows as two view
 * types. Separator rows show the month name and year. Log rows show the weekday with a short date
 * and time, the protocol name and the recipient. Each log row's delete button is visible only
 * while LogActivity is in Delete mode.
 */
package com.Zenritro.RopulseDM;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LogLibraryAdapter extends BaseAdapter {


    private LogActivity ca;
    /**
     * The same list object that LogActivity edits, so its removals are seen here after
     * notifyDataSetChanged.
     */
    List<Object> data;
    private static LayoutInflater inflater = null;

    DateTimeFormatter dateFormat = null;
    DateTimeFormatter timeFormat = null;

    public LogLibraryAdapter(LogActivity a, List<Object> data) {
        ca = a;

        dateFormat = DateTimeFormat.shortDate();
        timeFormat = DateTimeFormat.shortTime();

        this.data = data;
        inflater = (LayoutInflater) ca.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position, not the element; LogActivity reads its own list by position instead.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Type 0 is a separator and type 1 a log; any item that is not an rpLog is cast to DateTime in
     * getView. With getViewTypeCount returning 2, a recycled convertView always matches its row's
     * type.
     */
    @Override
    public int getItemViewType(int position) {
        if(data.get(position) instanceof rpLog) return 1;

        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {


        final Object o = data.get(position);

        if(getItemViewType(position) == 0) {
            View vi=convertView;
            if(convertView==null)
                vi = inflater.inflate(R.layout.log_library_dateseparator, null);

            DateTime date = (DateTime)o;
            ( (TextView)vi.findViewById(R.id.ll_dateseparator)).setText(date.monthOfYear().getAsText()+" "+date.year().getAsText());
            return vi;
        }

        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.log_library_row, null);

        TextView logDate = (TextView)vi.findViewById(R.id.ll_logdate);
        TextView logType = (TextView)vi.findViewById(R.id.ll_logtype);
        TextView logReceipient = (TextView)vi.findViewById(R.id.ll_receipient);
        ImageButton delete = (ImageButton)vi.findViewById(R.id.ll_delete);

        rpLog l = (rpLog)data.get(position);

        DateTime dt = l.getCreated();
        logDate.setText(dt.dayOfWeek().getAsText()+" "+dateFormat.print(dt)+" "+timeFormat.print(dt));
        logType.setText(l.getProtocolName());
        // Newlines are stripped so a multi-line recipient shows as a single line.
        logReceipient.setText(l.getReceipient().replace("\n", ""));

        if(ca.optionsState == ActivityOptionsState.Delete) {
            delete.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
        }
        // LogActivity.deleteClicked reads this position tag as the index to remove; it is set on
        // every bind because row views are recycled.
        delete.setTag(position);

        return vi;
    }
}
