package com.QualeNo.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * A 24 hour time picker dialog. The time is stored as "HH:mm" and handed to the change listener
 * as that String; the listener (Preferences) sets the summary.
 */
public class TimePickerPreference extends DialogPreference {

	private String time = "00:00";
	private TimePicker picker;

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		picker.setCurrentHour(Integer.valueOf(time.split(":")[0]));
		picker.setCurrentMinute(Integer.valueOf(time.split(":")[1]));
		return picker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			String value = String.format("%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
			if (callChangeListener(value)) setTime(value);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) time = getPersistedString(time);
	}

	public void setTime(String time) {
		this.time = time;
		persistString(time);
	}
}
