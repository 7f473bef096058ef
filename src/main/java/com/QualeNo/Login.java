package com.QualeNo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Community login: the server checks user and password. On success both are kept in the "login"
 * preferences that Preferences, Help and UserProfile read, and the screen closes.
 */
public class Login extends SherlockActivity {

	private JsonHelper jh = new JsonHelper();
	private String user, pass, retcode;

	/**
	 * The text for a failed answer of the server (null when it could not be asked), 0 on success.
	 */
	static int errorText(String retcode) {
		if (retcode == null) return R.string.error_server;
		if (retcode.equals("2")) return R.string.profile_noAcc;
		if (retcode.equals("3")) return R.string.profile_wrongPass;
		if (retcode.equals("4")) return R.string.profile_activateAcc;
		return 0;
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int error = errorText(retcode);
			if (error != 0) Toast.makeText(getApplicationContext(), getString(error), Toast.LENGTH_LONG).show();
			else {
				getSharedPreferences("login", Context.MODE_PRIVATE).edit().putBoolean("login", true).putString("user", user)
						.putString("pass", pass).commit();
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		setTitle(" " + getString(R.string.profile_login));

		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				user = ((EditText) findViewById(R.id.login_user)).getText().toString().trim();
				pass = ((EditText) findViewById(R.id.login_pass)).getText().toString();
				if (!new Utils().isNetworkAvailable(Login.this)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failureInternet), Toast.LENGTH_LONG).show();
				} else new Thread() {
					public void run() {
						retcode = null;
						try {
							retcode = jh.login(user, pass);
						} catch (Exception e) {
						}
						handler.sendEmptyMessage(0);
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
