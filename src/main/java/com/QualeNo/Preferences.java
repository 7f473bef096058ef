/*
 * Runs the app's settings screen, built from the preferences XML resource, and keeps each entry's
 * summary text in step with the stored values. onCreate copies the saved strings into fields, and
 * onStart then renders every summary from those fields through updateSummaries. Later edits reach
 * the fields by two paths. onSharedPreferenceChanged handles the numeric text entries after they
 * are saved, and onPreferenceChange handles currency, symbol position and quit time before they
 * are saved. Click handlers cover the quit checkbox, login and logout through the separate "login"
 * preferences file, wiping the product database, resetting the relapse counter, the about dialog,
 * the store links and the email contact.
 */
package com.QualeNo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.QualeNo.preference.DatePreference;
import com.QualeNo.preference.TimePickerPreference;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Preferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, 
		Preference.OnPreferenceClickListener {
	/**
	 * Default shared preferences, fetched once in onCreate and read there to seed the fields
	 * below.
	 */
	private SharedPreferences prefs;
	/**
	 * Raw string copies of the stored values. updateSummaries parses cigPerPack, cigPerDay and
	 * costPerPack as numbers, so these must hold numeric text.
	 */
	String cigPerPack, cigPerDay, costPerPack, timePerCig, tar, nicotine,
			currencySymbolBefore, currencySymbolAfter, positionOfSymbolString, time;
	/**
	 * Two fixed decimals: 0.25 prints as "0.25" and 2 as "2.00".
	 */
	DecimalFormat df = new DecimalFormat("0.00");
	/**
	 * 0 places the currency symbol after the amount; any other value places it before. Exactly one
	 * of currencySymbolBefore and currencySymbolAfter is non-empty, so code may concatenate both.
	 */
	int positionOfSymbolInt;
	/**
	 * Quit state as of the last click handled here, seeded from "checkboxQuit" in onCreate.
	 */
	Boolean quitSmoking;
	DBAdapter db;
	ImageLoader imageLoader; 
	
	protected void onStart() {
		super.onStart();
		// Registered on every start so that edits made on this screen refresh the summaries while
		// it is visible.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.registerOnSharedPreferenceChangeListener(this);
		
		// Depends on the fields filled in onCreate, which the activity lifecycle always runs
		// before onStart.
		updateSummaries();
		
		// Re-read on every start, so returning from the Login activity shows the new state. When
		// logged in, the profile entry is enabled and the stored user name appears under the login
		// entry.
		final SharedPreferences prefLogin = getSharedPreferences("login", Context.MODE_PRIVATE);
		Preference profilePref = findPreference("editProfilePref");
		Preference loginPref = findPreference("loginPref");
		if(prefLogin.getBoolean("login", false)){
			profilePref.setEnabled(true);
			loginPref.setTitle(getString(R.string.profile_logOut));
			loginPref.setSummary(prefLogin.getString("user", "nobody"));
		}else{
			profilePref.setEnabled(false);
			loginPref.setTitle(getString(R.string.profile_login));
			loginPref.setSummary("");
		}
	}

	// The listener registered in onStart is taken off while the screen is hidden.
	@Override
	protected void onStop() {
		super.onStop();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		db = new DBAdapter(this);
		imageLoader = new ImageLoader(getApplicationContext()); 

		ChangeLog cl = new ChangeLog(this);
		
		// Each getString default below is used only when nothing has been saved under that key
		// yet.
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// holt sich die Daten aus den Preferences
		cigPerPack = prefs.getString("editCpPPref", "20");
		cigPerDay = prefs.getString("editCpDPref", "10");
		costPerPack = prefs.getString("editPricePref", "5");
		timePerCig = prefs.getString("editTpCPref", "5");
		tar = prefs.getString("editTarPref", "10");
		nicotine = prefs.getString("editNicotinePref", "10");
		// The stored quit time is parsed and formatted again as two-digit "HH:mm", so "0:00"
		// becomes "00:00".
		time = prefs.getString("quit_time", "0:00");
		Date clock = null;
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

		try {
			clock = timeFormat.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		time = timeFormatter().format(clock);

		positionOfSymbolString = prefs.getString("positionOfSymbolPref", "0");
		// Example: "1" gives positionOfSymbolInt 1, so the symbol goes into currencySymbolBefore
		// and a price reads with the symbol first.
		positionOfSymbolInt = Integer.parseInt(positionOfSymbolString);

		if (positionOfSymbolInt == 0) {
			currencySymbolAfter = prefs.getString("currencyPref", "€");
			currencySymbolBefore = "";
		} else {
			currencySymbolAfter = "";
			currencySymbolBefore = prefs.getString("currencyPref", "€");
		}

		quitSmoking = prefs.getBoolean("checkboxQuit", false);

		// Quit-time changes go to onPreferenceChange, which reformats the time before the summary
		// is rebuilt.
		Preference timePref = findPreference("quit_time");
		timePref.setOnPreferenceChangeListener(this);

		final CheckBoxPreference checkboxQuit = (CheckBoxPreference) findPreference("checkboxQuit");
		checkboxQuit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				final CheckBoxPreference check = (CheckBoxPreference) findPreference("checkboxQuit");
				// The branch is chosen from the field, not from the checkbox. In the first branch
				// each dialog button sets the checkbox explicitly, to unchecked on OK and checked
				// on abort, and the dialog cannot be dismissed without choosing.
				if (quitSmoking == true) {
					// Dialog
					final AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
					builder.setMessage(getString(R.string.pref_stop_quit))
							.setCancelable(false)
							.setPositiveButton("OK",	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									quitSmoking = false;
									preference.setSummary("Die Smoking ==~");
									check.setChecked(false);
									dialog.cancel();
								}
							}).setNegativeButton(getString(R.string.abort),	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									check.setChecked(true);
									dialog.cancel();
								}
							});
					builder.setCancelable(false);
					Dialog myAlertDialog = builder.create();
					myAlertDialog.show();
				} else {
					// Mit dem Rauchen aufhören
					quitSmoking = true;
					preference.setSummary("Get Rich $$$");
					// Setzt die Uhr dann auf die Uhrzeit zurück
					Calendar today = Calendar.getInstance();
					DatePreference p = (DatePreference) getPreferenceManager().findPreference("quit_date");
					// The stored date uses this class's "yyyy.MM.dd" pattern, while the displayed
					// summary uses DatePreference's own formatter.
					p.setDateSelf(summaryFormatter().format(today.getTime()));
					p.setSummary(DatePreference.summaryFormatter().format(today.getTime()));

					TimePickerPreference tp = (TimePickerPreference) getPreferenceManager().findPreference("quit_time");
					time = timeFormatter().format(today.getTime());
					tp.setTime(time);
					
					Preference item = findPreference("quit_time");
					item.setSummary(time + " "+ getString(R.string.pref_clock));
					
					SharedPreferences preferences = getSharedPreferences("relapse", Context.MODE_PRIVATE); 
					// The relapse count lives in its own "relapse" file, separate from the default
					// preferences.
					preferences.edit().putInt("relapse", 0).commit();
				}
				return true;
			}
		});

		Preference contactPref = findPreference("contactPref"); 
		contactPref.setOnPreferenceClickListener(this);

		Preference ratingPref = findPreference("ratingPref");
		ratingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Opens the store page for this app's own package name.
				launchMarket("market://details?id=" + getPackageName());
				return true;
			}
		});

		Preference fullPref = findPreference("fullPref");
		fullPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				launchMarket("market://details?id=com.QualeNo.gold");
				return true;
			}
		});

		Preference aboutPref = findPreference("aboutPref");
		aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Shows the bundled about.html asset inside a dialog on a black background.
				WebView wv = new WebView(Preferences.this);
				wv.setBackgroundColor(Color.BLACK);

				wv.loadUrl("file:///android_asset/about.html");

				AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
				builder.setTitle("About")
						.setView(wv)
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						});
				builder.setCancelable(false);
				Dialog myAlertDialog = builder.create();
				myAlertDialog.show();

				return true;
			}
		});

		Preference loginPref = findPreference("loginPref");
		loginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefLogin = getSharedPreferences("login", Context.MODE_PRIVATE);
				// When logged in, a confirm dialog offers logout. When not, the Login activity
				// opens, and onStart refreshes the entries when this screen returns.
				if (prefLogin.getBoolean("login", false)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
					builder.setMessage(getString(R.string.profile_logOff));
					builder.setNegativeButton(getString(R.string.pref_no),
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
								}
							});
					builder.setPositiveButton(getString(R.string.pref_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									SharedPreferences prefLogin = getSharedPreferences("login", Context.MODE_PRIVATE);
									// Logout clears the flag, user and password with three
									// separate commits. Then it disables the profile entry and
									// resets the login entry's title and summary.
									prefLogin.edit().putBoolean("login", false).commit();
									prefLogin.edit().putString("user", "").commit();
									prefLogin.edit().putString("pass", "").commit();
									Preference profilePref = findPreference("editProfilePref");
									Preference loginPref = findPreference("loginPref");
									profilePref.setEnabled(false);
									loginPref.setTitle("Login");
									loginPref.setSummary("");
								}
							});
					builder.setCancelable(false);
					Dialog myAlertDialog = builder.create();
					myAlertDialog.show();
				} else {
					Intent intent = new Intent(Preferences.this, Login.class);
					startActivity(intent);
				}
				return true;
			}
		});
		
		Preference profilePref = findPreference("editProfilePref");
		profilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				boolean result = true;
			    // Profil bearbeiten 
			    Utils utils = new Utils();
			    // Without a network, a toast is shown and the click returns false instead of
			    // opening Profile.
			    if (!utils.isNetworkAvailable(Preferences.this)) {
			        Toast.makeText(getApplicationContext(), getString(R.string.failureInternet), Toast.LENGTH_LONG).show();           
			        result = false;
			    } else {
					// Call Profile 
					Intent i = new Intent(getApplicationContext(), Profile.class);
					startActivity(i);
			    }
				return result;
			}
		});
		
		Preference resetPref = findPreference("resetPref");
		resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
				builder.setMessage(getString(R.string.pref_deleteAll));
				builder.setNegativeButton(getString(R.string.pref_no), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
							}
						});
				builder.setPositiveButton(getString(R.string.pref_yes),	new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								// The database is opened just for the delete and closed
								// afterwards. The image loader's cache is cleared along with the
								// products.
								db.open();
								db.deleteAllProduct();
								imageLoader.clearCache();
								db.close();
							}
						});
				builder.setCancelable(false);
				Dialog myAlertDialog = builder.create();
				myAlertDialog.show();
				return true;
			}
		});
		
		Preference resetRelapsePref = findPreference("resetRelapsePref");
		resetRelapsePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
				builder.setMessage(getString(R.string.pref_deleteRelapse));
				builder.setNegativeButton(getString(R.string.pref_no), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
					}
				});
				builder.setPositiveButton(getString(R.string.pref_yes),	new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						SharedPreferences preferences = getSharedPreferences("relapse", Context.MODE_PRIVATE); 
						// Performs the same relapse reset that starting to quit performs.
						preferences.edit().putInt("relapse", 0).commit();
					}
				});
				builder.setCancelable(false);
				Dialog myAlertDialog = builder.create();
				myAlertDialog.show();
				return true;
			}
		});

		Preference changePref = findPreference("changePref");
		changePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				cl.getFullLogDialog().show();
				return true;
			}
		});

		Preference currencyPref = findPreference("currencyPref");
		currencyPref.setOnPreferenceChangeListener(this);

		Preference positionOfCurrencyPref = findPreference("positionOfSymbolPref");
		positionOfCurrencyPref.setOnPreferenceChangeListener(this);
	}

	/**
	 * Fires after a value has been stored. A blank entry is replaced by a default, which is
	 * written back, so the field and summary never hold an empty string. Writing that default
	 * fires this listener once more, but the value is then non-blank and nothing is written again.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,	String key) {
		// Wenn nicotin verändert wurde
		if ("editNicotinePref".equals(key)) {
			String val = sharedPreferences.getString("editNicotinePref", ""); 
			// Example: clearing the nicotine field stores "0.6", and its summary then reads "0.6
			// mg".
			if (val == null || val.trim().equals("")) { 
				val = "0.6";
				sharedPreferences.edit().putString(key, val).commit(); 
			} 
			nicotine = val;
			updateSummaries();
		}
		// Wenn TAR verändert wurde
		else if ("editTarPref".equals(key)) {
			String val = sharedPreferences.getString("editTarPref", ""); 
			if (val == null || val.trim().equals("")) { 
				val = "10";
				sharedPreferences.edit().putString(key, val).commit(); 
			}
			tar = val;
			updateSummaries();
		}
		// Wenn Zeit pro Zigarette verändert wurde
		else if ("editTpCPref".equals(key)) {
			String val = sharedPreferences.getString("editTpCPref", ""); 
			if (val == null || val.trim().equals("")) { 
				val = "5";
				sharedPreferences.edit().putString(key, val).commit(); 
			}
			timePerCig = val;
			updateSummaries();
		}
		// Wenn Preis pro Packung verändert wurde
		else if ("editPricePref".equals(key)) {
			String val = sharedPreferences.getString("editPricePref", ""); 
			if (val == null || val.trim().equals("")) { 
				val = "5";
				sharedPreferences.edit().putString(key, val).commit(); 
			}
			costPerPack = val;
			updateSummaries();
		}
		// Wenn Zigaretten pro Tag verändert wurde
		else if ("editCpDPref".equals(key)) {
			String val = sharedPreferences.getString("editCpDPref", ""); 
			if (val == null || val.trim().equals("")) { 
				val = "10";
				sharedPreferences.edit().putString(key, val).commit(); 
			}
			cigPerDay = val;
			updateSummaries();
		}
		// Wenn Zigarette pro Packung verändert wurde
		else if ("editCpPPref".equals(key)) {
			String val = sharedPreferences.getString("editCpPPref", ""); 
			if (val == null || val.trim().equals("")) { 
				val = "20";
				sharedPreferences.edit().putString(key, val).commit(); 
			}
			cigPerPack = val;
			updateSummaries();
		}
	}

	/**
	 * Runs before the new value is stored, so the value arrives in newValue, not in the
	 * preferences. Returning true lets Android save it.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("currencyPref")) {
			// The new symbol goes to whichever side the current position selects.
			if (positionOfSymbolInt == 0) {
				currencySymbolAfter = (String) newValue;
				currencySymbolBefore = "";
			} else {
				currencySymbolAfter = "";
				currencySymbolBefore = (String) newValue;
			}
		} else if (preference.getKey().equals("positionOfSymbolPref")) {
			positionOfSymbolString = (String) newValue;
			positionOfSymbolInt = Integer.parseInt(positionOfSymbolString);

			// Moves the existing symbol to the other side. Because only one side is non-empty, the
			// symbol itself is kept.
			if (positionOfSymbolInt == 0) {
				currencySymbolAfter = currencySymbolBefore;
				currencySymbolBefore = "";
			} else {
				currencySymbolBefore = currencySymbolAfter;
				currencySymbolAfter = "";
			}
		} else if (preference.getKey().equals("quit_time")) {
			Date clock = null;
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

			try {
				// The picked time is normalised to "HH:mm" for the summary, as onCreate does with
				// the stored value.
				clock = timeFormat.parse((String) newValue);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			time = timeFormatter().format(clock);
		}
		// Every branch, and a key not listed here, ends by rebuilding all summaries from the
		// fields.
		updateSummaries();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
 
	private void updateSummaries() {
		// Price per cigarette, truncated (not rounded) to cents. With price "5.99" and 20 per
		// pack: 0.2995 × 100 = 29.95, cast to 29, giving 0.29.
		float cost = Float.parseFloat(costPerPack) / Integer.parseInt(cigPerPack);
		float round = (float) ((int) (cost * 100) / 100.); 

		Preference item = findPreference("editCpPPref");
		item.setSummary(cigPerPack + " " + getString(R.string.pref_cigperpack) + " ~" + currencySymbolBefore + df.format(round) + currencySymbolAfter + " " + getString(R.string.pref_percig)); 
		// The daily cost is built from the untruncated per-cigarette price. With 10 a day: 10 ×
		// 0.2995 = 2.995, cast to 299, giving 2.99.
		cost = Integer.parseInt(cigPerDay) * cost;
		
		float cpdRound = (float) ((int) (cost * 100) / 100.); 
		item = findPreference("editPricePref");
		item.setSummary(currencySymbolBefore + df.format(Double.parseDouble(costPerPack)) + currencySymbolAfter + " " + getString(R.string.pref_perpack)); 
		item = findPreference("editCpDPref");
		item.setSummary(cigPerDay + " " + getString(R.string.pref_cigsperday) + currencySymbolBefore + df.format(cpdRound) + currencySymbolAfter + " " + getString(R.string.pref_perday)); 
		item = findPreference("editTpCPref");
		item.setSummary(timePerCig + " " + getString(R.string.pref_minutespercig)); 
		item = findPreference("editTarPref");
		item.setSummary(tar + " mg");
		item = findPreference("editNicotinePref");
		item.setSummary(nicotine + " mg");
		item = findPreference("quit_time");
		item.setSummary(time + " " + getString(R.string.pref_clock));
		item = findPreference("currencyPref");
		// Only one of the two symbol strings is non-empty, so this shows just the chosen symbol.
		item.setSummary(getString(R.string.pref_chosencurrency) + ": " + currencySymbolAfter + currencySymbolBefore);

		item = findPreference("positionOfSymbolPref");
		// A fixed sample price "2.99" previews where the symbol will be placed.
		if (positionOfSymbolInt == 0)
			item.setSummary("2.99" + currencySymbolAfter + currencySymbolBefore);
		else
			item.setSummary(currencySymbolAfter + currencySymbolBefore + "2.99");

		// Shows one of two fixed texts, chosen by the quit state in the field.
		item = findPreference("checkboxQuit");
		if (quitSmoking == false) {
			item.setSummary("Die Smoking ==~");
		} else {
			item.setSummary("Get Rich $$$");
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean result = false;
		if (preference.getKey()
				.equals("contactPref")) {
			Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:feedback@mail.example"));
			// If no app can handle the mailto intent, a toast is shown and the click still counts
			// as handled.
			try {
				startActivity(emailIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.error_email, Toast.LENGTH_LONG).show();
			}
			result = true;
		}
		return result;
	}

	public static SimpleDateFormat summaryFormatter() {
		// Every call returns a new formatter, so callers never share one SimpleDateFormat
		// instance.
		return new SimpleDateFormat("yyyy.MM.dd");
	}

	public static SimpleDateFormat timeFormatter() {
		// The same pattern onCreate uses for parsing, so parsing and formatting a time gives the
		// two-digit "HH:mm" form.
		return new SimpleDateFormat("HH:mm");
	}
	
	/**
	 * Opens a market: URI. When no installed app can handle it, startActivity throws and a toast
	 * is shown.
	 */
	private void launchMarket(String link) {
		Uri uri = Uri.parse(link);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(this, R.string.market_not_installed, Toast.LENGTH_LONG)
					.show();
		}
	}
}
