/*
 * A counter widget built in code: a minus button, a centred number and a plus button are added in
 * that order, and both buttons send their clicks to this view's onClick. Every change, including
 * the start value, goes through setCurrent, so the stored number and the shown text always agree.
 */
package com.QualeNo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * "-", the number and "+" in a row. The number starts at 1 and never goes below it.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener {

	private int current;
	private TextView text;
	private Button minus, plus;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		minus = new Button(context);
		minus.setText("-");
		minus.setOnClickListener(this);
		text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(24);
		text.setMinEms(3);
		plus = new Button(context);
		plus.setText("+");
		plus.setOnClickListener(this);
		addView(minus);
		addView(text);
		addView(plus);
		setCurrent(1);
	}

	public void onClick(View v) {
		setCurrent(v == plus ? current + 1 : current - 1);
	}

	public void setCurrent(int current) {
		// Clamping here covers clicks, the constructor and outside callers alike; for example, a
		// minus click at 1 or setCurrent(-5) both give 1.
		this.current = Math.max(1, current);
		text.setText(String.valueOf(this.current));
	}

	public int getCurrent() {
		return current;
	}
}
