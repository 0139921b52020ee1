/*
 * Downloads stored records from a Bluetooth device into a local database, lists them under date
 * separators with a device filter in the action bar, and can hand a chosen subset back to the
 * screen that opened it. The download menu action checks Bluetooth, opens ConnectBT to pick a
 * device, then connects through Ropuls, which was given mHandler. The handler drives the exchange:
 * the device name triggers a clock query, the time value may prompt for a clock update, each new
 * data record is saved and answered with CMD_NEXT, and a duplicate or an end message calls
 * finishTransfer, which refreshes the screen and stops the session. allRecs, displayedRecs and
 * each record's isSelected flag are shared by the handler, the list, the check boxes and the Done
 * action.
 */
package com.Zenritro.RopulseDM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

public class SyncActivity extends BaseActivity implements ActionBar.OnNavigationListener {
	/**
	 * Values of Message.what that mHandler switches on, and each of these seven constants has its
	 * own case there.
	 */
	public static final int MESSAGE_DATA = 1;
    public static final int MESSAGE_DATA_END = 2;
	public static final int MESSAGE_TIME = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_BUSY = 6;
    public static final int MESSAGE_DELETED_ALL = 7;

    /**
     * Request codes that onActivityResult uses to tell the device picker result from the
     * Bluetooth-enable result.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Bundle key from which the MESSAGE_TOAST case reads the text it shows.
     */
    public static final String TOAST = "toast";

    /**
     * Bundle key from which the MESSAGE_DEVICE_NAME case reads the connected device's name before
     * storing it in deviceName.
     */
    public static final String DEVICE_NAME = "device_name";

    private ListView list;
	
	private BluetoothAdapter mBluetoothAdapter;
	
	private Ropuls mRopuls;
	/**
	 * Records loaded from the database by initPageView. The data handler checks incoming records
	 * against this list, and initListView filters it by device. Records saved during a transfer
	 * are not added here, so the duplicate check only sees what was loaded before the transfer
	 * began.
	 */
	List<rpRecord> allRecs = null;
	/**
	 * The filtered records with date separators mixed in, as returned by
	 * getRecordsWithDateSeperator. List positions and check box tags index into it, so each entry
	 * is either an rpRecord or a separator, which the adapter reads as a DateTime.
	 */
	List<Object> displayedRecs = null;
	/**
	 * Number of new records saved in the current transfer. It is reset to 0 when a connection
	 * starts, and finishTransfer shows the "no new records" notice when it is still 0.
	 */
	private int recordsRead = 0;
	/**
	 * Set by MESSAGE_DEVICE_NAME, stamped as srnr on each incoming record, and passed to
	 * initPageView after a transfer so that device comes first in the spinner.
	 */
	String deviceName = "";
	/**
	 * Spinner entries for the action bar; onNavigationItemSelected reads the chosen label from it
	 * by position.
	 */
	ArrayAdapter<String> ddaa = null;
	/**
	 * Read from the "chooseRecord" intent extra. It enables row check boxes, row-tap toggling and
	 * the Done menu item.
	 */
	boolean chooseRecord = false;
	
	/**
	 * Replaced each time initListView runs; finishTransfer notifies whichever one is current.
	 */
	private SyncLibraryAdapter adapter;
	
	/**
	 * The single progress dialog shared by showProgress and hideProgress, null while none is
	 * shown.
	 */
	private ProgressDialog progress;
	
    Activity ctxt;
    RecordsDataSource db;
    MenuItem mnuDelete,mnuDeleteAll,mnuSync,mnuShare,mnuDone;
    
    public boolean isChoosingRecords() {
    	return chooseRecord;
    }
    
