/*
 * Shows one settings or protocol document as a list of entries and lets the user edit them. The
 * document comes from the log database: the stored settings, a stored protocol picked by id, or a
 * new protocol whose type is chosen in a dialog. Tapping an entry opens an editor that matches its
 * type. Confirmed edits, picked images, chosen sync records and barcode scans all write into
 * theLog.values, then call updateData to re-apply the rules and refresh the list.
 * createPreferenceHierarchy must run before any of these callbacks, because they read theLog. The
 * menu saves the document, or renders it to a PDF on a worker thread and hands it out through a
 * FileProvider.
 */
package com.Zenritro.RopulseDM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.pig.impl.util.ObjectSerializer;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/** showing/editing of settings */
public class rpSettingsActivity extends BaseActivity {
	
	/**
	 * Set to this at the start of onCreate; the dialogs and the views built in initControls use it
	 * as their context.
	 */
	Context ctxt = null;
	/**
	 * Labels for protocol types 1 to 3; a tapped index plus one becomes protocol_type.
	 */
	String [] protocolChoices = null;
	/**
	 * -1 when the extra is absent; rpLog.TYPE_SETTINGS selects the settings document, and 1, 2 and
	 * other values select the template for a new protocol.
	 */
	int protocol_type = -1; // in extras
	/**
	 * -1 means there is no stored protocol to load; any other value is passed to getLogById.
	 */
	long log_id = -1;  // in extras
	/**
	 * When true, the document and share menu items are hidden.
	 */
	boolean fromLogDoc = false;
	
	/**
	 * The fields from here to enterTextSpinner belong to the address dialog; the spinner listener
	 * reads enterTextEdit and enterTextAdp after the dialog has set them.
	 */
	TextView mText;
	View enterTextView;
	EditText enterTextEdit;
	ArrayAdapter<String> enterTextAdp;
	Spinner enterTextSpinner;

	ListView lv = null;
	SettingsAdapter sa = null;
		
	/**
	 * Request codes that route picker and sync results in onActivityResult; scanner results are
	 * recognised separately by IntentIntegrator.
	 */
	protected static final int SELECT_PICTURE = 1;
	protected static final int SELECT_ROPULS_RECORD = 2;
	/**
	 * The entry that receives the stored file name of a picked image; it is set before the picker
	 * starts, because the result carries only a URI.
	 */
	rps rps_target_image = null;
	rps rps_target_ropuls = null;
	/**
	 * Address history, most recent first and capped at 30 strings, persisted in serialized form
	 * under "addressTexts".
	 */
	ArrayList<String> currentTexts = null;
	private LinearLayout rootView;
	/**
	 * The category entry whose child entries are replaced by the records chosen in SyncActivity;
	 * it is taken from the tapped view's tag.
	 */
	rps ropulsRecordTargetRPS = null;
	/**
	 * Index passed to setStringInList for the fields filled by a scan, taken from the scan
	 * button's tag; it stays -2 until a scan is started.
	 */
	int scanEANID = -2;
	// settings log document including everything
	rpLog theLog = null;
	
	/**
	 * Reads the extras, then either builds the list directly or first forces a protocol type
	 * choice when neither settings nor a stored log id was requested.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		ctxt = this;
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			protocol_type = extras.getInt("protocol_type", -1);
			log_id = extras.getLong("log_id", -1);		
			fromLogDoc = extras.getBoolean("fromLogDoc", false);
		}
		// Only the settings document gets the settings title; protocols keep the default action
		// bar title.
		if(protocol_type == rpLog.TYPE_SETTINGS)
		{
			getSupportActionBar().setTitle(getString(R.string.settings));
		}
		// A new protocol needs a type before its template can be loaded, so the dialog cannot be
		// cancelled and the list is built only from its click handler.
		if((protocol_type != rpLog.TYPE_SETTINGS) && (log_id == -1)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			protocolChoices = new String[] { 
					rps.getNameProtocolTypeLong(this, 1),
					rps.getNameProtocolTypeLong(this, 2),
					rps.getNameProtocolTypeLong(this, 3)
			};
			builder.setTitle(R.string.choose_protocol_type);
			builder.setCancelable(false);
			builder.setItems(protocolChoices, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is 0-based, so choices 0, 1, 2 map to protocol types 1, 2, 3 in the
					// same order as protocolChoices.
					protocol_type = which + 1;
					initControls();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			initControls();
		}
	}

	/**
	 * Wraps the list from createPreferenceHierarchy in a full-size vertical layout; building that
	 * list also loads theLog.
	 */
	private void initControls()
	{
		rootView = new LinearLayout(ctxt);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.addView(createPreferenceHierarchy());
		setContentView(rootView);
	}
	
