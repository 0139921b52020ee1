/*
 * Screen that lists saved logs under month separators, reading them through a LogsDataSource
 * opened in onCreate and closed in onDestroy. Every onResume rebuilds the list from the database:
 * it first deletes orphaned image files and drops the settings log, then hands the mixed list to
 * LogLibraryAdapter. optionsState switches between Normal, where tapping a log opens
 * rpSettingsActivity, and Delete, where row buttons remove entries through deleteClicked. The
 * options menu is rebuilt to match each state.
 */
package com.Zenritro.RopulseDM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;

public class LogActivity extends BaseActivity {

    private ListView listView;
    private LogLibraryAdapter adapter;
    LogsDataSource db;
    Activity ctxt;
    /**
     * Mixed list of rpLog rows and DateTime month separators. The adapter holds this same list, so
     * changes made here show up after notifyDataSetChanged.
     */
    List<Object>list = null;
    ActivityOptionsState optionsState = ActivityOptionsState.Normal;

    MenuItem mnuDelete;
    MenuItem mnuDeleteAll;
    MenuItem mnuDone;
    MenuItem mnuSettings;
    MenuItem mnuAdd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logs);
        ctxt = this;

        rps.res = getResources();
        rps.packageName = getPackageName();

        db = new LogsDataSource(this);
        db.open();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on each resume reloads everything from the database, so changes made on other
        // screens appear when the user returns.
        initListView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        db.close();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void initListView() {
        List<rpLog> values = db.getAllLogs();

        // delete log pics
        File[] logPics = getFilesDir().listFiles();
        // A file in the app files directory whose name contains ".image" is deleted unless some
        // log's getImageCompany equals that name exactly.
        for(int i = 0; i < logPics.length; i++) {

            if(logPics[i].getName().contains(".image")) {
                boolean logActive = false;
                for(rpLog l : values) {
                    if(l.getImageCompany().equals(logPics[i].getName())) {
                        logActive = true;
                    }
                }

                if(!logActive) deleteFile(logPics[i].getName());
            }
        }
        // end log pic deletion

        //remove settings log
        for(rpLog l: values) {
            // Only the first TYPE_SETTINGS log is removed; the loop breaks right after the remove
            // so iteration does not continue over the changed list.
            if(l.getProtocol_type() == rpLog.TYPE_SETTINGS) {
                values.remove(l);
                break;
            }
        }

        listView = (ListView) findViewById(R.id.logList);

        list = db.getLogsWithDateSeperator(values);

        adapter = new LogLibraryAdapter(this, list);
        listView.setAdapter(adapter);



        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Taps on month separators do nothing.
                if(!(list.get(position) instanceof rpLog)) return;

                rpLog l = (rpLog) list.get(position);

                Intent i = new Intent(ctxt, rpSettingsActivity.class);
                Bundle b = new Bundle();
                b.putLong("log_id", l.getId());
                b.putInt("protocol_type", l.getProtocol_type());
                i.putExtras(b);
                startActivity(i);
            }
        });
    }

    /**
     * The view's tag is the row position set by LogLibraryAdapter. After the log is removed from
     * the list and the database, a separator left with no logs below it is removed too. Example:
     * in [Mar, A, Feb, B], deleting A at 1 gives [Mar, Feb, B]; Mar now sits right before another
     * separator, so it goes, leaving [Feb, B]. Deleting B at 3 instead leaves Feb last, so Feb
     * goes.
     */
    public void deleteClicked(View v) {
        if(optionsState == ActivityOptionsState.Delete) {
            int idx = (int)v.getTag();
            rpLog l = (rpLog)list.get(idx);
            list.remove(idx);
            db.deleteLog(l);

            int behind = idx - 1;
            if(behind >= 0 && idx < list.size() && list.get(behind) instanceof DateTime && list.get(idx) instanceof DateTime) {
                //day separator
                list.remove(behind);
            } else if(behind >= 0 && idx == list.size() && list.get(behind) instanceof DateTime) {
                list.remove(behind);
            }

            adapter.notifyDataSetChanged();
        }
    }

    // menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.loglibrary, menu);

        mnuDelete = menu.findItem(R.id.action_delete);
        mnuDeleteAll = menu.findItem(R.id.action_delete_all);
        mnuDone = menu.findItem(R.id.action_done);
        mnuSettings = menu.findItem(R.id.action_settings);
        mnuAdd = menu.findItem(R.id.action_add);

        // Delete mode shows only Done, while Normal shows add, settings and delete; delete all
        // stays hidden in both states.
        if(optionsState == ActivityOptionsState.Delete) {
            mnuAdd.setVisible(false);
            mnuSettings.setVisible(false);
            mnuDelete.setVisible(false);
            mnuDeleteAll.setVisible(false);
            mnuDone.setVisible(true);
        } else {
            mnuAdd.setVisible(true);
            mnuSettings.setVisible(true);
            mnuDelete.setVisible(true);
            mnuDeleteAll.setVisible(false);
            mnuDone.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent i = new Intent(ctxt, rpSettingsActivity.class);
                Bundle b = new Bundle();
                // Settings opens rpSettingsActivity with protocol_type TYPE_SETTINGS and no
                // log_id; Add opens it with no extras at all.
                b.putInt("protocol_type", rpLog.TYPE_SETTINGS);
                i.putExtras(b);
                startActivity(i);
                return true;
            case R.id.action_add:
                Intent ia = new Intent(ctxt, rpSettingsActivity.class);
                startActivity(ia);
                return true;
            case R.id.action_delete:
                // Invalidating the menu reruns onCreateOptionsMenu to swap the items, and
                // notifying the adapter redraws the rows so their delete buttons show or hide.
                optionsState = ActivityOptionsState.Delete;
                supportInvalidateOptionsMenu();

                adapter.notifyDataSetChanged();

                return true;
            case R.id.action_delete_all:
                return true;
            case R.id.action_done:
                optionsState = ActivityOptionsState.Normal;
                supportInvalidateOptionsMenu();

                adapter.notifyDataSetChanged();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