    /**
     * Created with no explicit looper while the activity is constructed, so the cases below run on
     * that thread and can touch views and dialogs directly.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_DATA:
                    rpRecord rr = (rpRecord) msg.obj;

                    // Stamps the record with the connected device's name, which initListView later
                    // matches against the spinner selection.
                    rr.setSrnr(deviceName);

                    // Scans every loaded record with isEqual and does not stop at the first match,
                    // so each incoming record costs one comparison per stored record.
                    boolean hasRecord = false;
                    for (Object rec : allRecs) {
                        if (rec instanceof rpRecord) {
                            if (((rpRecord) rec).isEqual(rr)) hasRecord = true;
                        }
                    }

                    // Only a new record is counted, saved and answered with CMD_NEXT. The
                    // first record already stored ends the whole transfer, and records saved
                    // before it stay saved.
                    if (hasRecord == false) {
                        recordsRead += 1;
                        // The message shows the running count, e.g. after the third new record it
                        // reports 3.
                        showProgress(getString(R.string.transfer_downloading), String.format(ctxt.getString(R.string.downloaded_x_records), recordsRead));
                        mRopuls.SendCommand(Ropuls.CMD_NEXT, 0);

                        db.saveRecord(rr);
                    }
                    else {
                        finishTransfer();
                    }

                    break;
                // The device has no more records, so the transfer ends the same way as when a
                // duplicate arrives.
                case MESSAGE_DATA_END:
                    finishTransfer();
                    break;
                case MESSAGE_TIME:
                    // Duration(ropulsTime, nowTime) is now minus device time, so diff is positive
                    // when the device clock is behind the phone.
                    DateTime ropulsTime = (DateTime) msg.obj;
                    DateTime nowTime = new DateTime();
                    Duration diff = new Duration(ropulsTime, nowTime);
                    // Whole minutes, truncated toward zero, so a device 3 min 59 s ahead gives -3
                    // and Math.abs below treats both directions alike.
                    long diffMinutes = diff.getStandardMinutes();

                    // The prompt appears only beyond 3 whole minutes. A gap of 3 min 59 s gives 3
                    // and skips the dialog, while 4 min prompts. Without a prompt, the same
                    // CMD_KEEP_TIME command as the "No" button is sent.
                    if (Math.abs(diffMinutes) > 3.0) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(ctxt);
                        // Fills the prompt with the gap in minutes, the device's time in medium
                        // date-time format, and the device name string.
                        String strQuestion = String.format(getString(R.string.question_set_clock), Math.abs(diffMinutes), DateTimeFormat.mediumDateTime().print(ropulsTime), getString(R.string.device_name));
                        TextView textMessage = new TextView(ctxt);
                        textMessage.setText(strQuestion);
                        alert.setView(textMessage);
                        alert.setTitle(getString(R.string.update_clock));
                        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mRopuls.SendCommand(Ropuls.CMD_SET_TIME, 0);
                            }
                        });
                        alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mRopuls.SendCommand(Ropuls.CMD_KEEP_TIME, 0);
                            }
                        });
                        AlertDialog d = alert.create();
                        d.show();
                        // Neither a tap outside nor the back key may close the dialog, since closing
                        // it that way sends no command at all.
                        d.setCanceledOnTouchOutside(false);
                        d.setCancelable(false);
                    }
                    else {
                        mRopuls.SendCommand(Ropuls.CMD_KEEP_TIME, 0);
                    }
                    break;
                // Arrives once the connection is up. It closes the "connecting" dialog, stores the
                // name, and asks the device for its clock, whose value the MESSAGE_TIME case
                // handles.
                case MESSAGE_DEVICE_NAME:
                    hideProgress();

                    // save the connected device's name
                    deviceName = msg.getData().getString(DEVICE_NAME);

                    String formatConnectedTo = ctxt.getString(R.string.connected_to);
                    String messageConnect = String.format(formatConnectedTo, deviceName, ctxt.getString(R.string.device_name));
                    Toast.makeText(ctxt, messageConnect, Toast.LENGTH_LONG).show();

                    mRopuls.SendCommand(Ropuls.CMD_GET_TIME, 0);
                    break;
                case MESSAGE_TOAST:
                    hideProgress();

                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();

                    break;
                // Shows the busy text and ends the session. The empty OK listener only closes the
                // dialog.
                case MESSAGE_BUSY:
                    hideProgress();

                    AlertDialog.Builder alert = new AlertDialog.Builder(ctxt);
                    alert.setMessage(String.format(ctxt.getString(R.string.ropuls_busy), ctxt.getString(R.string.device_name)));
                    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    AlertDialog d = alert.create();
                    d.show();

                    mRopuls.stop();
                    break;
                // Confirms that records were deleted on the device and ends the session. The local
                // list is not reloaded here.
                case MESSAGE_DELETED_ALL:
                    hideProgress();

                    AlertDialog.Builder alertDeletedAll = new AlertDialog.Builder(ctxt);
                    alertDeletedAll.setMessage(String.format(ctxt.getString(R.string.deleted_all_on_ropuls), ctxt.getString(R.string.device_name)));
                    alertDeletedAll.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    AlertDialog dd = alertDeletedAll.create();
                    dd.show();

                    mRopuls.stop();
                    break;
            }
        }
    };

    /**
     * Set by showConnectBT and handed to mRopuls.setDeleteMode after connecting: false from the
     * download action, true from the delete dialog's device button.
     */
    boolean doDeleteFilesOnRopuls = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync);

        ctxt = this;
		
		// Ropuls receives mHandler here, so every device event it posts reaches the switch above.
		mRopuls = new Ropuls(this, mHandler);

        db = new RecordsDataSource(this);
        db.open();
        
        // Unless Done later sets RESULT_OK with the chosen records, leaving the screen reports
        // RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        
    	// chooseRecord stays false when the intent has no extras or lacks the key.
    	Bundle extras = getIntent().getExtras();
    	if(extras !=null)
    	{
    		chooseRecord = extras.getBoolean("chooseRecord",false);
    	}
        
        actionBar.setListNavigationCallbacks(adapter, this);
	}
	@Override
	public void onResume() {
		super.onResume();

		// Reloads records and the device list each time the screen returns. The visible rows come
		// from onNavigationItemSelected once the spinner reports a selection.
		initPageView(null);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The device session ends with the screen, and its pending messages are dropped before the
		// database closes.
		mRopuls.stop();
		mHandler.removeCallbacksAndMessages(null);
		hideProgress();
		db.close();
	}
	
	/**
	 * Builds displayedRecs from allRecs, either all of them when sDevice is null or only those
	 * whose srnr equals sDevice, then installs a fresh adapter and click listener. For example,
	 * "A" keeps only records from device A.
	 */
	public void initListView(String sDevice) {
		list = (ListView) findViewById(R.id.libList);

        List<rpRecord> recs = new ArrayList<rpRecord>();

        if(sDevice != null)
        {
            for (rpRecord rec : allRecs) {
                if(rec.getSrnr().equals(sDevice))
                    recs.add(rec);
            }
        }
        else
        {
            for (rpRecord rec : allRecs) {
                recs.add(rec);
            }
        }

        // The database helper inserts the date separator entries between the chosen records.
        displayedRecs = db.getRecordsWithDateSeperator(recs);
        adapter = new SyncLibraryAdapter(this, displayedRecs);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Taps toggle selection only in choose mode and only on record rows; separator
                // rows do nothing.
                if (chooseRecord && displayedRecs.get(position) instanceof rpRecord) {
                    rpRecord rec = (rpRecord) displayedRecs.get(position);                	

                    if(isChoosingRecords()) {
	                    CheckBox chk = (CheckBox) view.findViewById(R.id.ll_checked);
	                    chk.setChecked(!chk.isChecked());
	                    // The selection lives on the record object rather than the view, because
	                    // rows are recycled and the adapter restores each check box from
	                    // isSelected.
	                    rec.isSelected = chk.isChecked();
                    }
                }
            }
        });
        
        
	}
	
	/**
	 * Handles a direct tap on a row's check box. The adapter stores the row position in the box's
	 * tag, and that position indexes displayedRecs.
	 */
	public void checkClicked(View v)
	{
		if(isChoosingRecords())
		{
		    int index = (Integer) v.getTag();	    
		    rpRecord iRec = (rpRecord)displayedRecs.get(index);   
		    iRec.isSelected = ((CheckBox)v).isChecked();	    	
		}
	}
	
	/**
	 * Reloads allRecs and rebuilds the spinner. With null, "All" comes first, then each device.
	 * With a name, that name comes first, then the other devices, and "All" comes last, e.g.
	 * devices A and B with B gives B, A, All, so the first entry shows B's records.
	 */
	public void initPageView(String strSelectedDeviceName) {
        allRecs = db.getAllRecords();

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        List<String> spinnerList = new ArrayList<String>();
        if(strSelectedDeviceName == null) {
	        spinnerList.add(getString(R.string.all));
	        for(String s : db.getDevices()) {
	        	spinnerList.add(s);
	        }
        }
        else {
            spinnerList.add(strSelectedDeviceName);
            for(String s : db.getDevices()) {
            	if(s.equals(strSelectedDeviceName) == false)
            		spinnerList.add(s);
            }       	
            spinnerList.add(getString(R.string.all));
        }

	    ddaa = new ArrayAdapter<String>(
	    	     actionBar.getThemedContext(),
	    	     android.R.layout.simple_spinner_item,
	    	     android.R.id.text1,
	    	     spinnerList.toArray(new String[spinnerList.size()]));
	    ddaa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    
        actionBar.setListNavigationCallbacks(ddaa, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.synclibrary, menu);
        // The Done item appears only in choose mode.
        menu.findItem(R.id.action_done).setVisible(isChoosingRecords());
        return true;
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The picked device's address comes back in the ConnectBT extra. The progress dialog
            // stays up until MESSAGE_DEVICE_NAME, MESSAGE_TOAST or another handler case hides it.
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    showProgress(getString(R.string.app_name), String.format(getString(R.string.connecting_to_ropuls), getString(R.string.device_name)));
                    String address = data.getExtras().getString(ConnectBT.Companion.getEXTRA_DEVICE_ADDRESS());

                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    mRopuls.connect(device);
                    // The flag comes from the last showConnectBT call.
                    mRopuls.setDeleteMode(doDeleteFilesOnRopuls);

                    // Reset here so finishTransfer's count covers only this connection.
                    recordsRead = 0;
                }
                break;
        	// Once the user enables Bluetooth, the flow continues to the device picker in download
        	// mode; if they refuse, the screen closes.
        	case REQUEST_ENABLE_BT:

                if (resultCode == Activity.RESULT_OK) {
                    showConnectBT(false);
                }
                else {
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }

	    	    break;
	    }
	}
    
    /**
     * Posts to the UI thread: it hides progress and refreshes the adapter. With no new records it
     * shows a notice; otherwise it reloads the page with the synced device selected. The session
     * is stopped in both cases.
     */
    private void finishTransfer() {
        ctxt.runOnUiThread(new Runnable() {
            public void run() {
                hideProgress();

                adapter.notifyDataSetChanged();
                if(recordsRead==0) {
                    AlertDialog.Builder alert2 = new AlertDialog.Builder(ctxt);
                    String strNoNewRecords = ctxt.getString(R.string.no_new_records);
                    TextView textMessage = new TextView(ctxt);
                    textMessage.setText(strNoNewRecords);
                    textMessage.setGravity(Gravity.CENTER_HORIZONTAL+Gravity.CENTER_VERTICAL);
                    alert2.setView(textMessage);
                    alert2.setTitle(getString(R.string.transfer_download));
                    alert2.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    AlertDialog d2 = alert2.create();
                    d2.show();
                    d2.setCanceledOnTouchOutside(false);
                }
                else {
                    initPageView(deviceName);
                }

                mRopuls.stop();
            }
        });
    }


    /**
     * Creates the non-cancelable dialog on the first call; later calls only change its title and
     * message. Both this method and hideProgress post to the UI thread, so they can be called from
     * any thread.
     */
    void showProgress(final String title, final String message) {
    	final Context ctxt = this;
        runOnUiThread(new Runnable() {
            public void run() {
                if (progress==null) {
                    progress = new ProgressDialog(ctxt);
                    progress.setCancelable(false);
                    progress.show();
                }

                progress.setTitle(title);
                progress.setMessage(message);
            }
        });
    }

    void hideProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progress!=null) progress.dismiss();
                // Cleared so the next showProgress creates a fresh dialog instead of reusing the
                // dismissed one.
                progress = null;
            }
        });
    }

    /**
     * The flag is stored in a field because the picker's result arrives later, in
     * onActivityResult, where it is passed to setDeleteMode.
     */
    public void showConnectBT(boolean deleteFiles) {
        doDeleteFilesOnRopuls = deleteFiles;
        Intent serverIntent = new Intent(this, ConnectBT.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	// Packs each selected record into a map with keys start, end, liter, maxliter, typ and
        	// srnr, with the times written as DateTime strings. Only displayedRecs is scanned, so
        	// only records under the current device filter are returned.
        	case R.id.action_done:
            {
	        	Intent ii = new Intent();
	        	
	        	ArrayList<HashMap<String, Object>> records = new ArrayList<HashMap<String, Object>>();	        	
	        	
	        	for(Object o : displayedRecs) {
	        		if(o instanceof rpRecord) {
	        			rpRecord rr = (rpRecord)o;
	        			if(rr.isSelected)
	        			{
	        				HashMap<String, Object> map = new HashMap<String, Object>();
	        				map.put("start", rr.getStart().toString());
	        				map.put("end", rr.getEnd().toString());
	        				map.put("liter", rr.getLiter());
	        				map.put("maxliter", rr.getMaxliter());
	        				map.put("typ", rr.getTyp());
	        				map.put("srnr", rr.getSrnr());

                            records.add(map);
	        			}
	        		}
	        	}

	        	ii.putExtra("records", records);
	        	
                setResult(Activity.RESULT_OK,ii);

                finish();
            }

                return true;
	        // Without a Bluetooth adapter it shows a toast. If Bluetooth is off, it asks to enable
	        // it and continues in onActivityResult; otherwise it opens the device picker.
	        case R.id.action_download:
	        {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    Toast.makeText(this, getString(R.string.no_bt_available), Toast.LENGTH_LONG).show();
                    return true;
                }

                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                }
                else {
                    showConnectBT(false);
                }

	            return true;
	        }
	        // Offers three choices. Local deletes every displayed record (the current filter) from
	        // the database and rebuilds the page with "All" first. The device button reconnects in
	        // delete mode. Cancel does nothing.
	        case R.id.action_delete:
	        {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setTitle(getString(R.string.action_delete_where));

	        	builder.setPositiveButton(getString(R.string.local), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						for(Object o : displayedRecs) {
							if(o instanceof rpRecord)
								db.deleteRecord((rpRecord)o);
						}
						
						allRecs.clear();
						initPageView(null);												
					}
				});
	        	
	        	builder.setNegativeButton(getString(R.string.device_name), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        showConnectBT(true);
					}
				});
	        	
	        	builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	        	
	        	AlertDialog aa = builder.create();
	        	aa.show();

	        	return true;
	        }
		}

        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Compares the label with the "All" text, so that entry, or a device name equal to it, shows
	 * every record; any other label filters by device. Returning false tells the action bar the
	 * event was not consumed.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		String item = ddaa.getItem(itemPosition);
		
		if(!item.equals(ctxt.getString(R.string.all)))
		{			
			initListView(item);
		}
		else
		{
			initListView(null);
		}
		
		return false;
	}
}
