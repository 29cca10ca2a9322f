/*
 * Time-of-day preference that keeps its value in one Calendar and persists it as epoch
 * milliseconds. The dialog's picker is loaded from the calendar's hour and minute. On confirm, the
 * base class first calls beforeSave, which writes them back, and then the listener and persist
 * both see the same millisecond value. The calendar's date part stays as it was first loaded.
 */
package org.cydelin.devicelog.settings;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends CustomPreference {
    private TimePicker picker = null;
    private Calendar calendar = new GregorianCalendar();

    public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);
    }

    public TimePreference(Context ctxt) {
        this(ctxt, null);
    }

    public TimePreference(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, 0);
    }

    @Override
    protected android.view.View onCreateDialogView() {
        picker = new TimePicker(getContext());
        return(picker);
    }

    @Override
    protected void onBindDialogView(android.view.View view) {
        super.onBindDialogView(view);

        // HOUR_OF_DAY gives 0 to 23, the range the picker takes whatever its 12 or 24 hour
        // display.
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected void beforeSave() {
        // The calendar changes here even if the change listener later rejects the value, since the
        // base class calls beforeSave first.
        calendar.set (Calendar.HOUR_OF_DAY, picker.getCurrentHour());
        calendar.set (Calendar.MINUTE, picker.getCurrentMinute());
    }

    @Override
    protected Object forCallChangeListener() {
        return(calendar.getTimeInMillis());
    }

    @Override
    protected void persist() {
        persistLong(calendar.getTimeInMillis());
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            if (defaultValue == null) {
                // With nothing stored, the current time is used, with its milliseconds cleared.
                calendar.setTimeInMillis (getPersistedLong(System.currentTimeMillis()));
                calendar.set(Calendar.MILLISECOND, 0);
            }
            else {
                calendar.setTimeInMillis (Long.parseLong(getPersistedString((String) defaultValue)));
            }
        }
        else {
            if (defaultValue == null) {
                calendar.setTimeInMillis (System.currentTimeMillis());
                calendar.set(Calendar.MILLISECOND, 0);
            }
            else {
                calendar.setTimeInMillis (Long.parseLong ((String) defaultValue));
            }
        }
        updateText();
    }

    @Override
    protected CharSequence getText() {
        // The format follows the device's 12 or 24 hour setting, giving for example 14:05 or 2:05
        // PM.
        return calendar == null ? null :DateFormat.getTimeFormat(getContext()).format(new Date(calendar.getTimeInMillis()));
    }
}
