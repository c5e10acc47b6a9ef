package com.dorvivio.diskdiggerpro;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Options dialog: picks the minimum date, starting at the one the filter holds.
 */
class MinDateClickListener implements View.OnClickListener {
	
	final DigDeeperActivity activity;
	final Calendar calendar;
	final TextView text;
	final SimpleDateFormat dateFormat;
	
	MinDateClickListener(DigDeeperActivity activity, Calendar calendar, TextView text, SimpleDateFormat dateFormat) {
		this.activity = activity;
		this.calendar = calendar;
		this.text = text;
		this.dateFormat = dateFormat;
	}

	@Override
	public void onClick(View v) {
		// The calendar is shared with the other date's listener, so it is moved to this date first.
		calendar.setTimeInMillis(AppCore.getInstance().getMinDate());
		// false marks this as the minimum date for DateSetListener. Calendar.MONTH is zero-based,
		// as the picker expects, so it passes through unchanged.
		new DatePickerDialog(activity, new DateSetListener(calendar, text, dateFormat, false),
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

}
