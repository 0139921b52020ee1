/*
 * A dialog preference that picks an hour and minute with a TimePicker and stores the result as a
 * DateTime string. The picker is created when the dialog opens and filled from time. On OK, a
 * DateTime on a fixed date with the picked hour and minute is built, offered to the change
 * listener, and persisted if accepted. The summary shows the time in the locale's short format.
 */
package com.Zenritro.RopulseDM;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class TimePreference extends DialogPreference
{
	private DateTime time;
	private TimePicker picker=null;

	public TimePreference(Context context) {
		this(context, null);
	}

	public TimePreference(Context ctxt, AttributeSet attrs) {
		this(ctxt, attrs, 0);
	}

	public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
		super(ctxt, attrs, defStyle);

		setPositiveButtonText(R.string.ok);
		setNegativeButtonText(R.string.cancel);

		// The current time until onSetInitialValue replaces it.
		time = new DateTime();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);

		if(positiveResult)
		{
			// save
			time = new DateTime(2000, 1, 1, picker.getCurrentHour(), picker.getCurrentMinute());
			// Runs before the listener check, so the summary shows the new time even if the
			// listener rejects it.
			setSummary(getSummary());

			if(callChangeListener(time.toString()))
			{
				persistString(time.toString());
				notifyChanged();
			}
		}
	}

	@Override
	protected View onCreateDialogView() {
		picker=new TimePicker(getContext());
		return(picker);
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);

		picker.setCurrentHour(time.getHourOfDay());
		picker.setCurrentMinute(time.getMinuteOfHour());
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// A persisted string is parsed when present, falling back to the default value or to now.
		// Otherwise the default is parsed, or now is used. DateTime.parse throws on text that is
		// not in ISO form.
		if (restoreValue)
		{
			if (defaultValue==null) {
				time = DateTime.parse(getPersistedString(DateTime.now().toString()));
			} else {
				time = DateTime.parse(getPersistedString((String) defaultValue));
			}
		}
		else
		{
			if (defaultValue==null) {
				time = new DateTime();
			} else {
				time = DateTime.parse((String) defaultValue);
			}
		}

		setSummary(getSummary());
	}

	@Override
	public CharSequence getSummary() {
		if (time==null) {
			return(null);
		} else {
			return(DateTimeFormat.shortTime().print(time));
		}
	}
}
