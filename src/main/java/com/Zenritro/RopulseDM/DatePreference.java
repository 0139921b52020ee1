/*
 * A dialog preference that lets the user pick a calendar day and stores it as a date-time string.
 * The dialog view is a DatePicker built in onCreateDialogView and loaded from the date field in
 * onBindDialogView. On OK the picked day becomes the new date, is persisted and appears as the
 * summary in full date format. onSetInitialValue fills the field from the persisted string, the
 * default attribute or the current time.
 */
package com.Zenritro.RopulseDM;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class DatePreference extends DialogPreference {

    private DateTime date;
    /**
     * Created only when the dialog opens, so it stays null until onCreateDialogView runs and must
     * not be read before that.
     */
    private DatePicker picker=null;

    public DatePreference(Context context) {
        this(context, null);
    }

    public DatePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DatePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);
        date = new DateTime();
    }

@Override
@TargetApi(11)
protected View onCreateDialogView() {
    picker=new DatePicker(getContext());
    if (Build.VERSION.SDK_INT >= 11) {
        picker.setCalendarViewShown(false);
    }
    return(picker);
}


    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // DatePicker months are 0-based, Joda months 1-based
        picker.init(date.getYear(),date.getMonthOfYear() - 1,date.getDayOfMonth(),null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Builds midnight of the picked day in the default zone, shifting the 0-based picker
            // month to Joda's 1-based month. The field and summary change before the listener is
            // asked, so a veto only skips persisting and notifying.
            date=new DateTime(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth(), 0, 0);
            setSummary(getSummary());
            if (callChangeListener(date.toString())) {
                persistString(date.toString());
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        if (restoreValue) {
            if (defaultValue == null) {
                // With no default attribute, the current time is the fallback when nothing has
                // been persisted yet; any stored string must be parseable by DateTime.parse.
                date = DateTime.parse(getPersistedString(DateTime.now().toString()));
            } else {
                date = DateTime.parse(getPersistedString((String) defaultValue));
            }
        } else {
            if (defaultValue == null) {
                date = new DateTime();
            } else {
                date = DateTime.parse((String) defaultValue);
            }
        }
        setSummary(getSummary());
    }

    @Override
    public CharSequence getSummary() {
        if (date == null) {
            return null;
        } else {
            return DateTimeFormat.fullDate().print(date);
        }
    }
}
