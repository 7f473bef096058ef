/*
 * Robolectric tests for MainScreen. Each test seeds the default preferences (quit flag, date and
 * time, daily count, pack price and size) and product rows through DBAdapter. It then builds a
 * fresh MainScreen with start() and checks text views, dialogs, started intents, toasts, stored
 * flags and broadcasts. skipWelcome marks the tutorial done before each test, so the welcome
 * dialog only appears where a test clears that file. The dialog helpers click a button or a menu
 * item and then idle the main looper, so work the screen posts has run before the assertions read
 * its results. The money figures follow one rule: every day quit saves 10 cigarettes worth 2.50,
 * and relapses and unlocked products are taken off that sum.
 */
package com.QualeNo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * One day in milliseconds; the 24L keeps the product in long arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void skipWelcome() {
		// The welcome dialog checks this flag; job7 clears it to test that dialog.
		app.getSharedPreferences("tutorial", 0).edit().putBoolean("tutorial", true).commit();
	}

	// Quitting since the given time ago: 10 a day at 5 per pack of 20 (0.25 each)
	private SharedPreferences quit(long ago) {
		// The quit date and time keep only the minute, so the stored quit moment can be up to a
		// minute earlier than d.
		Date d = new Date(System.currentTimeMillis() - ago);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		p.edit().putBoolean("checkboxQuit", true)
				.putString("quit_date", new SimpleDateFormat("yyyy.MM.dd").format(d))
				.putString("quit_time", new SimpleDateFormat("HH:mm").format(d))
				.putString("editCpDPref", "10").putString("editPricePref", "5").putString("editCpPPref", "20").commit();
		// Returns the default preferences, so a test can later read flags the screen changed, even
		// after calling quit again.
		return p;
	}

	/**
	 * Price is whole units with "00" cents, and chosen is the chosen flag. A positive unlockedAt
	 * marks the row finished and stores that time as its unlock date, while 0 leaves it locked.
	 */
	private long product(String name, int price, int chosen, long unlockedAt) {
		DBAdapter db = new DBAdapter(app).open();
		long id = db.insertProduct(name, "cat", "", 150, "", price, "00", chosen);
		if (unlockedAt > 0) {
			db.updateFinishedFlag(id, 1);
			db.updateDate(id, unlockedAt);
		}
		db.close();
		return id;
	}

	// flag_finished and dateAsMillis of a row
	private String[] row(long id) {
		DBAdapter db = new DBAdapter(app).open();
		Cursor c = db.getAllProducts(null, null);
		String[] r = null;
		// Scans every row and keeps the one whose column 0 matches id; the result is null if none
		// does.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			if (c.getLong(0) == id)
				r = new String[] {c.getString(8), c.getString(9)};
		c.close();
		db.close();
		return r;
	}

	private ActivityController<MainScreen> start() {
		return Robolectric.buildActivity(MainScreen.class).setup();
	}

	private static String text(MainScreen a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void menu(MainScreen a, int id) {
		// Fires the options item as if it were picked from the menu, then runs pending main-looper
		// work so dialogs and starts are visible.
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		ShadowLooper.idleMainLooper();
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String started(MainScreen a) {
		// Consumes the next started intent, so consecutive calls read successive starts.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	// Relapse menu: sets the picker to n with its "+" button and presses OK
	private static void relapse(MainScreen a, int n) {
		menu(a, R.id.menu_relapse);
		AlertDialog d = latest();
		ViewGroup np = (ViewGroup) d.findViewById(R.id.cigarettesPicker);
		// The loop assumes the picker starts at 1, so n - 1 clicks on its third child reach n.
		for (int i = 1; i < n; i++)
			np.getChildAt(2).performClick();
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	private static boolean showing(AlertDialog d) {
		return d != null && d.isShowing();
	}

	@Test
	public void job1_progressTowardChosenProduct() {
		// 10 days at 10 a day is 100 cigarettes, or 25.00 at 0.25 each.
		quit(10 * DAY);
		product("Bike", 100, 1, 0);
		MainScreen a = start().get();
		assertEquals("Bike", text(a, R.id.productName));
		assertEquals("Price: 100.00€ saved: 25.00€", text(a, R.id.view_price));
		assertEquals("25.0%", text(a, R.id.achievment));
		// 75.00 still missing is 300 cigarettes or 30 days at 2.50. Because the stored quit time
		// drops the seconds, slightly more than 10 days have passed, and the remaining time shows
		// as 29 days 23 hours.
		assertEquals("300", text(a, R.id.todoCigs));
		assertEquals("29", text(a, R.id.todoDays));
		assertEquals("23", text(a, R.id.todoHours));
		assertEquals("75.00", text(a, R.id.todoMoney));
		assertEquals(View.VISIBLE, a.findViewById(R.id.Cigs).getVisibility());
		assertEquals(R.drawable.icongift1,
				shadowOf(((ImageView) a.findViewById(R.id.product)).getDrawable()).getCreatedFromResId());
		// The bar is 200 dp in pixels, and the overlay covers the unreached 75 percent of it.
		int bar = (int) (200 * a.getResources().getDisplayMetrics().density);
		assertEquals((int) (bar - bar * 0.25), a.findViewById(R.id.overlay).getLayoutParams().height);
	}

	@Test
	public void relock_newestUnlockFirstUntilSavingsCover() {
		quit(10 * DAY);
		long old = product("Old", 6, 0, 1000);
		long mid = product("Mid", 20, 0, 2000);
		long newest = product("New", 3, 0, 3000);
		product("Car", 100, 1, 0);
		// 25.00 saved, 29 unlocked: 4 missing, so New (3) then Mid (20) are locked again
		MainScreen a = start().get();
		assertEquals("0", row(newest)[0]);
		assertEquals("0", row(mid)[0]);
		assertEquals("1", row(old)[0]);
		// Only Old (6) stays unlocked, so 25.00 less 6.00 leaves 19.00 toward Car, which is 19
		// percent of 100.
		assertEquals("19.0%", text(a, R.id.achievment));
		assertEquals("Price: 100.00€ saved: 19.00€", text(a, R.id.view_price));
	}

	@Test
	public void job2_placeholders() {
		// With no quit flag stored, the screen shows placeholders, hides the calendar and opens no
		// dialog.
		ActivityController<MainScreen> c = start();
		assertEquals("Start to Quit NOW...", text(c.get(), R.id.productName));
		assertEquals("", text(c.get(), R.id.achievment));
		assertEquals(View.GONE, c.get().findViewById(R.id.calendar).getVisibility());
		assertNull(ShadowDialog.getLatestDialog());

		quit(10 * DAY);
		product("NotChosen", 10, 0, 0);
		c = start();
		MainScreen a = c.get();
		assertEquals("Add a Product...", text(a, R.id.productName));
		AlertDialog d = latest();
		assertEquals(app.getString(R.string.no_product_warning), message(d));
		int shown = ShadowDialog.getShownDialogs().size();
		// Pausing and resuming the same activity does not show the warning again, while a new
		// activity below shows it once more.
		c.pause().stop().start().resume();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Product.class.getName(), started(a));
		start();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void job3_relapseIsCountedAndSubtracted() {
		quit(10 * DAY);
		product("Bike", 100, 1, 0);
		MainScreen a = start().get();
		relapse(a, 3);
		// The picked count is stored in the separate relapse preferences file.
		assertEquals(3, app.getSharedPreferences("relapse", 0).getInt("relapse", 0));
		assertEquals(app.getString(R.string.bad_boy), ShadowToast.getTextOfLatestToast());
		// 97 not smoked: 24.25 saved
		assertEquals("24.25%", text(a, R.id.achievment));
	}

	@Test
	public void relapse_warningsInsteadOfStoring() {
		// Under one day: warning; yes clears checkboxQuit and opens Preferences
		SharedPreferences p = quit(DAY / 2);
		product("Bike", 100, 1, 0);
		MainScreen a = start().get();
		relapse(a, 1);
		AlertDialog w = latest();
		assertEquals(app.getString(R.string.warning_less), message(w));
		press(w, AlertDialog.BUTTON_POSITIVE);
		assertFalse(p.getBoolean("checkboxQuit", true));
		assertEquals(Preferences.class.getName(), started(a));
		// The warning replaced the relapse, so nothing was counted.
		assertEquals(0, app.getSharedPreferences("relapse", 0).getInt("relapse", 0));
		// Not quitting: OK does nothing
		int shown = ShadowDialog.getShownDialogs().size();
		// With the quit flag now cleared, only the picker dialog itself appears, and no warning
		// follows OK.
		relapse(a, 1);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(0, app.getSharedPreferences("relapse", 0).getInt("relapse", 0));

		// 10 days (100 not smoked) with 99 relapses: 2 more is too many, 1 more is stored
		quit(10 * DAY);
		app.getSharedPreferences("relapse", 0).edit().putInt("relapse", 99).commit();
		a = start().get();
		// 99 + 2 = 101 exceeds the 100 cigarettes not smoked, so the too-many warning appears.
		relapse(a, 2);
		w = latest();
		assertEquals(app.getString(R.string.warning_toomany), message(w));
		// Declining keeps quitting on and leaves the count at 99.
		press(w, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(p.getBoolean("checkboxQuit", false));
		assertEquals(99, app.getSharedPreferences("relapse", 0).getInt("relapse", 0));
		// 99 + 1 = 100 equals the cigarettes not smoked and is stored.
		relapse(a, 1);
		assertEquals(100, app.getSharedPreferences("relapse", 0).getInt("relapse", 0));
	}

	@Test
	public void job4_unlockReachedProduct() {
		quit(10 * DAY);
		long id = product("Book", 20, 1, 0);
		MainScreen a = start().get();
		// Book at 20.00 is below the 25.00 saved, so the goal shows as complete and the reached
		// button appears.
		assertEquals("100%", text(a, R.id.achievment));
		View reached = a.findViewById(R.id.button_reached);
		assertEquals(View.VISIBLE, reached.getVisibility());
		reached.performClick();
		AlertDialog d = latest();
		assertEquals(app.getString(R.string.main_gratulation), String.valueOf(shadowOf(d).getTitle()));
		assertTrue(((TextView) d.findViewById(R.id.gratulation)).getText().toString().startsWith("You saved enough for Book (20.00€)"));
		long before = System.currentTimeMillis();
		press(d, AlertDialog.BUTTON_NEUTRAL);
		String[] r = row(id);
		assertEquals("1", r[0]);
		long at = Long.parseLong(r[1]);
		// The stored unlock time must lie between the clock readings taken before and after the
		// neutral button.
		assertTrue(at >= before && at <= System.currentTimeMillis());
		// The same activity switches to the finished text and hides the button at once.
		assertEquals(app.getString(R.string.widget_finished), text(a, R.id.achievment));
		assertEquals(View.GONE, reached.getVisibility());
		// Next start: shown as unlocked, no button
		a = start().get();
		assertEquals(app.getString(R.string.status), text(a, R.id.achievment));
		assertEquals(View.GONE, a.findViewById(R.id.button_reached).getVisibility());
	}

	@Test
	public void job5_calendarShowsUnlockDate() {
		quit(10 * DAY);
		long id = product("Bike", 100, 1, 0);
		MainScreen a = start().get();
		long now = System.currentTimeMillis();
		a.findViewById(R.id.calendar).performClick();
		AlertDialog d = latest();
		assertEquals(app.getString(R.string.main_enablingAt), String.valueOf(shadowOf(d).getTitle()));
		// 75.00 to go at 2.50 a day: 30 days less the seconds past the quit minute
		String shownDate = ((TextView) shadowOf(d).getView()).getText().toString();
		assertTrue(shownDate, Arrays.asList(MainScreen.dateFormatter().format(new Date(now + 30 * DAY)),
				MainScreen.dateFormatter().format(new Date(now + 30 * DAY - 10 * 60000))).contains(shownDate));

		// Another product, unlocked 3 days ago and within the savings, chosen instead
		long unlocked = now - 3 * DAY;
		DBAdapter db = new DBAdapter(app).open();
		// Bike is unchosen so the new row becomes the chosen product.
		db.updateChosenFlag(id, 0);
		db.close();
		// 20.00 unlocked fits within the 25.00 saved, so this row is not locked again on start.
		product("Book", 20, 1, unlocked);
		a = start().get();
		a.findViewById(R.id.calendar).performClick();
		d = latest();
		assertEquals(app.getString(R.string.main_enabledAt), String.valueOf(shadowOf(d).getTitle()));
		assertEquals(MainScreen.dateFormatter().format(new Date(unlocked)),
				((TextView) shadowOf(d).getView()).getText().toString());
	}

	@Test
	public void job6_menuStartsIntents() {
		MainScreen a = start().get();
		menu(a, R.id.menu_facebook);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://www.facebook.com/profile.php?id=123456789012345", i.getDataString());
		menu(a, R.id.menu_playstore);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=com.QualeNo", i.getDataString());
		menu(a, R.id.menu_share);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("http://market.android.com/details?id=com.QualeNo", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menu_facebookAppAndNoHandlerToasts() {
		MainScreen a = start().get();
		// With activity checks on, starts that no activity can handle fail, and the screen reports
		// each one by toast.
		shadowOf(app).checkActivities(true);
		menu(a, R.id.menu_playstore);
		assertEquals(app.getString(R.string.market_not_installed), ShadowToast.getTextOfLatestToast());
		menu(a, R.id.menu_facebook);
		assertEquals("Facebook not installed", ShadowToast.getTextOfLatestToast());
		// Checks are turned off again, and the Facebook package is registered so the menu builds a
		// link for the app.
		shadowOf(app).checkActivities(false);
		// With the Facebook app installed the page opens in it
		PackageInfo fb = new PackageInfo();
		fb.packageName = "com.facebook.katana";
		fb.applicationInfo = new ApplicationInfo();
		fb.applicationInfo.packageName = fb.packageName;
		shadowOf(app.getPackageManager()).installPackage(fb);
		menu(a, R.id.menu_facebook);
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("fb://facewebmodal/f?href=https://www.facebook.com/"));
	}

	@Test
	public void job7_welcomeOpensPreferencesAndEndsTutorial() {
		SharedPreferences t = app.getSharedPreferences("tutorial", 0);
		// Clearing the tutorial file lets the welcome dialog show on the next start.
		t.edit().clear().commit();
		// "Later" leaves the tutorial open: the dialog returns next start
		start();
		assertEquals(app.getString(R.string.welcome), String.valueOf(shadowOf(latest()).getTitle()));
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(t.getBoolean("tutorial", false));
		MainScreen a = start().get();
		AlertDialog d = latest();
		assertEquals(app.getString(R.string.information), message(d));
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Preferences.class.getName(), started(a));
		// Opening Preferences from the information dialog ends the tutorial, so the next start
		// adds no dialog.
		assertTrue(t.getBoolean("tutorial", false));
		int shown = ShadowDialog.getShownDialogs().size();
		start();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void changeLog_onlyAfterAnUpdateAndOnce() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		start();
		assertNull(ShadowDialog.getLatestDialog());
		// The first start stores the version without showing a dialog.
		assertEquals("1.0", p.getString("changelog_version", null));
		// An older stored version makes the next start show the change log.
		p.edit().putString("changelog_version", "0.9").commit();
		start();
		AlertDialog d = latest();
		assertTrue(showing(d));
		assertEquals(app.getString(R.string.pref_change), String.valueOf(shadowOf(d).getTitle()));
		// The log begins at the 1.0 notes and contains no text mentioning the camera.
		assertTrue(message(d).startsWith("1.0\n- Community"));
		assertFalse(message(d).contains("camera"));
		start();
		// Robolectric counts shown dialogs per test, so a count of 1 means the third start added
		// none.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void rateUs_on15thStartOnlyAndCounterStopsAt1500() {
		SharedPreferences r = app.getSharedPreferences("rateUs", 0);
		r.edit().putInt("rateUs", 13).commit();
		// Each start raises the counter by one: 13 becomes 14 with no dialog, then 15 with the
		// rate dialog.
		start();
		assertNull(ShadowDialog.getLatestDialog());
		MainScreen a = start().get();
		assertEquals(15, r.getInt("rateUs", 0));
		AlertDialog d = latest();
		assertEquals(app.getString(R.string.pleaseRate), message(d));
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.QualeNo", shadowOf(a).getNextStartedActivity().getDataString());
		start();
		// The 16th start shows nothing more, so only the rate dialog has been shown.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		r.edit().putInt("rateUs", 1499).commit();
		// From 1499 one start reaches 1500 and shows a second dialog; a further start keeps the
		// counter at 1500.
		start();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		start();
		assertEquals(1500, r.getInt("rateUs", 0));
	}

	@Test
	public void job8_buttonsOpenScreensAndStopUpdatesWidgets() {
		ActivityController<MainScreen> c = start();
		MainScreen a = c.get();
		a.findViewById(R.id.wishlist).performClick();
		assertEquals(Wishlist.class.getName(), started(a));
		a.findViewById(R.id.settings).performClick();
		assertEquals(InfoMain.class.getName(), started(a));
		// The tutorial file is cleared to show that the preferences button marks the tutorial
		// done.
		app.getSharedPreferences("tutorial", 0).edit().clear().commit();
		a.findViewById(R.id.preferences).performClick();
		assertEquals(Preferences.class.getName(), started(a));
		assertTrue(app.getSharedPreferences("tutorial", 0).getBoolean("tutorial", false));
		a.findViewById(R.id.help).performClick();
		assertEquals(Help.class.getName(), started(a));
		// Pausing and stopping the screen sends the widget broadcast this loop looks for among all
		// broadcasts so far.
		c.pause().stop();
		boolean sent = false;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			sent |= "com.qualeno.widget.MY_INTENT_RECEIVER".equals(i.getAction());
		assertTrue(sent);
	}
}
