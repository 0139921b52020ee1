/*
 * A log entry holding a protocol type, names, a recipient, company image text, a list of rps
 * values, and created and modified times, with plain accessors. Entries sort by created time,
 * earliest first.
 */
package com.Zenritro.RopulseDM;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class rpLog implements Comparable<rpLog>
{
	/**
	 * Never assigned here, so it holds 0 until some code sets it.
	 */
	public static int TYPE_SETTINGS;
	
	/**
	 * Starts at -1 until setId gives it a value.
	 */
	long id = -1;
	
	public ArrayList<rps> values = new ArrayList<rps>();	
	
	int protocol_type = 0;
	String protocol_name = "";
	String protocol_name_long = "";
	String receipient = "";
	String image_company = "";
	
	/**
	 * Both times default to the moment the entry is constructed.
	 */
	DateTime created = new DateTime();
	DateTime modified = new DateTime();

	public rpLog(int _typ)
	{
		protocol_type = _typ;
	}

	public String getProtocolNameLong() {
		return protocol_name_long;
	}
	public void setProtocolNameLong(String protocol_name_long) {
		this.protocol_name_long = protocol_name_long;
	}
	public String getReceipient() {
		return receipient;
	}
	public void setReceipient(String receipient) {
		this.receipient = receipient;
	}
	public String getImageCompany() {
		return image_company;
	}
	public void setImageCompany(String image_company) {
		this.image_company = image_company;
	}
	public String getProtocolName() {
		return protocol_name;
	}
	public void setProtocolName(String protocol_name) {
		this.protocol_name = protocol_name;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getProtocol_type() {
		return protocol_type;
	}
	public void setProtocol_type(int protocol_type) {
		this.protocol_type = protocol_type;
	}
	public DateTime getModified() {
		return modified;
	}
	public void setModified(DateTime modified) {
		this.modified = modified;
	}
	public DateTime getCreated() {
		return created;
	}
	public void setCreated(DateTime created) {
		this.created = created;
	}

	@Override
	public int compareTo(rpLog another) {
		// If either created time is null, the two entries count as equal. Otherwise an earlier
		// time gives -1, the same instant 0, and a later time 1.
		if(getCreated() == null || another.getCreated() == null)
			return 0;
		
		if(getCreated().isBefore(another.getCreated()))
			return -1;
		else
		{
			if(getCreated().isEqual(another.getCreated()))
				return 0;
			else
				return 1;
		}
	}
}