	/**
	 * A new string goes to the front, while an existing one keeps its position. At most one string
	 * is added per call, so removing the last element once keeps the list at 30: with 30 stored,
	 * adding one gives 31 and the oldest is dropped. If the history was never loaded, it starts as
	 * a new list holding only this string. When serialization throws, the stack trace is printed
	 * and commit still runs without the new value.
	 */
	@SuppressWarnings("unchecked")
	public void addTextToPrefs(String theString)
	{
		if(currentTexts == null)
		{
			currentTexts = new ArrayList<String>();
		}
		if(!currentTexts.contains(theString))
		{
			currentTexts.add(0, theString);
		}
		if(currentTexts.size() > 30)
		{
			currentTexts.remove(currentTexts.size()-1);
		}
		SharedPreferences prefs = getSharedPreferences("UserInfo", 0);
		SharedPreferences.Editor editor = prefs.edit();
		try {
			editor.putString("addressTexts", ObjectSerializer.serialize(currentTexts));
		} catch (IOException e) {
			e.printStackTrace();
		}
		editor.commit();
	}
	
	@SuppressWarnings("unchecked")
	private void showAddressDialog(final rps rps_text_target)
	{
		enterTextView = LayoutInflater.from(this).inflate(R.layout.settings_selectaddress, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(enterTextView);
		
		builder.setTitle(getString(R.string.action_enter_address)); 
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String textFinal = enterTextEdit.getText().toString();
				addTextToPrefs(textFinal);
				rps_text_target.setString(textFinal);
				updateData();
			}
		});
			
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog =builder.create();
		enterTextSpinner = (Spinner)enterTextView.findViewById(R.id.enterAddressSpinner);
		enterTextEdit = (EditText)enterTextView.findViewById(R.id.enterAddressEdit);
		// The leading empty item gives the spinner an initial selection that puts no text into the
		// edit field.
		enterTextAdp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
		enterTextAdp.add("");
		
		// The default is a serialized empty list. Any failure leaves currentTexts as it was,
		// possibly null, which the null check below allows for.
		try {
			SharedPreferences prefs = getSharedPreferences("UserInfo", 0);
			currentTexts = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString("addressTexts", ObjectSerializer.serialize(new ArrayList<String>())));
		} catch (Exception e) {
		}
		if(currentTexts != null)
		{
			for(String aString : currentTexts)
			{
				enterTextAdp.add(aString);
			}
		}
		// The listener ignores its first callback, so the spinner's initial selection does not
		// overwrite the edit field.
		enterTextSpinner.setOnItemSelectedListener(new OnSpinnerItemClicked());
		enterTextSpinner.setAdapter(enterTextAdp);
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Copies the chosen history string into the address edit field. The first callback, which
	 * Spinner delivers for its initial selection, is skipped by the first flag.
	 */
	public class OnSpinnerItemClicked implements Spinner.OnItemSelectedListener 
	{
		boolean first = true;
		public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id) 
		{
			if(!first)
			{
				enterTextEdit.setText(enterTextAdp.getItem(position));
			}
			first = false;
	     }
		
		@Override
		public void onNothingSelected(AdapterView parent) {
		     // Do nothing.
		}
	}
	
	/**
	 * Opens a text editor prefilled with the entry's current string. OK stores the text, or
	 * converts it first when the entry is a DURATION.
	 */
	private void showTextDialog(final rps rps_text_target)
	{
		final LinearLayout enterTextView = (LinearLayout) LayoutInflater.from(ctxt).inflate(R.layout.settings_dialog_text, null);
		((EditText)enterTextView.findViewById(R.id.enterTextEdit)).setText(rps_text_target.getString());
		AlertDialog.Builder builder = new AlertDialog.Builder(ctxt);
		builder.setView(enterTextView);
		builder.setTitle(getString(R.string.action_enter_text)); 
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String textFinal = ((EditText)enterTextView.findViewById(R.id.enterTextEdit)).getText().toString();
				// Durations are typed as hours:minutes and stored in ISO form: "1:30" parses to a
				// period of 1 hour 30 minutes, which becomes 5400 seconds and is stored as
				// "PT5400S". On a parse failure the entry keeps its old value, but updateData
				// still runs.
				if (rps_text_target.type == rpst.DURATION)
				{
					try
					{ 
						// parse "hours:minutes" input and store it as a standard duration
						PeriodFormatter dtPeriod = new PeriodFormatterBuilder().appendHours().appendSeparator(":").appendMinutes().toFormatter();
						Period pDuration = dtPeriod.parsePeriod(textFinal);
						Duration durationFinal = pDuration.toStandardDuration();
						rps_text_target.setString(durationFinal.toString());
					}
					catch(Exception e) {}
				}
				else
				{
					rps_text_target.setString(textFinal);
				}
				updateData();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog =builder.create();
		// Makes the soft keyboard appear together with the dialog.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * The shortcut for edits that change values only, not which entries exist.
	 */
	private void updateData()
	{
		updateData(false);
	}
	
	/**
	 * Re-applies the rules to the whole document. The adapter holds a separate filtered list from
	 * setsWithoutHidden that shares the entry objects. Value edits therefore only need
	 * notifyDataSetChanged, but inserted or removed entries need a new adapter.
	 */
	private void updateData(boolean recreateAdapter)
	{		
		rps.applyRules(theLog.values);
		if(recreateAdapter)
		{
			sa = new SettingsAdapter(this, setsWithoutHidden());
			lv.setAdapter(sa);
		}
		sa.notifyDataSetChanged();		
	}
	
	/**
	 * Prefills the picker from the entry's ISO date string, or with the current date when that
	 * string does not parse.
	 */
	private void showDateDialog(final rps rps_target_date)
	{
		DateTime dtSetTime = new DateTime();
		try 
		{
			dtSetTime = DateTime.parse(rps_target_date.getString());
		} catch (Exception e) 
		{
		}
		
		final LinearLayout dateView = (LinearLayout) LayoutInflater.from(ctxt).inflate(R.layout.settings_dialog_date, null);
		final DatePicker datePicker = (DatePicker) dateView.findViewById(R.id.datepicker);
		
		// DatePicker months are 0-based and Joda months are 1-based: March is 3 in Joda and 2 in
		// the picker, hence -1 here and +1 when reading back.
		datePicker.init(dtSetTime.getYear(), dtSetTime.getMonthOfYear() - 1, dtSetTime.getDayOfMonth(), null);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctxt);
		builder.setView(dateView);
		builder.setTitle(getString(R.string.action_enter_date));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The chosen day is stored at midnight in the default time zone, as an ISO string.
				DateTime dtDate = new DateTime(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(), 0, 0, 0);
				rps_target_date.setString(dtDate.toString());
				updateData();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Called from a view whose tag is the category entry. The chosen records come back in
	 * onActivityResult under SELECT_ROPULS_RECORD.
	 */
	public void chooseRopulsRecords(View v)
	{
		// set target ropuls record
		ropulsRecordTargetRPS = (rps)v.getTag();
		// start sync activity for choosing a record
		Intent syncIntent = new Intent(this, SyncActivity.class);
		Bundle ropulsRecordBundle = new Bundle();
		ropulsRecordBundle.putBoolean("chooseRecord", true);
		syncIntent.putExtras(ropulsRecordBundle);
		startActivityForResult(syncIntent, SELECT_ROPULS_RECORD);
	}
	
	/**
	 * The view's tag must be an Integer, or the cast throws. The scan result returns through
	 * onActivityResult and is read by IntentIntegrator.parseActivityResult.
	 */
	public void scanEAN(View v)
	{
		scanEANID = (Integer)v.getTag();
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.initiateScan();
	}
	
	/**
	 * Lists the entry's options, and stores the tapped option string as the entry's value.
	 */
	private void showListDialog(final rps rps_target_list)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String [] choices = rps_target_list.options.toArray(new String[rps_target_list.options.size()]);
		builder.setTitle(R.string.action_choose);
		builder.setCancelable(true);
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				rps_target_list.setString(choices[which]);
				updateData();
			}
		});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/**
	 * Each call takes the shared counter from "UserInfo" (default 1) and stores the next value.
	 * Counter 7 with prefix "logo" and extension "image" gives "logo00000007.image" and leaves 8
	 * stored.
	 */
	public static String getNewName(Activity activity, String prefix, String extension)
	{
		SharedPreferences settings = activity.getSharedPreferences("UserInfo", 0);
		int filecounter = settings.getInt("filecounter", 1);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("filecounter", filecounter + 1);
		editor.commit();
		return prefix + String.format("%08d", filecounter) + "." + extension;
	}
		
	@SuppressWarnings("unchecked")
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// This is the live list of theLog, so every change below edits the document itself.
		ArrayList<rps> theValues = theLog.values;
		
        if (resultCode == RESULT_OK) {
            // The image is scaled to a height of 200 px with its aspect ratio kept: 1000x400 gives
            // a factor of 0.5 and a size of 500x200. Smaller images are scaled up the same way.
            // The PNG goes into the app files directory under a fresh counter name, and only that
            // name is stored in the entry. Any failure is swallowed and the entry is left
            // unchanged.
            if (requestCode == SELECT_PICTURE) {
            	if(rps_target_image != null)
                {
	            	Uri selectedImageUri = data.getData();
	                try {
	                	String newName = getNewName(this, "logo", "image");
	    	            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImageUri, "r");
	    	            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
	    	            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
	    	            parcelFileDescriptor.close();
	    	            int sizeMax = 200;
	    	            double fScale = ((double)sizeMax)/((double)bitmap.getHeight()); 
	    	            int newWidth = (int)(fScale * bitmap.getWidth());
	    	            int newHeight = (int)(fScale * bitmap.getHeight());
	    	            
	    	            Bitmap bpScaled = Bitmap.createScaledBitmap  (bitmap, newWidth, newHeight, false);
	    	            OutputStream o = new FileOutputStream(getFilesDir() + "/" + newName);
	    	            bpScaled.compress(Bitmap.CompressFormat.PNG, 90, o);
	    	            o.close();
	    	            rps_target_image.setString(newName);
	    	            updateData();
	                } catch (Exception e) {
	                }
                }
            }
            else if (requestCode == SELECT_ROPULS_RECORD) {
            	// The chosen records arrive as a serializable list of maps under "records".
            	Bundle bundleOut = data.getExtras();
            	ArrayList<HashMap<String,Object>> ropulsRecords = (ArrayList<HashMap<String,Object>>) bundleOut.getSerializable("records");
            	// remove the old records from children of category
            	int recordIndexFirst = 1;
            	if(ropulsRecordTargetRPS.type == rpst.ROPULS_SESSION_CATEGORY)
            	{
            		recordIndexFirst = 3;
            	}
            	for(int i = 0; i < theValues.size(); ++i)
            	{
            		if(theValues.get(i) == ropulsRecordTargetRPS)
            		{
            			int firstIndex = i + recordIndexFirst;
            			while(true)
            			{
            				if(theValues.get(firstIndex).type != rpst.CATEGORY)
            				{
            					theValues.remove(firstIndex);
            				}
            				else
            				{
            					break;
            				}
            			}
            			// Add new ones !
            			ArrayList<rps> newRPSList = new ArrayList<rps>();
            			for(int j = 0; j < ropulsRecords.size(); ++j)
                		{
            				if(ropulsRecordTargetRPS.type == rpst.ROPULS_SESSION_CATEGORY)
            				{
            					rps.addRopulsSession(newRPSList, j);
            				}
            				else
            				{
            					rps.addRopulsFlushing(newRPSList, j);
            				}
                		}
            			theValues.addAll(firstIndex, newRPSList);
            		}
            	}
            	// Records are written to the blocks in reverse: with 3 records, the first fills
            	// index 2, the second index 1 and the third index 0. Start and end are parsed as
            	// ISO strings, and their difference is stored as an ISO duration.
            	int recordIndex = ropulsRecords.size() - 1;
            	for(HashMap<String,Object> currentRecord : ropulsRecords)
        		{
            		DateTime dtStart = DateTime.parse((String) currentRecord.get("start"));
            		DateTime dtEnd = DateTime.parse((String) currentRecord.get("end"));
            		String srnr = (String)currentRecord.get("srnr");
            		int liters = (Integer)currentRecord.get("liter");
            		int maxliters = (Integer)currentRecord.get("maxliter");
            		int type = (Integer)currentRecord.get("typ");
            		
            		if(ropulsRecordTargetRPS.type == rpst.ROPULS_SESSION_CATEGORY)
            		{
            			rps.setStringInList(theValues, "rps_ropuls_session_flushed_volume", Integer.toString(liters), recordIndex);
            			rps.setStringInList(theValues, "rps_ropuls_session_flushing_duration", (new Duration(dtStart, dtEnd)).toString(), recordIndex);
            			rps.setStringInList(theValues, "rps_ropuls_session_start", dtStart.toString(), recordIndex);
            			rps.setStringInList(theValues, "rps_ropuls_session_end", dtEnd.toString(), recordIndex);
            			rps.setStringInList(theValues, "rps_ropuls_session_srnr", srnr, recordIndex);
            			rps.setStringInList(theValues, "rps_ropuls_session_type", rps.getRecordType(this, type), recordIndex);
            			rps.setStringInList(theValues, "rps_ropuls_session_maxliter", Integer.toString(maxliters), recordIndex);
            		}
            		else
            		{
            			rps.setStringInList(theValues, "rps_ropuls_flushing_flushed_volume", Integer.toString(liters), recordIndex);
            			rps.setStringInList(theValues, "rps_ropuls_flushing_flushing_duration", (new Duration(dtStart, dtEnd)).toString(), recordIndex);
            			rps.setStringInList(theValues, "rps_ropuls_flushing_start", dtStart.toString(), recordIndex);
            			rps.setStringInList(theValues, "rps_ropuls_flushing_end", dtEnd.toString(), recordIndex);
            			rps.setStringInList(theValues, "rps_ropuls_flushing_srnr", srnr, recordIndex);
            			rps.setStringInList(theValues, "rps_ropuls_flushing_type", rps.getRecordType(this, type), recordIndex);
            			rps.setStringInList(theValues, "rps_ropuls_flushing_maxliter", Integer.toString(maxliters), recordIndex);
            		}
            		--recordIndex;
        		}
            	// Entries were inserted and removed, so the adapter's filtered list is rebuilt.
            	updateData(true);
            }
        }
    	// parseActivityResult returns null for request codes that are not the scanner's, so
    	// picture and record results skip this block.
    	IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    	if (scanResult != null) {
    	    String ean = scanResult.getContents();
    	    if(ean != null)
    	    {
	    	    // handle scan result
    	        int eanID = scanEANID;
    	    	// The known product codes fill fields at index eanID. The first code sets product,
    	    	// component and concentration; the other three set only the product name,
    	    	// formatted with cleaner_name. An unrecognised code shows a toast and changes
    	    	// nothing.
    	    	if(ean.equals("4004625370759")) // Desinfektionsmittel 1 Liter
    	    	{
    	    		rps.setStringInList(theValues, "rps_cleaning_product", String.format(getString(R.string.rop_roclean_desinfektionsmittel_1l), getString(R.string.cleaner_name)), eanID);
    	    		rps.setStringInList(theValues, "rps_cleaning_component", getString(R.string.rop_hydrogen_peroxid), eanID);
    	    		rps.setStringInList(theValues, "rps_cleaning_concentration", "7%", eanID);
    	    		updateData();
    	    	} 
    	    	else if(ean.equals("4004625371725")) // Chemie für Radiatoren-Heizsysteme
    	    	{
    	    		rps.setStringInList(theValues, "rps_cleaning_product", String.format(getString(R.string.rop_roclean_chemie_radiatorenheizsysteme), getString(R.string.cleaner_name)), eanID);
    	    		updateData();
    	    	}
    	    	else if(ean.equals("4004625371749")) // Chemie für Flächenheizsysteme
    	    	{
    	    		rps.setStringInList(theValues, "rps_cleaning_product", String.format(getString(R.string.rop_roclean_chemie_flaechenheizsysteme), getString(R.string.cleaner_name)), eanID);
    	    		updateData();
    	    	}
    	    	else if(ean.equals("4004625371732")) // Chemie für Heizungssysteme
    	    	{
    	    		rps.setStringInList(theValues, "rps_cleaning_product", String.format(getString(R.string.rop_roclean_chemie_heizungssysteme), getString(R.string.cleaner_name)), eanID);
    	    		updateData();
    	    	}
    	    	else
    	    	{
                    Toast.makeText(this, getString(R.string.unknown_ean_number), Toast.LENGTH_LONG).show();
    	    	}
    	    }
    	}
    }

    /**
     * Returns the DATA column of the first row for the URI, or the URI's own path when the query
     * yields no cursor. A null URI gives null.
     */
    public String getPath(Uri uri) {
        if( uri == null ) {
            return null;
        }

        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if( cursor != null ){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return uri.getPath();
    }

	/**
	 * Returns the non-HIDDEN entries in document order; the list positions seen by the adapter and
	 * click handler refer to this list.
	 */
	private ArrayList<rps> setsWithoutHidden()
	{
		ArrayList<rps> result = new ArrayList<rps>();
		for(int i = 0; i < theLog.values.size(); ++i)
		{
			rps currentRPS = theLog.values.get(i);
			if(currentRPS.type != rpst.HIDDEN)
			{
				result.add(currentRPS);
			}
		}
		return result;
	}
	
	/**
	 * Loads theLog and builds the list view with its click handling. The database is opened and
	 * closed within this method.
	 */
	private ListView createPreferenceHierarchy() 
	{
		// rps is given the package name and resources here, before any of its templates or lookups
		// below run.
		rps.packageName = getPackageName();
		rps.res = getResources();
			
		// get log database, open
		LogsDataSource db = new LogsDataSource(this);
		db.open();
		// load protocol OR settings 
		if(protocol_type == rpLog.TYPE_SETTINGS) // settings
		{
			theLog = db.getSettings();
			// if settings are empty, use default
			if(theLog.values.size() == 0)
			{
				theLog.setProtocol_type(rpLog.TYPE_SETTINGS);
				rps.getDefaultSettings(theLog.values);
			}
		}
		else if(log_id != -1) // existing protocol
		{
			theLog = db.getLogById(log_id);			
		}
		else // new protocol
		{
			theLog = new rpLog(protocol_type);
			theLog.setProtocolName(rps.getNameProtocolType(this, protocol_type));
			theLog.setProtocolNameLong(rps.getNameProtocolTypeLong(this, protocol_type));
			// Any type other than 1 or 2 gets the chemical disinfection template.
			if(protocol_type == 1)
			{
				rps.getMechanicalFlushing(this, theLog.values);
			}
			else if(protocol_type == 2)
			{
				rps.getHeaterInstallationFlushing(this, theLog.values);
			}
			else 
			{				
				rps.getChemicalDesinfection(this, theLog.values);
			}
			// overwrite defaults with settings
			rpLog settings = db.getSettings();
			// Values from the stored settings are copied over the template defaults; hidden
			// entries are excluded from the copy.
			if(settings != null)
			{
				rps.copyValuesWithoutHidden(settings.values, theLog.values);
			}
		}
		db.close();
		// create listview
		lv = new ListView(this);
		lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		sa = new SettingsAdapter(this, setsWithoutHidden());
		lv.setAdapter(sa);
		lv.setOnItemClickListener(new ListView.OnItemClickListener() 
		{
			  @Override
			  public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			  {
				  	// pos indexes the adapter's filtered list, not theLog.values, so the entry
				  	// must come from the adapter.
				  	rps current_rps = sa.getItem(pos);
				  	if(current_rps.editable)
				  	{
				  		// Boolean entries toggle the row's checkbox in place and store its new
				  		// state, without opening a dialog.
				  		if(current_rps.isBooleanType())
				  		{
				  			CheckBox cb = (CheckBox)view.findViewById(R.id.ll_checkbox);
				  			cb.setChecked(!cb.isChecked());
				  			current_rps.setBoolean(cb.isChecked());
				  		}
				  		else if(current_rps.showTextEdit())
				  		{
				  			showTextDialog(current_rps);
				  		}				  		
				  		else if(current_rps.type == rpst.IMAGE)
				  		{
							rps_target_image = current_rps;
						 	Intent intent = new Intent();
						 	intent.setType("image/*");
						 	intent.setAction(Intent.ACTION_GET_CONTENT);
						 	startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), SELECT_PICTURE);				  			
				  		}
				  		else if(current_rps.type == rpst.LIST)
				  		{
				  			showListDialog(current_rps);
				  		}
				  		else if(current_rps.type == rpst.DATE)
				  		{
				  			showDateDialog(current_rps);
				  		}
				  		else if(current_rps.type == rpst.ADDRESS)
				  		{
				  			showAddressDialog(current_rps);
				  		}
				  	}
			  }
		});      	        
		return lv;
	}
	
	/**
	 * The document and share actions are hidden for the settings document and when the screen was
	 * opened from a log document.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rpsettings, menu);
		MenuItem miDoc = menu.findItem(R.id.action_document);
		MenuItem miShare = menu.findItem(R.id.action_share);
		if(protocol_type == rpLog.TYPE_SETTINGS || fromLogDoc)
		{
			miDoc.setVisible(false);
			miShare.setVisible(false);
		}
		return true;
	}

	/**
	 * Done saves the whole document and closes the screen. Share and document render a PDF on a
	 * worker thread while a progress dialog is shown; the dialog is dismissed at the end of the
	 * thread, whether or not a file was produced.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_done) 
		{
			// save everything
			LogsDataSource db = new LogsDataSource(this);
			db.open();
			db.saveLog(theLog);
			db.close();
			finish();
			return true;
		}
		else if(id == R.id.action_share || id == R.id.action_document)
		{
			final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.create_protocol), true);
			Thread t = new Thread() {
		          public void run() {
		        	  	// add pdf file
						String logoPath = getFilesDir() + "/" + rps.getStringInList(theLog.values, "rps_image_company", rps.ID_ALL);
						File file = new File(logoPath);
						if(!file.exists() || file.isDirectory())
						{
							logoPath = null;
						}
				        InputStream poweredbyImage = getResources().openRawResource(R.raw.poweredby);
				        PDFJetRenderer myGenerator = new PDFJetRenderer();
				        String headerTitle = String.format(getString(R.string.protocol_heading), theLog.getProtocolNameLong(), DateTimeFormat.fullDate().print(theLog.modified));
				        // The PDF is named after the protocol type plus the client address, with
				        // line breaks turned into spaces, so a two-line address becomes a single
				        // line in the file name.
				        String protocolName = rps.getNameProtocolType(rpSettingsActivity.this, protocol_type) + " " + 
				        rps.getStringInList(theLog.values, "rps_address_client", rps.ID_ALL).replace("\n", " ") + ".pdf";
						boolean written = myGenerator.writePDF(rpSettingsActivity.this, logoPath, poweredbyImage, theLog.values, headerTitle, getFilesDir() + "/" + protocolName);
										
		            	ArrayList<Uri> uris = new ArrayList<Uri>();
		            	
		            	// use Filecontentprovider here
		            	String outputPath = getFilesDir() + "/shared/" + protocolName;
		            	// The copy under "shared/" is the file handed out through FileProvider.
		            	// Nothing is shared or opened if the PDF failed or the copy did not appear.
		            	rpSettingsActivity.copyFile(getFilesDir() + "/" + protocolName, outputPath);
		            	File filePath = new File(outputPath);
		                if(written && filePath.exists())
		                {
		                	Uri u =  FileProvider.getUriForFile(rpSettingsActivity.this, getString(R.string.url_fileprovider), filePath);
		                	uris.add(u);
		                	// The document action opens the PDF in a viewer, with read permission
		                	// granted on the content URI. Share sends the one-element URI list to
		                	// a chooser.
		                	if(item.getItemId() == R.id.action_document)
		                	{
		                		Intent intent = new Intent(Intent.ACTION_VIEW);
		                        intent.setDataAndType(u, "application/pdf");
		                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		                        Intent intentChooser = Intent.createChooser(intent, "Open File");
		                        try 
		                        {
		                        	startActivity(intentChooser);
		                        }
		                        catch (ActivityNotFoundException e) 
		                        {
		                        	
		                        }
		                	}
		                	else
		                	{
								Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				            	sendIntent.putExtra(Intent.EXTRA_STREAM, uris);
				            	sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								sendIntent.setType("*/*"); 
								startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
		                	}
		                }
		                progressDialog.dismiss();
		          }
			};
			t.start();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs mkdirs on the full path, then deletes that path when it is a directory. For a path that
	 * did not exist, this leaves its parent directories in place and the final name free to be
	 * created as a file.
	 */
	public static void createDirs(String filePath)
	{
		File fDest =  new File(filePath);
		File fDestParent = new File(fDest.getAbsolutePath());
		if(!fDestParent.exists())
		{
			fDestParent.mkdirs();
		}
		if(fDestParent.exists() && fDest.isDirectory())
		{
			fDest.delete();
		}
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns no more bytes. Every exception is swallowed,
	 * so callers learn of success only by checking for the destination file, as the share code
	 * does.
	 */
	public static void copyFile(String sourceFile, String destFile)
	{
		try
		{
			createDirs(destFile);
			InputStream in = new FileInputStream(sourceFile);
			OutputStream out = new FileOutputStream(destFile);
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
		    in.close();
		    out.close();
		}
		catch(Exception e)
		{
			
		}
	}
		
}
