/*
 * Drives the Preferences screen under Robolectric over a stored quit setup of 3 cigarettes a pack
 * at 5 a pack and 10 a day. It checks the summaries the screen derives, the dialogs its entries
 * open and what they write back to the default shared preferences and the "relapse" file. Helpers
 * click an entry or a dialog button and then idle the main looper, so whatever the click posts has
 * run before each assert. Dialogs are reached as the latest AlertDialog, and picker widgets by
 * searching the dialog's view tree.
 */
package com.QualeNo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.QualeNo.preference.DatePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The store the running activity reads; writes here reach it, as the blank-entry checks below
	 * show.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private Preferences activity;

	// Quitting; 3 a pack at 5 (1.666 each), 10 a day
	@Before
	public void setUp() {
		// commit writes synchronously, so the values are in place before the activity is built and
		// reads them for its summaries.
		prefs.edit().putBoolean("checkboxQuit", true).putString("quit_date", "2024.01.15").putString("quit_time", "8:05")
				.putString("editCpPPref", "3").putString("editCpDPref", "10").putString("editPricePref", "5").commit();
		// setup() runs create, start and resume, so every summary exists when a test queries it.
		activity = Robolectric.buildActivity(Preferences.class).setup().get();
	}

	private String summary(String key) {
		return activity.findPreference(key).getSummary().toString();
	}

	private void click(String key) {
		// performClick needs the screen the preference belongs to; idling then runs what the click
		// posts, such as showing its dialog.
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
	}

	private void press(int button) {
		// Acts on the newest dialog, so call it right after the click that opened that dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type) {
		// Depth-first: returns v itself if it matches, else the first match among its children in
		// order, or null when there is none.
		if (type.isInstance(v))
			return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	private View dialogView(String key) {
		// getDialog is only set once the preference has been clicked, so call click(key) first.
		return ((DialogPreference) activity.findPreference(key)).getDialog().getWindow().getDecorView();
	}

	@Test
	public void summariesTruncateCostAndBlankEntriesFallBack() {
		// 5 per pack over 3 cigarettes is 1.666…, shown as 1.66 rather than rounded to 1.67; 10 a
		// day at that cost is 16.666…, shown as 16.66.
		assertEquals("3 cigarettes per pack, ~1.66€ per cigarette", summary("editCpPPref"));
		assertEquals("10 cigarettes a day, 16.66€ per day", summary("editCpDPref"));
		assertEquals("5.00€ per pack", summary("editPricePref"));
		// The stored "8:05" is shown zero-padded.
		assertEquals("08:05 o'clock", summary("quit_time"));
		assertEquals("Get Rich $$$", summary("checkboxQuit"));
		String[] keys = {"editCpPPref", "editCpDPref", "editPricePref", "editTpCPref", "editTarPref", "editNicotinePref"};
		String[] defaults = {"20", "10", "5", "5", "10", "0.6"};
		for (int i = 0; i < keys.length; i++) {
			// A blank value reads back at once as the entry's default, so the running screen
			// replaces it when it changes.
			prefs.edit().putString(keys[i], " ").commit();
			assertEquals(defaults[i], prefs.getString(keys[i], null));
		}
		// With the defaults of 20 a pack at 5, each cigarette costs 0.25, and 10 a day cost 2.50.
		assertEquals("20 cigarettes per pack, ~0.25€ per cigarette", summary("editCpPPref"));
		assertEquals("10 cigarettes a day, 2.50€ per day", summary("editCpDPref"));
		assertEquals("5 minutes per cigarette", summary("editTpCPref"));
		assertEquals("10 mg", summary("editTarPref"));
		assertEquals("0.6 mg", summary("editNicotinePref"));
	}

	@Test
	public void currencySymbolAndItsPosition() {
		click("positionOfSymbolPref");
		// Item 1 stores "1" and moves the symbol in front, both in the sample and in the price
		// summary.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals("1", prefs.getString("positionOfSymbolPref", null));
		assertEquals("€2.99", summary("positionOfSymbolPref"));
		assertEquals("€5.00 per pack", summary("editPricePref"));
		click("currencyPref");
		((EditTextPreference) activity.findPreference("currencyPref")).getEditText().setText("$");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("$", prefs.getString("currencyPref", null));
		assertEquals("Currency: $", summary("currencyPref"));
		assertEquals("$2.99", summary("positionOfSymbolPref"));
		// The per-day summary picks up the new symbol in the chosen position.
		assertEquals("10 cigarettes a day, $16.66 per day", summary("editCpDPref"));
	}

	@Test
	public void checkboxQuitStopsOnConfirmAndStartsNow() throws Exception {
		// While quitting is on, a click asks first: cancel keeps it on, OK turns it off.
		click("checkboxQuit");
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(prefs.getBoolean("checkboxQuit", false));
		click("checkboxQuit");
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(prefs.getBoolean("checkboxQuit", true));
		assertEquals("Die Smoking ==~", summary("checkboxQuit"));

		// A nonzero relapse count shows that starting again resets it to 0.
		app.getSharedPreferences("relapse", 0).edit().putInt("relapse", 5).commit();
		Date before = new Date();
		// Turning quitting on asks nothing (no button is pressed) and stamps the quit date and
		// time with now.
		click("checkboxQuit");
		assertTrue(prefs.getBoolean("checkboxQuit", false));
		assertEquals("Get Rich $$$", summary("checkboxQuit"));
		String day = prefs.getString("quit_date", null), time = prefs.getString("quit_time", null);
		// The minute may roll over during the click, so the value formatted either before or after
		// it is accepted.
		for (String[] f : new String[][] {{"yyyy.MM.dd", day}, {"HH:mm", time}})
			assertTrue(f[1], f[1].equals(new SimpleDateFormat(f[0]).format(before))
					|| f[1].equals(new SimpleDateFormat(f[0]).format(new Date())));
		assertEquals(DatePreference.summaryFormatter().format(new SimpleDateFormat("yyyy.MM.dd").parse(day)), summary("quit_date"));
		assertEquals(time + " o'clock", summary("quit_time"));
		// Changing an unrelated preference leaves the quit-time summary as it was.
		prefs.edit().putString("editTarPref", "8").commit();
		assertEquals(time + " o'clock", summary("quit_time"));
		assertEquals(0, app.getSharedPreferences("relapse", 0).getInt("relapse", -1));
	}

	@Test
	public void quitDateAndTimePickersStoreTheirFormats() {
		click("quit_date");
		DatePicker date = find(dialogView("quit_date"), DatePicker.class);
		assertEquals(2024, date.getYear());
		assertEquals(15, date.getDayOfMonth());
		// DatePicker months count from 0, so month 1 is February and is stored as "2023.02.28".
		date.updateDate(2023, 1, 28);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("2023.02.28", prefs.getString("quit_date", null));
		assertEquals(DatePreference.summaryFormatter().format(new GregorianCalendar(2023, 1, 28).getTime()), summary("quit_date"));

		click("quit_time");
		TimePicker time = find(dialogView("quit_time"), TimePicker.class);
		// The picker opens on the stored 8:05.
		assertEquals(8, (int) time.getCurrentHour());
		assertEquals(5, (int) time.getCurrentMinute());
		time.setCurrentHour(7);
		time.setCurrentMinute(3);
		press(AlertDialog.BUTTON_POSITIVE);
		// A single-digit hour and minute are stored zero-padded.
		assertEquals("07:03", prefs.getString("quit_time", null));
		assertEquals("07:03 o'clock", summary("quit_time"));
	}

	@Test
	public void contactRateAndFullVersionIntentsOrToasts() {
		click("contactPref");
		// Without activity checks, Robolectric records any started intent whether or not something
		// could handle it.
		assertEquals("mailto", shadowOf(activity).getNextStartedActivity().getData().getScheme());
		click("ratingPref");
		assertEquals("market://details?id=com.QualeNo", shadowOf(activity).getNextStartedActivity().getDataString());
		click("fullPref");
		assertEquals("market://details?id=com.QualeNo.gold", shadowOf(activity).getNextStartedActivity().getDataString());
		// From here a start with no matching activity throws, and the screen answers with a toast.
		shadowOf(app).checkActivities(true);
		click("ratingPref");
		assertEquals(app.getString(R.string.market_not_installed), ShadowToast.getTextOfLatestToast());
		click("contactPref");
		assertEquals(app.getString(R.string.error_email), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutAndFullChangeLogDialogs() {
		click("aboutPref");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(about).getTitle().toString());
		assertEquals("file:///android_asset/about.html", shadowOf((WebView) shadowOf(about).getView()).getLastLoadedUrl());
		// Even with this version seen, the full log lists every version
		click("changePref");
		// The \A delimiter makes next() return the whole raw resource as one token.
		String log = new Scanner(app.getResources().openRawResource(R.raw.changelog), "UTF-8").useDelimiter("\\A").next();
		assertEquals(log.trim(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void deleteAllProductsAndResetRelapses() {
		DBAdapter db = new DBAdapter(app).open();
		db.insertProduct("Bike", "cat", "", 150, "", 20, "00", 1);
		db.close();
		// A cached bitmap under the product's name shows that the reset also empties the shared
		// image cache.
		ImageLoader.cache.put("Bike", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		click("resetPref");
		press(AlertDialog.BUTTON_POSITIVE);
		db.open();
		assertEquals(0, db.getAllProducts(null, null).getCount());
		db.close();
		assertTrue(ImageLoader.cache.isEmpty());

		app.getSharedPreferences("relapse", 0).edit().putInt("relapse", 7).commit();
		click("resetRelapsePref");
		// Cancel leaves the count untouched; only OK sets it to 0.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(7, app.getSharedPreferences("relapse", 0).getInt("relapse", -1));
		click("resetRelapsePref");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, app.getSharedPreferences("relapse", 0).getInt("relapse", -1));
	}
}
