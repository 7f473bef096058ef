/*
 * Shows one user's profile, named by the "username" and "language" intent extras, and lets a
 * logged-in user like or unlike it. onCreate starts two threads: one downloads the picture into
 * userPic and posts message 2, the other fetches the profile into jArray and posts message 1. The
 * handler, on the main thread, copies the JSON values into fields and setProfileValues writes them
 * to the views. The like and unlike menu items call threadsetLike, which spins a refresh view,
 * sends the request and posts message 0 with retcode. arrayUser, the names this device has liked,
 * is loaded from default shared preferences in onCreate, changed on each accepted like, and saved
 * in onStop.
 */
package com.QualeNo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends SherlockActivity implements View.OnClickListener {

	private JSONArray jArray;
	private JsonHelper jh;

	private String username;
	private String usernameReplaced;
	/**
	 * Written by the picture thread and read by the handler only after message 2 arrives.
	 */
	private Bitmap userPic = null;

	/**
	 * The tapped menu item whose action view spins during a like request; onOptionsItemSelected
	 * sets it before threadsetLike, which needs it.
	 */
	private MenuItem refreshItem;
	private MenuItem item_like;
	private MenuItem item_liked;

	/**
	 * Lowercased, URL-encoded names of users liked from this device; onCreate replaces this list
	 * with the stored one.
	 */
	private ArrayList<String> arrayUser = new ArrayList<String>();

	/**
	 * retcode is written by the like thread just before it posts message 0.
	 */
	private String country, city, email, fb, aboutMe, quitDate, retcode;
	/**
	 * age is an index into ageArray and numCigs a count, each -1 when unset; gender 2 shows the
	 * male icon, 1 the female, anything else none.
	 */
	private int numCigs, age, gender, likes, up, numMsg;

	private ImageView iv_gender;
	private ImageButton btn_mail;
	private ImageButton btn_fb;

	/**
	 * Assigned in syncLikeItems, which onCreateOptionsMenu calls, so it is set before a like
	 * request reads "user" and "pass" from it.
	 */
	private SharedPreferences prefLogin;
	int language;

	/**
	 * Ten age bands indexed 0 to 9; age 3 shows "22 - 26".
	 */
	final String[] ageArray = { "< 13", "13 - 16", "17 - 21", "22 - 26",
			"27 - 33", "34 - 40", "41 - 50", "51 - 60", "61 - 70", "> 70" };


	/**
	 * Syncs the like and liked menu items with arrayUser when logged in. Called by the menu and by
	 * every message, whichever comes first; before the menu exists there is nothing to sync.
	 */
	private void syncLikeItems() {
		// retrieve the user PREF:
		prefLogin = getSharedPreferences("login", Context.MODE_PRIVATE);
		if (item_like != null && prefLogin.getBoolean("login", false) == true) {
			// Checks the same lowercased encoded form that message 0 adds and removes.
			if (arrayUser.contains(usernameReplaced.toLowerCase())) {
				item_like.setVisible(false);
				item_liked.setVisible(true);
			} else {
				item_like.setVisible(true);
				item_liked.setVisible(false);
			}
		}
	}

	/**
	 * Every message first syncs the like and liked menu items. Then what selects the work: 0 is a
	 * like result, 1 is profile data, 2 is the picture.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			syncLikeItems();

			JSONObject json_data, json_data_more;
			switch (msg.what) {

			case 0:
				// @------ likes refresher -------

				completeRefresh();
				// "1" is the server's success; anything else, or no answer, changes nothing.
				if (!retcode.equals("1")) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_LONG).show();
					break;
				}

				// The visible item still shows the state before the request, so a visible like
				// item means this reply was for a like.
				if (item_like.isVisible()) {
					arrayUser.add(usernameReplaced.toLowerCase());
					TextView tv = (TextView) findViewById(R.id.tv_likes);
					// The count is changed here rather than fetched again.
					likes++;
					tv.setText("" + likes);
					item_like.setVisible(false);
					item_liked.setVisible(true);
				} else {
					arrayUser.remove(usernameReplaced.toLowerCase());
					TextView tv = (TextView) findViewById(R.id.tv_likes);
					likes--;
					tv.setText("" + likes);
					item_like.setVisible(true);
					item_liked.setVisible(false);
				}
				break;
			case 1:
				// @------ Profile Parser Thread -------

				json_data = null;
				json_data_more = null;
				// A failed request leaves jArray null; the profile then stays empty.
				if (jArray == null) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_LONG).show();
					break;
				}
				try {
					// The reply must hold two objects: the profile first, then the "up" and "msg"
					// counts.
					json_data = jArray.getJSONObject(0);
					json_data_more = jArray.getJSONObject(1);

				} catch (JSONException e) {

					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_LONG).show();
					break;
				}
				try {
					country = json_data.getString("country");
					city = json_data.getString("city");
					email = json_data.getString("mail");
					fb = json_data.getString("fb");
					aboutMe = json_data.getString("aboutMe");
					quitDate = json_data.getString("quitDate");

					numCigs = json_data.getInt("numCig");
					age = json_data.getInt("age");
					gender = json_data.getInt("gender");
					likes = json_data.getInt("likes");

					up = json_data_more.getInt("up");
					numMsg = json_data_more.getInt("msg");

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_LONG).show();
					break;
				}
				// Reached only when every key was read; a missing key leaves the views as laid
				// out.
				setProfileValues();
				break;

			case 2:
				// @------ Bitmap Thread -------
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarImage);
				progressBar.setVisibility(View.INVISIBLE);
				// userPic is null when the download failed; the view then keeps its layout image.
				if (userPic != null) {
					ImageView userImage = (ImageView) findViewById(R.id.userPic);
					userImage.setImageBitmap(userPic);
				}
				break;

			default:
				super.handleMessage(msg);

			}
		}
	};

	// @----------------------------------------------------------
	// @ Menu
	// @----------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.userprofile, menu);
		item_like = menu.findItem(R.id.menu_like);
		item_liked = menu.findItem(R.id.menu_dislike);
		syncLikeItems();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_like:
			refreshItem = item;
			threadsetLike(1);
			break;
		case R.id.menu_dislike:
			refreshItem = item;
			threadsetLike(0);

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stores the liked list each time the screen stops, so a like made here is seen by the
		// next UserProfile opened.
		setStringArrayPref(this, arrayUser);
	}

	// @----------------------------------------------------------
	// @ onCreate
	// @----------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.userprofile_layout);

		// icon in action bar enabled
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		jh = new JsonHelper();
		arrayUser = UserProfile.getStringArrayPref(this);

		// we retrieve the input values -- username and language
		Bundle extras = getIntent().getExtras();
		username = extras.getString("username");
		language = extras.getInt("language", 0);

		setTitle(" " + getString(R.string.profile_profile) + " - " + username);

		TextView tv = (TextView) findViewById(R.id.tv_username);
		tv.setText(username);

		iv_gender = (ImageView) findViewById(R.id.iv_gender);

		btn_mail = (ImageButton) findViewById(R.id.btn_mail);
		btn_mail.setOnClickListener(this);
		btn_fb = (ImageButton) findViewById(R.id.btn_fb);
		btn_fb.setOnClickListener(this);

		// Unqualified, this ImageLoader is the class of this package, not the Universal Image
		// Loader used by TopUsers.
		final ImageLoader imageLoader = new ImageLoader(getApplicationContext());

		// Same trim, encode and lowercase as TopUsers uses, so the picture URL matches the one in
		// the list.
		usernameReplaced = username.trim();
		try {
			usernameReplaced = URLEncoder.encode(usernameReplaced, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		Thread t = new Thread() {
			@Override
			public void run() {
				// --------- Bitmap Thread ---------
				try {
					userPic = imageLoader
							.downloadImageToCache(
									"http://images.example/grods/getImage.php?image="
											+ usernameReplaced.toLowerCase(), 1);
				} catch (Exception e) {
				}
				// Sent whether or not the download worked, so the progress bar is always hidden.
				handler.sendEmptyMessage(2);
			}
		};
		t.start();
		Thread t2 = new Thread() {
			@Override
			public void run() {
				// --------- Profile Parser Thread ---------
				try {
					jArray = jh.getProfile(username, language);
				} catch (Exception e) {
				}
				// On failure jArray stays null, which message 1 checks.
				handler.sendEmptyMessage(1);
			}
		};
		t2.start();

	}

	public static SimpleDateFormat summaryFormatter() {
		// Shows the day, the full month name in the default locale and the year.
		return new SimpleDateFormat("dd. MMMM yyyy");
	}

	private void setProfileValues() {

		// gender
		if (gender == 2) {
			iv_gender.setImageResource(R.drawable.male);
		} else if (gender == 1) {
			iv_gender.setImageResource(R.drawable.female);
		}
		// location
		TextView tv = (TextView) findViewById(R.id.tv_location2);
		// Shows "city, country", or whichever one is non-empty.
		if (city.equals("")) {
			tv.setText(country);
		} else {
			if (country.equals("")) {
				tv.setText(city);
			} else {
				tv.setText(city + ", " + country);
			}
		}
		// email -- fb
		if (!email.equals("")) {
			btn_mail.setVisibility(View.VISIBLE);
		}
		if (!fb.equals("")) {
			btn_fb.setVisibility(View.VISIBLE);
		}

		// username
		TextView tv1 = (TextView) findViewById(R.id.tv_username);
		tv1.setText(username);
		// age
		tv = (TextView) findViewById(R.id.tv_age2);
		if (age != -1) {
			// age must be -1 or 0 to 9 to index ageArray.
			tv.setText(ageArray[age]);
		} else {
			tv.setText("");
		}
		// likes
		TextView tv2 = (TextView) findViewById(R.id.tv_likes);
		tv2.setText("" + likes);
		// thumps-up
		TextView tv3 = (TextView) findViewById(R.id.tv_thumpUP);
		tv3.setText("" + up);
		// number of posts
		TextView tv4 = (TextView) findViewById(R.id.tv_messages);
		tv4.setText("" + numMsg);
		// about me
		TextView tv5 = (TextView) findViewById(R.id.tv_about);
		tv5.setText(aboutMe);

		// number of cigarettes per date
		tv = (TextView) findViewById(R.id.tv_numberCigs2);
		if (numCigs == -1) {
			tv.setText("");
		} else {
			tv.setText("" + numCigs);
		}
		// quit date
		if (!quitDate.equals("")) {
			TextView tv6 = (TextView) findViewById(R.id.tv_quitDate2);

			Date date = null;
			// The server sends the quit date as "yyyy.MM.dd"; it is shown in the summaryFormatter
			// pattern. A date in another form leaves the field blank.
			SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
			try {
				date = format.parse(quitDate);
				tv6.setText(UserProfile.summaryFormatter().format(date.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_mail) {
			Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("mailto:" + email));
			try {
				startActivity(emailIntent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, R.string.error_email, Toast.LENGTH_LONG)
						.show();
			}
		} else if (v.getId() == R.id.btn_fb) {
			// no action for the Facebook button
		}
	}

	// -------------------------------------------------------
	// @ threadsetLike
	// -------------------------------------------------------
	void threadsetLike(final int isLike) {
		// Shows the spinner first; refreshItem was set by the caller in onOptionsItemSelected.
		refresh();
		Thread t = new Thread() {
			@Override
			public void run() {
				// Reset so a request that throws leaves "" rather than the previous reply, and
				// message 0 shows an error.
				retcode = "";
				try {
					// isLike is 1 to like and 0 to unlike; the raw username is sent along with the
					// stored credentials.
					retcode = jh.setLike(isLike, username,
							prefLogin.getString("user", ""),
							prefLogin.getString("pass", ""));
				} catch (Exception e) {
				}
				handler.sendEmptyMessage(0);
			}
		};
		t.start();

	}

	
	// -------------------------------------------------------
	// @ Refresh animation
	// -------------------------------------------------------

	public void refresh() {
		// Replaces the menu item with an ImageView that rotates until completeRefresh removes it.
		ImageView iv = (ImageView) getLayoutInflater().inflate(
				R.layout.refresh_action_view, null);

		Animation rotation = AnimationUtils.loadAnimation(getApplication(),
				R.anim.clockwise_refresh);
		rotation.setRepeatCount(Animation.INFINITE);
		iv.startAnimation(rotation);

		refreshItem.setActionView(iv);
	}

	public void completeRefresh() {
		// Null when no request started a spinner on this item.
		if (refreshItem.getActionView() != null) {
			refreshItem.getActionView().clearAnimation();
			refreshItem.setActionView(null);
		}
	}

	// @----------------------------------------------------------
	// @ ARRAY LIST PREFERENCES
	// @----------------------------------------------------------

	public static void setStringArrayPref(Context context,
			ArrayList<String> values) {
		System.out.println("setStringArrayPref");
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < values.size(); i++)
			jsonArray.put(values.get(i));
		// An empty list stores null, which removes the key, so getStringArrayPref reads it back
		// as an empty list.
		if (!values.isEmpty()) {
			// Stored as a JSON array string under "User" in the default preferences, not in the
			// "login" file.
			editor.putString("User", jsonArray.toString());
		} else {
			editor.putString("User", null);
		}
		editor.commit();
	}

	public static ArrayList<String> getStringArrayPref(Context context) {
		System.out.println("getStringArrayPref");
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String json = prefs.getString("User", null);
		ArrayList<String> ids = new ArrayList<String>();
		if (json != null) {
			try {
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
					// optString gives each entry as a string, in stored order.
					String id = jsonArray.optString(i);
					ids.add(id);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return ids;
	}

}
