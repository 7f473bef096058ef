/*
 * Builds home-screen widgets of Widget and Widget1 with ShadowAppWidgetManager over a stored quit
 * time and product rows. It checks the texts and progress they draw, how they redraw after a
 * broadcast, and that a tap starts MainScreen. quit() stores the quit date and time a chosen span
 * ago, to the minute, with 10 a day, 5 per pack and 20 per pack, so each cigarette is worth 0.25.
 * Each test asserts the same widget view again after every redraw.
 */
package com.QualeNo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Milliseconds in one hour, 3,600,000.
	 */
	private static final long HOUR = 60 * 60 * 1000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	// Quitting since the given time ago: 10 a day at 5 per pack of 20 (0.25 each)
	private void quit(long ago) {
		Date d = new Date(System.currentTimeMillis() - ago);
		// The formats drop seconds, so the stored quit moment falls up to a minute after now minus
		// ago.
		prefs.edit().putBoolean("checkboxQuit", true)
				.putString("quit_date", new SimpleDateFormat("yyyy.MM.dd").format(d))
				.putString("quit_time", new SimpleDateFormat("HH:mm").format(d))
				.putString("editCpDPref", "10").putString("editPricePref", "5").putString("editCpPPref", "20").commit();
	}

	private void redraw() {
		// The assertions after each call rely on this broadcast, once idled, having redrawn the
		// widget views.
		app.sendBroadcast(new Intent("com.qualeno.widget.MY_INTENT_RECEIVER"));
		ShadowLooper.idleMainLooper();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetShowsProgressTowardChosenProductAndTapOpensMainScreen() {
		// 40 days at 10 a day is 400 cigarettes, worth 100.00 at 0.25 each.
		quit(40 * 24 * HOUR);
		DBAdapter db = new DBAdapter(app).open();
		long bike = db.insertProduct("Bike", "cat", "", 150, "", 150, "00", 1);
		// Book is marked finished, so its 20.00 counts as spent, and Bike is the chosen goal.
		db.updateFinishedFlag(db.insertProduct("Book", "cat", "", 150, "", 20, "00", 0), 1);
		db.close();
		int id = widgets.createWidgets(Widget.class, R.layout.widget_layout, 1)[0];
		View v = widgets.getViewFor(id);
		// 100.00 saved less the unlocked 20.00 is 80.00 of 150.00
		assertEquals("Bike", text(v, R.id.productName));
		// 80.00 of 150.00 is 53.33%, and the bar shows 53.
		assertEquals("53.33%", text(v, R.id.achievment));
		assertEquals(53, ((ProgressBar) v.findViewById(R.id.progressbar_Horizontal)).getProgress());
		// The 70.00 still missing is 280 cigarettes at 0.25, or 28.0 days at 10 a day.
		assertEquals("280 cigarettes", text(v, R.id.TrendCigs));
		assertEquals("28.0 days", text(v, R.id.TrendDays));

		db.open();
		db.updateFinishedFlag(bike, 1);
		db.close();
		redraw();
		// Once the chosen product is finished, the widget shows it complete with no days left.
		assertEquals("Finished", text(v, R.id.achievment));
		assertEquals(100, ((ProgressBar) v.findViewById(R.id.progressbar_Horizontal)).getProgress());
		assertEquals("0 days", text(v, R.id.TrendDays));

		prefs.edit().putBoolean("checkboxQuit", false).commit();
		redraw();
		// With quitting off, the percentage is written with a comma and the cigarette count is a
		// placeholder.
		assertEquals("0,00%", text(v, R.id.achievment));
		assertEquals("X cigarettes", text(v, R.id.TrendCigs));

		assertTapOpensMainScreen(v);
	}

	// A tap sends the widget's pending intent (WIDGET_TAPPED to Widget)
	private void assertTapOpensMainScreen(View widget) {
		widget.performClick();
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainScreen.class.getName(), started.getComponent().getClassName());
		// The tap starts MainScreen from outside an activity, so the intent carries
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void widget1ShowsDaysCigarettesAndMoneyRedrawsAndTaps() {
		// 40 days and 6 hours is 40.25 days, or 402.5 cigarettes at 10 a day.
		quit(40 * 24 * HOUR + 6 * HOUR);
		prefs.edit().putString("positionOfSymbolPref", "1").putString("currencyPref", "$").commit();
		app.getSharedPreferences("relapse", 0).edit().putInt("relapse", 3).commit();
		int id = widgets.createWidgets(Widget1.class, R.layout.widget1_layout, 1)[0];
		View v = widgets.getViewFor(id);
		// 402.5 not smoked, 3 relapses
		assertEquals("40", text(v, R.id.tv_current_days));
		// Whole days and the fraction ",25" go to separate views.
		assertEquals(",25", text(v, R.id.tv_current_days_rest));
		// 402.5 less 3 relapses is 399.5, shown as 399; at 0.25 each that is 99.875, shown as
		// $99.88 with the symbol in front.
		assertEquals("399", text(v, R.id.tv_current_cigarettes));
		assertEquals("$99.88", text(v, R.id.tv_current_money));

		app.getSharedPreferences("relapse", 0).edit().putInt("relapse", 0).commit();
		redraw();
		// Without relapses, 402.5 shows as 402 and 100.625 as $100.63.
		assertEquals("402", text(v, R.id.tv_current_cigarettes));
		assertEquals("$100.63", text(v, R.id.tv_current_money));

		prefs.edit().putBoolean("checkboxQuit", false).commit();
		redraw();
		// With quitting off, the money view is left empty.
		assertEquals("", text(v, R.id.tv_current_money));
		assertTapOpensMainScreen(v);
	}
}
