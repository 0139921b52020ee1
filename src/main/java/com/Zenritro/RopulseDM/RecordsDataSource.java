/*
 * Stores rpRecord rows in the SQLite "records" table through SQLiteRecords. open() must run before
 * the other calls, since it sets the database field. saveRecord only inserts, so saving the same
 * record twice adds two rows. getAllRecords reads and sorts every row, and as a side effect
 * rebuilds the list of distinct serial numbers that getDevices returns.
 */
package com.Zenritro.RopulseDM;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class RecordsDataSource {
	 // Database fields
	  private SQLiteDatabase database;
	  private SQLiteRecords dbHelper;
	  /**
	   * The order must match the positions 0 to 6 that cursorToRecord reads.
	   */
	  private String[] allColumns = { "_id", "start", "end", "liter", "maxliter", "typ", "srnr"};
	  ArrayList<String> devices;
	  
	  public RecordsDataSource(Context context) {
	    dbHelper = new SQLiteRecords(context);
	    devices = new ArrayList<String>();
	  }
	  
	  public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }
	  
	  public void close() {
	    dbHelper.close();
	  }
	  
	  public rpRecord saveRecord(rpRecord r) {
		  
		  ContentValues values = new ContentValues();
		    values.put("start", r.getStart().toString());
		    values.put("end", r.getEnd().toString());
		    values.put("liter", r.getLiter());
		    values.put("maxliter", r.getMaxliter());
		    values.put("typ", r.getTyp());
		    values.put("srnr", r.getSrnr());
		    
		    // The insert id becomes the record's id; Android returns -1 when the insert fails.
		    long insertId = database.insert("records", null, values);
		    r.setId(insertId);
		    
		    return r;
	  }
	  
	  
	  public void deleteRecord(rpRecord r) {
	    long id = r.getId();
	    database.delete("records", "_id" + " = " + id, null);
	  }
	  
	  /**
	   * Records are grouped by month of their start time. A marker is added whenever the month or
	   * year changes from the last marker, so the input should be sorted, and records without a
	   * start are dropped.
	   */
	  public ArrayList<Object> getRecordsWithDateSeperator(List<rpRecord> records)
	  {
		  ArrayList<Object> recordList = new ArrayList<Object>();
		  DateTime current = null;
		  
		  for(int i=0; i<records.size(); i++)
		  {
			  DateTime tmp = records.get(i).getStart();
			  if(tmp != null)
			  {
				  if(current == null)
				  {
					  recordList.add(tmp);
					  current = tmp;
					
				  } else {
					  if(tmp.getMonthOfYear() != current.getMonthOfYear() || tmp.getYear() != current.getYear())
					  {
						  recordList.add(tmp);
						  current = tmp;
					  }
				  }
				  recordList.add(records.get(i));
			  }
		  }
		  return recordList;
	  }

	  public List<rpRecord> getAllRecords() {
		// Cleared first so devices reflects only this read. Each serial appears once, in the order
		// first found.
		devices.clear();  
	    List<rpRecord> records = new ArrayList<rpRecord>();
	    
	    Cursor cursor = database.query("records", allColumns, null, null, null, null, null);
	    
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) 
	    {
	      rpRecord record = cursorToRecord(cursor);
	      
	      if(!devices.contains(record.getSrnr()))
	    	  devices.add(record.getSrnr());
	      
	      records.add(record);
	      cursor.moveToNext();
	    }
	    cursor.close(); 
	    
	    Collections.sort(records);
	    
	    return records;
	  }
	  
	  public List<String> getDevices()
	  {
		  // Returns the field itself, which the next getAllRecords call clears and refills.
		  return devices;
	  }
	  
	  private rpRecord cursorToRecord(Cursor cursor) {
	    rpRecord record = new rpRecord();
	    
	    record.setId(cursor.getLong(0));
	    // Dates parse the toString form that saveRecord writes.
	    record.setStart(DateTime.parse(cursor.getString(1)));
	    record.setEnd(DateTime.parse(cursor.getString(2)));
	    record.setLiter(cursor.getInt(3));
	    record.setMaxliter(cursor.getInt(4));
	    record.setTyp(cursor.getInt(5));
	    record.setSrnr(cursor.getString(6));
	    
	    return record;
	  }
	}
