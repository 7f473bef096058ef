/*
 * Loads the logged-in account's community profile on a worker thread, fills five text fields and
 * two spinners, and on save sends the edited values back on another worker thread. Neither thread
 * touches views: each only sets a field (jArray or retcode) and posts a message, which the
 * main-thread Handler reads, with what 0 for the load and 1 for the save. The account name and
 * password come from the "login" preferences. Quit date and cigarettes per day come from the
 * default preferences.
 */
package com.QualeNo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edits the logged-in user's own community profile, the fields UserProfile shows. Quit date and
 * cigarettes per day are not edited here: they are sent as set in the settings.
 */
public class Profile extends SherlockActivity {

	/**
	 * FIELDS and KEYS are parallel arrays: index i pairs a text field with the JSON key loaded
	 * into it. The save fills values[i] in the same order, which matches setProfile's country,
	 * city, mail, fb, aboutMe parameters.
	 */
	private static final int[] FIELDS = { R.id.et_country, R.id.et_city, R.id.et_mail, R.id.et_fb, R.id.et_about };
	private static final String[] KEYS = { "country", "city", "mail", "fb", "aboutMe" };

	private JsonHelper jh = new JsonHelper();
	private JSONArray jArray;
	private String user, pass, quitDate, retcode;
	private int numCig;

	/**
	 * 0: the profile is in jArray (null when loading failed), 1: the save result is in retcode.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				try {
					// When the load failed, jArray is still null, so this line throws. The catch
					// then shows the server error and closes the screen; a missing key in the
					// answer ends the same way.
					JSONObject json_data = jArray.getJSONObject(0);
					for (int i = 0; i < FIELDS.length; i++) {
						((EditText) findViewById(FIELDS[i])).setText(json_data.getString(KEYS[i]));
					}
					// Spinner positions: ages from "-" (age -1) on, genders 0 none, 1 female, 2 male.
					((Spinner) findViewById(R.id.sp_age)).setSelection(json_data.getInt("age") + 1);
					((Spinner) findViewById(R.id.sp_gender)).setSelection(json_data.getInt("gender"));
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_LONG).show();
					finish();
				}
			} else {
				// errorText turns null (no answer) and the codes 2, 3 and 4 into a message, and
				// returns 0 for success. Only success closes the screen; on failure the edits stay
				// in place so they can be sent again.
				int error = Login.errorText(retcode);
				Toast.makeText(getApplicationContext(), getString(error == 0 ? R.string.profile_saved : error), Toast.LENGTH_LONG).show();
				if (error == 0) finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_layout);

		SharedPreferences prefLogin = getSharedPreferences("login", Context.MODE_PRIVATE);
		user = prefLogin.getString("user", "");
		pass = prefLogin.getString("pass", "");
		setTitle(" " + getString(R.string.profile_profile) + " - " + user);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		quitDate = prefs.getString("quit_date", "");
		// The setting is stored as text and may hold a fraction, so it is parsed as a double and
		// truncated; for example, "12.5" sends 12. When the setting is absent, 10 is sent.
		numCig = (int) Double.parseDouble(prefs.getString("editCpDPref", "10"));
		((TextView) findViewById(R.id.tv_fromSettings)).setText(getString(R.string.profile_fromSettings, quitDate, numCig));

		new Thread() {
			public void run() {
				try {
					// Language 0 is always asked for here. On an exception, jArray keeps its
					// previous value, and the message below is still sent so the Handler can
					// report the failure.
					jArray = jh.getProfile(user, 0);
				} catch (Exception e) {
				}
				handler.sendEmptyMessage(0);
			}
		}.start();

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The values are read here on the main thread before the worker starts, because
				// views must not be read from another thread. They are final so the anonymous
				// thread can capture them.
				final String[] values = new String[FIELDS.length];
				for (int i = 0; i < FIELDS.length; i++) {
					values[i] = ((EditText) findViewById(FIELDS[i])).getText().toString().trim();
				}
				// This reverses the load's +1: spinner position 0 ("-") sends age -1, and position
				// 4 sends 3.
				final int age = ((Spinner) findViewById(R.id.sp_age)).getSelectedItemPosition() - 1;
				final int gender = ((Spinner) findViewById(R.id.sp_gender)).getSelectedItemPosition();
				new Thread() {
					public void run() {
						retcode = null;
						try {
							retcode = jh.setProfile(user, pass, values[0], values[1], values[2], values[3], values[4],
									quitDate, numCig, age, gender);
						} catch (Exception e) {
						}
						handler.sendEmptyMessage(1);
					}
				}.start();
			}
		});
		findViewById(R.id.btn_abort).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
