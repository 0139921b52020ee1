/*
 * Persists rpLog objects in the SQLite "logs" table through SQLiteLogs and reads them back. open()
 * must run before any save, query or delete, since it assigns the database field those methods
 * use. saveLog turns a log into a row and serializes its rps values list into the "data" blob.
 * cursorToLog maps a row back by column position and calls cursorToRps to restore the values when
 * that blob column is present.
 */
package com.Zenritro.RopulseDM;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.pig.impl.util.ObjectSerializer;
import org.joda.time.DateTime;

public class LogsDataSource {
	 // Database fields
	private SQLiteDatabase database;
	private SQLiteLogs dbHelper;
	Context ctxt;
	  
	public LogsDataSource(Context context) {
	    ctxt = context;
	    dbHelper = new SQLiteLogs(context);
	}
	  
	public void open() throws SQLException 
	{
	    database = dbHelper.getWritableDatabase();
	}
	  
	public void close() 
	{
	    dbHelper.close();
	}
	
	public rpLog saveLog(rpLog log) 
	{
	    /*
	     * Converts the rpLog to ContentValues and stores it in the table. The values list is
	     * serialized into the "data" column. An existing row is updated, otherwise a new one is inserted.
	     */
	    
		ContentValues values = new ContentValues();
	    
	    // A log without values is not stored, and the caller gets null instead of the log.
	    if(log.values == null)
	    	return null;
	    
	    // If serialization throws, "data" is left out of the row and the other columns are still
	    // written.
	    try {
			values.put("data", ObjectSerializer.serializeBA(log.values));
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    // Recipient and company image are re-read from the values list on every save, so the
	    // stored columns follow the current values.
	    log.image_company = rps.getStringInList(log.values, "rps_image_company", rps.ID_ALL);
	    log.receipient    = rps.getStringInList(log.values, "rps_address_client", rps.ID_ALL);
	    
	    values.put("created",   log.getCreated().toString());
	    values.put("modified",  DateTime.now().toString());
	    
	    values.put("protocol_type",      log.protocol_type);
	    values.put("protocol_name",      log.protocol_name);
	    values.put("protocol_name_long", log.protocol_name_long);
	    
	    values.put("receipient",      log.receipient);
	    values.put("image_company",   log.image_company);
	    	    
	    // An id of -1 marks a log that has no row yet. Android's insert returns -1 on failure, so
	    // a failed insert leaves the log marked as new.
	    if(log.getId() != -1)
	    {
	    	database.update("logs", values, "_id='" + Long.toString(log.getId())+"'", null);
	    } else {
	    	long insertId = database.insert("logs", null,values);
	    	log.setId(insertId);
	    }
	    return log;
	}
	
	public rpLog getLogById(long id)
	{
		Cursor cursor = database.rawQuery("select * from logs where _id='" + Long.toString(id)+"'", null);
		// With no matching row the cursor is empty, and cursorToLog then returns a fresh log with
		// id -1.
		cursor.moveToFirst();
		rpLog log = cursorToLog(cursor);
		cursor.close();
		return log;
	}
	
	private long cursorToRps(Cursor cursor, List<rps> values)
	{
		int pos;
		
		// Returns -1 when the cursor has no "data" column, as with the projection in getAllLogs.
		// Otherwise it returns the row id from column 0, even if the blob failed to deserialize.
		pos = cursor.getColumnIndex("data");
		if(pos > -1)
		{
			try 
			{
				@SuppressWarnings("unchecked")
				ArrayList<rps> in_values = (ArrayList<rps>) ObjectSerializer.deserializeBA(cursor.getBlob(pos));
				
				if(in_values != null)
					values.addAll(in_values);
				
			} catch (Exception e) {}
			
			return cursor.getLong(0);
		} else
			return -1; 
	}
	
	public rpLog getSettings()
	{
		// The settings entry is the first row whose protocol_type is 0.
		Cursor cursor = database.rawQuery("select * from logs where protocol_type = '" + 0+ "'", null);
		cursor.moveToFirst();
		rpLog log = cursorToLog(cursor);
		cursor.close();
		return log;
	}
	
	public void deleteLog(rpLog log) 
	{
		long id = log.getId();
	
		database.delete("logs", "_id" + " = " + id, null);
	}
	
	/**
	 * A marker is added whenever the month or year differs from the last marker, so the input
	 * should already be sorted. Logs with no created date are dropped. Example: logs created 5
	 * Jan, 20 Jan and 2 Feb give [5 Jan, log, log, 2 Feb, log].
	 */
	public ArrayList<Object> getLogsWithDateSeperator(List<rpLog> logs)
	{
		ArrayList<Object> logList = new ArrayList<Object>();
		DateTime current = null;
		
		for(int i=0; i<logs.size(); i++)
		{
			DateTime tmp = logs.get(i).getCreated();
			if(tmp != null)
			{
				if(current == null)
				{
					logList.add(tmp);
					current = tmp;
					
				} else {
					 if(tmp.getMonthOfYear() != current.getMonthOfYear() || tmp.getYear() != current.getYear())
					{
						 logList.add(tmp);
						 current = tmp;
					}
				}
				logList.add(logs.get(i));
			}
		}
		return logList;
	}
	
	public List<rpLog> getAllLogs() {
		List<rpLog> logs 		= new ArrayList<rpLog>();
		
		// "data" is not in this projection, so the logs returned here carry no values.
		String[] allColumns = { "_id", "created", "modified", "protocol_type", "protocol_name", "protocol_name_long", "receipient", "image_company"};
		Cursor cursor = database.query("logs", allColumns, null, null, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
		  	rpLog log = cursorToLog(cursor);
		  	logs.add(log);
		    cursor.moveToNext();
		}
		cursor.close(); 
		
		Collections.sort(logs);
		
		return logs;
	}
	
	/*
	 * Read the current cursor row into a new rpLog 
	 */
	private rpLog cursorToLog(Cursor cursor) 
	{
		rpLog log = new rpLog(-1);
	  
		// An empty cursor yields the placeholder with id -1 and no fields set.
		if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
	    	
			log.setId(          cursor.getLong(0));							// long
		    // Dates parse the strings saveLog writes with toString.
		    log.setCreated(     DateTime.parse(cursor.getString(1)));       // DateTime
		    log.setModified(    DateTime.parse(cursor.getString(2)));       // DateTime
		    		    
		    log.setProtocol_type(Integer.parseInt(cursor.getString(3)));	// int
		    log.setProtocolName(cursor.getString(4));						// String
		    log.setProtocolNameLong(cursor.getString(5));					// String
		    
		    log.setReceipient(cursor.getString(6));							// String
		    log.setImageCompany(cursor.getString(7));						// String
		    		    
		    cursorToRps(cursor, log.values);
		    
		}
	    return log;
	}
}
