/*
 * Forwards the incoming "facebookMessage" extra as plain text in a send intent limited to a single
 * app package. It then finishes at once, whether or not that app opened.
 */
package com.QualeNo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Hands "facebookMessage" to the Facebook app's share screen and closes.
 */
public class ShareOnFacebook extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage("com.facebook.katana");
		intent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("facebookMessage"));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// If no activity in that package accepts the intent, the user gets a toast instead of
			// the share screen.
			Toast.makeText(this, "Facebook not installed", Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
