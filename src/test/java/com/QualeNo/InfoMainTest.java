/*
 * Robolectric tests for the five tabs of InfoMain and for ShareOnFacebook. setUp stores a quit
 * moment 40 days back, smoking 10 a day at 5 per pack of 20, and adds two products. At 0.25 a
 * cigarette that gives expected figures of 400 cigarettes and 100.00 saved. Tests that need
 * relapses, tar or nicotine store them before their first tab() call, because the tab reads the
 * preferences when it is built. tab() builds the activity once and switches the action bar tab. It
 * then lets the main looper run for a second so the pager follows, and looks up the fragment by
 * the tag the pager gives it. Share tests click a preview dialog and then a list dialog, and read
 * the intent that the pick starts.
 */
package com.QualeNo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class InfoMainTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * 40 days in milliseconds; the 24L keeps the product in long arithmetic.
	 */
	private final Date quit = new Date(System.currentTimeMillis() - 40 * 24L * 60 * 60 * 1000);
	private InfoMain activity;

	// Quit 40 days ago: 10 a day at 5 per pack of 20 (0.25 each); two products, the 20.50 one unlocked
	@Before
	public void setUp() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkboxQuit", true)
				.putString("quit_date", new SimpleDateFormat("yyyy.MM.dd").format(quit))
				.putString("quit_time", new SimpleDateFormat("HH:mm").format(quit))
				.putString("editCpDPref", "10").putString("editPricePref", "5").putString("editCpPPref", "20").commit();
		DBAdapter db = new DBAdapter(app).open();
		// Bike costs 20.50 (20 plus "50" cents) and is marked finished; Book costs 30.00 and stays
		// locked.
		db.updateFinishedFlag(db.insertProduct("Bike", "cat", "", 150, "", 20, "50", 1), 1);
		db.insertProduct("Book", "cat", "", 150, "", 30, "00", 0);
		db.close();
	}

	// Selects tab n through the action bar and returns its fragment's view
	private View tab(int n) {
		// Reuses the activity already built; a test sets it to null to force a new build that
		// rereads the preferences.
		if (activity == null)
			activity = Robolectric.buildActivity(InfoMain.class).setup().get();
		activity.getSupportActionBar().setSelectedNavigationItem(n);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Confirms the pager followed the action bar before the fragment's view is read.
		assertEquals(n, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + n).getView();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// Picks item i of the latest share dialog and returns the screen it starts
	private Intent pick(int i) {
		// The list order, as the share test shows, is 0 for the chooser, 1 for Help and 2 for
		// Facebook.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void statisticTabFiguresUnitsAndRelapseColour() {
		app.getSharedPreferences("relapse", 0).edit().putInt("relapse", 50).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("editTarPref", "3000").putString("editNicotinePref", "3").commit();
		View v = tab(0);
		assertEquals("40 days\n0 hours", text(v, R.id.Stats_time));
		// 50 relapses cost 12.50, so 100.00 falls to 87.50, and 350 cigarettes remain, which is
		// 17.5 packs of 20, shown as about 18.
		assertEquals("87.50€", text(v, R.id.Stats_money));
		assertEquals("350\n(~18 packs)", text(v, R.id.Stats_cigs));
		// 350 times 3000 mg is 1,050,000 mg, split into 1kg 50g 0mg; nicotine at 3 mg each is 1050
		// mg, that is 1g 50mg.
		assertEquals("1kg 50g 0mg", text(v, R.id.Stats_tar));
		assertEquals("1g 50mg", text(v, R.id.Stats_nicotine));
		// 1d 5h 10m is 1750 minutes, 5 minutes for each of the 350 cigarettes.
		assertEquals("1d 5h 10m", text(v, R.id.Stats_savedTime));
		// Both products total 20.50 plus 30.00; only the 20.50 one counts as unlocked.
		assertEquals("2\n(50.50€)", text(v, R.id.Stats_numProducts));
		assertEquals("1\n(20.50€)", text(v, R.id.Stats_numFreigeschaltet));
		// 400 not smoked / 50 relapses < 10: red; not yet < 5: no dark background
		TextView relapse = v.findViewById(R.id.Stats_relapse);
		assertEquals("50", relapse.getText().toString());
		assertEquals(Color.RED, relapse.getCurrentTextColor());
		assertNull(relapse.getBackground().getColorFilter());
		// 100 relapses give 400 / 100 = 4, below 5, so the rebuilt tab adds a colour filter to the
		// background.
		app.getSharedPreferences("relapse", 0).edit().putInt("relapse", 100).commit();
		activity = null;
		assertNotNull(tab(0).findViewById(R.id.Stats_relapse).getBackground().getColorFilter());
	}

	@Test
	public void statisticTabSharesThroughChooserHelpAndFacebook() {
		View v = tab(0);
		// No relapses are stored in this test, so the share text carries the full 40 days, 400
		// cigarettes, 100.00 saved and 1 unlocked product.
		String day = StatisticTab.summaryFormatter().format(quit), sig = app.getString(R.string.signature);
		String text = String.format(app.getString(R.string.cb_statistic), day, 40, 400, "", "100.00", "€", 1);
		Intent[] started = new Intent[3];
		// Each round opens a fresh preview and list dialog and picks a different target.
		for (int i = 0; i < 3; i++) {
			v.findViewById(R.id.btn_share).performClick();
			AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(text, ((EditText) shadowOf(preview).getView()).getText().toString());
			preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			started[i] = pick(i);
		}
		assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
		// The chooser and Facebook texts get the signature appended, while Help receives the bare
		// text.
		assertEquals(text + sig, ((Intent) started[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Help.class.getName(), started[1].getComponent().getClassName());
		assertEquals(text, started[1].getStringExtra("share"));
		assertEquals(ShareOnFacebook.class.getName(), started[2].getComponent().getClassName());
		assertEquals(String.format(app.getString(R.string.fb_statistic), day, 40, 400, "", "100.00", "€", 1) + sig,
				started[2].getStringExtra("facebookMessage"));
	}

	@Test
	public void healthTabShowsMilestonePercentages() {
		View v = tab(1);
		// 960 hours against 20 min, 8 h, 1, 2, 3, 14, 90, 270 days, 1, 2, 5, 10, 15 years
		int[] texts = {R.id.pb_text_1, R.id.pb_text_2, R.id.pb_text_3, R.id.pb_text_4, R.id.pb_text_5, R.id.pb_text_14,
				R.id.pb_text_6, R.id.pb_text_7, R.id.pb_text_8, R.id.pb_text_12, R.id.pb_text_9, R.id.pb_text_10, R.id.pb_text_11};
		int[] bars = {R.id.progressbar_1, R.id.progressbar_2, R.id.progressbar_3, R.id.progressbar_4, R.id.progressbar_5,
				R.id.progressbar_14, R.id.progressbar_6, R.id.progressbar_7, R.id.progressbar_8, R.id.progressbar_12,
				R.id.progressbar_9, R.id.progressbar_10, R.id.progressbar_11};
		// Truncated shares of 960 hours: 960/2160 is 44.4, giving 44; 960/8760 is 10.96, giving
		// 10; 960/131400 is 0.73, giving 0. A full 100 shows the achieved text instead of a
		// percentage.
		int[] percent = {100, 100, 100, 100, 100, 100, 44, 14, 10, 5, 2, 1, 0};
		for (int i = 0; i < texts.length; i++) {
			assertEquals(percent[i] == 100 ? app.getString(R.string.achieved) : percent[i] + "%", text(v, texts[i]));
			assertEquals(percent[i], ((ProgressBar) v.findViewById(bars[i])).getProgress());
		}
	}

	// A quit date stored in another form counts from today, as the setting then shows.
	@Test
	public void quitDateInAnotherFormCountsFromToday() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("quit_date", "2013-01-02").commit();
		assertEquals(0, ((ProgressBar) tab(1).findViewById(R.id.progressbar_11)).getProgress());
	}

	@Test
	public void achievementTabUnlocksByThresholdsAndShares() {
		View v = tab(2);
		// 40 days, exactly 100.00 saved, 1 unlocked product, 400 cigarettes
		int[] shown = {R.id.share_0, R.id.share_1, R.id.share_2, R.id.share_3, R.id.share_6, R.id.share_7,
				R.id.share_15, R.id.share_10, R.id.share_11, R.id.share_12};
		int[] hidden = {R.id.share_4, R.id.share_5, R.id.share_8, R.id.share_9, R.id.share_16, R.id.share_17,
				R.id.share_13, R.id.share_14};
		for (int id : shown)
			assertEquals(View.VISIBLE, v.findViewById(id).getVisibility());
		for (int id : hidden)
			assertEquals(View.GONE, v.findViewById(id).getVisibility());
		// Savings of exactly 100.00 already count as reaching the 100 mark.
		assertEquals(app.getString(R.string.unlocked), text(v, R.id.tv_money100));
		String text = app.getString(R.string.statistic_achievementUnlocked) + ":\n"
				+ String.format(app.getString(R.string.money100), "", "€") + "!";
		// share_7 belongs to the money-100 achievement; item 1 sends its bare text to Help, and
		// item 2 sends the signed text to Facebook.
		v.findViewById(R.id.share_7).performClick();
		assertEquals(text, pick(1).getStringExtra("share"));
		v.findViewById(R.id.share_7).performClick();
		assertEquals(text + app.getString(R.string.signature), pick(2).getStringExtra("facebookMessage"));
	}

	@Test
	public void info1TabCostsAndSeekBarYear() {
		View v = tab(3);
		assertEquals("10", text(v, R.id.et_cpd));
		assertEquals("0.25€", text(v, R.id.et_cpc));
		// 10 at 0.25 is 2.50 a day, 17.50 a week and 76.25 for a 30.5-day month; 912.50 a year
		// shows as 912.
		assertEquals("2.50€", text(v, R.id.et_costperday));
		assertEquals("17.50€", text(v, R.id.et_woche));
		assertEquals("76.25€", text(v, R.id.et_monat));
		assertEquals("912€", text(v, R.id.ev_saved));
		((SeekBar) v.findViewById(R.id.seekBar1)).setProgress(19);
		// Progress 19 is shown as 20, and the saved figure becomes 1825, twice 912.50.
		assertEquals("20", text(v, R.id.textView2));
		assertEquals("1825€", text(v, R.id.ev_saved));
	}

	@Test
	public void info2TabSeekBarDrivesCigarettesPerDay() {
		View v = tab(4);
		assertEquals("10", text(v, R.id.et_cigsperday));
		assertEquals("0.25€", text(v, R.id.et_cpc));
		assertEquals("2.50€", text(v, R.id.et_costperday));
		assertEquals("17.50€", text(v, R.id.et_woche));
		// Unlike tab 3, this tab shows the month as a whole number, so 76.25 appears as 76.
		assertEquals("76€", text(v, R.id.et_monat));
		assertEquals("912€", text(v, R.id.et_jahr));
		((SeekBar) v.findViewById(R.id.seekBar1)).setProgress(19);
		// Progress 19 sets 20 a day: 5.00 a day, 35.00 a week, 152.50 a month shown as 152, and
		// 1825 a year.
		assertEquals("20", text(v, R.id.et_cigsperday));
		assertEquals("5.00€", text(v, R.id.et_costperday));
		assertEquals("35.00€", text(v, R.id.et_woche));
		assertEquals("152€", text(v, R.id.et_monat));
		assertEquals("1825€", text(v, R.id.et_jahr));
	}

	@Test
	public void shareOnFacebookHandsTheTextToFacebook() {
		Intent in = new Intent(app, ShareOnFacebook.class).putExtra("facebookMessage", "Hi");
		ShareOnFacebook a = Robolectric.buildActivity(ShareOnFacebook.class, in).setup().get();
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The send intent targets the Facebook app's package, and the activity finishes after
		// starting it.
		assertEquals("com.facebook.katana", sent.getPackage());
		assertEquals("Hi", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(a.isFinishing());
		// With activity checks on, a start that no activity can handle fails, so a second launch
		// shows the not-installed toast instead.
		shadowOf(app).checkActivities(true);
		Robolectric.buildActivity(ShareOnFacebook.class, in).setup();
		assertEquals("Facebook not installed", ShadowToast.getTextOfLatestToast());
	}
}
