/*
 * Holds one record with a serial text, start and end times, liter counts and a type, plus a
 * selection flag that starts false. Records sort by start time with the latest first.
 */
package com.Zenritro.RopulseDM;

import org.joda.time.DateTime;

public class rpRecord implements Comparable<rpRecord>{
	
	long id;
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public DateTime getStart() {
		return start;
	}

	public void setStart(DateTime start) {
		this.start = start;
	}

	public DateTime getEnd() {
		return end;
	}

	public void setEnd(DateTime end) {
		this.end = end;
	}

	public int getLiter() {
		return liter;
	}

	public void setLiter(int liter) {
		this.liter = liter;
	}

	public int getMaxliter() {
		return maxliter;
	}

	public void setMaxliter(int maxliter) {
		this.maxliter = maxliter;
	}

	public int getTyp() {
		return typ;
	}

	public void setTyp(int typ) {
		this.typ = typ;
	}

	public String getSrnr() {
		return srnr;
	}

	public void setSrnr(String srnr) {
		this.srnr = srnr;
	}

	DateTime start;
	DateTime end;
	int liter;
	int maxliter;
	int typ;
	String srnr;
	
	boolean isSelected;
	
	public rpRecord()
	{
		isSelected=false;
	}

	/**
	 * Compares every field except id and isSelected. Times are compared as instants through Joda
	 * isEqual, so the same moment in two time zones counts as equal.
	 */
	public boolean isEqual(rpRecord another) {

		if (this==another)
			return true;
		if (!this.getSrnr().equals(another.getSrnr()))
			return false;
		if (!this.getStart().isEqual(another.getStart()))
			return false;
		if (!this.getEnd().isEqual(another.getEnd()))
			return false;
		if (this.getLiter()!=another.getLiter())
			return false;
		if (this.getMaxliter()!=another.getMaxliter())
			return false;
		if (this.getTyp()!=another.getTyp())
			return false;
		return true;
	}


	/**
	 * An ascending sort puts the latest start first, because a later start returns -1. If either
	 * start is null the records count as equal.
	 */
	@Override
	public int compareTo(rpRecord another) {

		if (this.getStart()!=null && another.getStart()!=null)
		{
			if (this.getStart().isAfter(another.getStart()))
				return -1;
			if (this.getStart().isEqual(another.getStart()))
				return 0;
			return 1;
		}
		return 0;
	}
	
}
