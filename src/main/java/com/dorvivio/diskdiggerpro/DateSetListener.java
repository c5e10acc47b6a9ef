package com.dorvivio.diskdiggerpro;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A date picked in the options dialog becomes the filter's minimum (or maximum) date and is shown
 * in its text.
 */
class DateSetListener implements DatePickerDialog.OnDateSetListener {
	
	final Calendar calendar;
	final TextView text;
	final SimpleDateFormat dateFormat;
	final boolean maxDate;
	
	DateSetListener(Calendar calendar, TextView text, SimpleDateFormat dateFormat, boolean maxDate) {
		this.calendar = calendar;
		this.text = text;
		this.dateFormat = dateFormat;
		this.maxDate = maxDate;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		// Sets only the date; the time of day already in the calendar stays. The month from the
		// picker is 0-based, as Calendar expects.
		calendar.set(year, month, dayOfMonth);
		if (maxDate)
			AppCore.getInstance().setMaxDate(calendar.getTimeInMillis());
		else
			AppCore.getInstance().setMinDate(calendar.getTimeInMillis());
		// The text shows the same value that was stored in AppCore.
		text.setText(dateFormat.format(new Date(calendar.getTimeInMillis())));
	}

}
