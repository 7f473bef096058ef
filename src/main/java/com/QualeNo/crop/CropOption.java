/*
 * Public mutable holder grouping a title, icon and intent; each field stays null until assigned.
 */
package com.QualeNo.crop;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption  {
	public CharSequence title;
	public Drawable     icon;
	public Intent       appIntent;
}
