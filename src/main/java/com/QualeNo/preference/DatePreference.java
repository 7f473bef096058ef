/*
 * Keeps a date as "yyyy.MM.dd" text, both in the field date and in the preference, and opens a
 * DatePicker set to that date. Confirming the dialog formats the picked day back into the same
 * text and lets the change listener veto it. If accepted, setDateSelf stores the text and writes
 * the summary in the locale's medium date style.
 */
package com.QualeNo.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A date picker dialog. The date is stored as "yyyy.MM.dd" and shown as the summary.
 */
public class DatePreference extends DialogPreference {

	/**
	 * Until a saved value is restored, the date is today.
	 */
	private String date = formatter().format(new Date());
	private DatePicker picker;

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The date as the summary shows it.
	 */
	public static DateFormat summaryFormatter() {
		return DateFormat.getDateInstance(DateFormat.MEDIUM);
	}

	/**
	 * The same pattern is used for parsing and formatting, so text written by the dialog always
	 * parses back.
	 */
	private static SimpleDateFormat formatter() {
		return new SimpleDateFormat("yyyy.MM.dd");
	}

	private Date getDate() {
		try {
			return formatter().parse(date);
		} catch (ParseException e) {
			// Text in another form, such as "2013-01-02", falls back to today instead of breaking
			// the dialog or the summary.
			return new Date();
		}
	}

	@Override
	protected View onCreateDialogView() {
		Calendar c = Calendar.getInstance();
		c.setTime(getDate());
		picker = new DatePicker(getContext());
		// Calendar.MONTH and the picker both count months from 0, so the month is passed on
		// unchanged. GregorianCalendar uses the same convention when the dialog closes.
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return picker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			String value = formatter().format(new GregorianCalendar(picker.getYear(),
					picker.getMonth(), picker.getDayOfMonth()).getTime());
			if (callChangeListener(value)) setDateSelf(value);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Without a saved value, nothing is persisted and no summary is set; the field keeps
		// today.
		if (restoreValue) setDateSelf(getPersistedString(date));
	}

	/**
	 * Stores a "yyyy.MM.dd" date and shows it.
	 */
	public void setDateSelf(String date) {
		this.date = date;
		persistString(date);
		setSummary(summaryFormatter().format(getDate()));
	}
}
