/*
 * Drives the login, profile, message board, top-users and user-profile screens under Robolectric
 * against a local community server. The server is started for each test on a free port, and its
 * URL is handed over through the "qualeno.server" system property that JsonHelper reads. Each test
 * seeds data through a direct JsonHelper, builds activities, and polls with waitFor. waitFor idles
 * the main looper so that the messages posted by the screens' worker threads get handled.
 * unreachable points the property at a closed port to exercise the failure paths, and row, rows
 * and topRow read list rows through the adapter.
 */
package com.QualeNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import communityserver.CommunityServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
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

/**
 * Jobs 18 to 22 (login, profile, Help, TopUsers, UserProfile, TopUsersOverview) against the
 * community server stand-in, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Talks to the server directly, outside any screen, to seed data before a screen opens and to
	 * check what a screen saved.
	 */
	private final JsonHelper jh = new JsonHelper();
	/** Accounts the server refuses (codes 3, 2, 4) and the toast each gets. */
	private static final Object[][] BAD = { { "anna", "wrong", R.string.profile_wrongPass },
			{ "nobody", "x", R.string.profile_noAcc }, { "ben", "smokefree", R.string.profile_activateAcc } };

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server choose a free port, which start returns. Setting the property
		// before every test also undoes an unreachable() call left over from the previous test.
		System.setProperty("qualeno.server", "http://localhost:" + CommunityServer.start(0) + "/");
		// Help sends the device id: Robolectric has no telephony id and no ANDROID_ID until set.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4a1f");
	}

	@After
	public void stopServer() {
		CommunityServer.stop();
	}

	// Job 18: login stores the account, Profile edits it on the server, logout clears it.
	@Test
	public void loginProfileLogout() throws Exception {
		// setup() runs create, start and resume, so the click listeners are in place before the
		// test clicks.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login(login, "anna", "quit2013");
		// The login answer arrives on a worker thread, and Login only finishes from its Handler on
		// success. isFinishing therefore shows that the answer was handled.
		waitFor(login::isFinishing);
		SharedPreferences p = app.getSharedPreferences("login", 0);
		assertTrue(p.getBoolean("login", false));
		assertEquals("anna", p.getString("user", ""));
		assertEquals("quit2013", p.getString("pass", ""));

		// Seeds age 3 and gender 1. The cigarette count of -1 is later replaced by the screen's
		// own value.
		jh.setProfile("anna", "quit2013", "Austria", "Graz", "", "", "", "", -1, 3, 1);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("quit_date", "2014.05.06").commit();
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		waitFor(() -> text(profile, R.id.et_country).equals("Austria"));
		assertEquals("Graz", text(profile, R.id.et_city));
		// Age 3 shows at spinner position 4 because the screen shifts positions by one for the "-"
		// entry.
		assertEquals(4, ((Spinner) profile.findViewById(R.id.sp_age)).getSelectedItemPosition());
		((EditText) profile.findViewById(R.id.et_city)).setText("Wien");
		profile.findViewById(R.id.btn_save).performClick();
		waitFor(profile::isFinishing);
		assertEquals(app.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());
		JSONObject saved = jh.getProfile("anna", 0).getJSONObject(0);
		assertEquals("Wien", saved.getString("city"));
		assertEquals("Austria", saved.getString("country"));
		assertEquals(3, saved.getInt("age"));
		assertEquals(1, saved.getInt("gender"));
		// The screen sends the quit date from the default preferences set above, not the empty one
		// seeded earlier.
		assertEquals("2014.05.06", saved.getString("quitDate"));
		// 10 is the screen's fallback when "editCpDPref" is unset, and it replaces the seeded -1.
		assertEquals(10, saved.getInt("numCig"));

		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference loginPref = prefs.findPreference("loginPref");
		assertEquals(app.getString(R.string.profile_logOut), loginPref.getTitle());
		PreferenceScreen screen = prefs.getPreferenceScreen();
		// Finds the login preference's position in the root adapter and clicks it there, as a tap
		// would, which opens the log-out dialog.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) == loginPref) screen.onItemClick(prefs.getListView(), null, i, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the confirmed log-out is handled before the stored values are
		// checked.
		ShadowLooper.idleMainLooper();
		assertFalse(p.getBoolean("login", true));
		assertEquals("", p.getString("user", null));
		assertEquals("", p.getString("pass", null));
		assertFalse(prefs.findPreference("editProfilePref").isEnabled());
	}

	// Job 19: newest first; the shared text is posted under a nickname asked for; reply.
	@Test
	public void helpPostsAndReplies() throws Exception {
		// Posts with an empty password count as nickname posts. The second post is newer and must
		// be listed first.
		jh.setJson("zoe", "first", 0, "", "");
		jh.setJson("max", "second", 0, "", "");
		// The "share" extra prefills the input field, and help() waits until exactly two message
		// rows are shown.
		Help help = help(new Intent(app, Help.class).putExtra("share", "I quit"), 2);
		assertTrue(list(help).getHeight() > 0 && list(help).getChildCount() > 1);
		assertEquals("second", row(help, 0, R.id.message));
		assertEquals("first", row(help, 1, R.id.message));
		assertEquals("I quit", text(help, R.id.textInput));

		help.findViewById(R.id.sendMessage).performClick();
		// Nobody is logged in, so sending first asks for a nickname in a dialog.
		Dialog nick = ShadowDialog.getLatestDialog();
		((EditText) nick.findViewById(R.id.username)).setText("lea");
		nick.findViewById(R.id.ok_btn).performClick();
		// After the post, the list reloads to three rows, with the new post on top and the input
		// field cleared.
		waitFor(() -> rows(help) == 3);
		assertEquals("I quit", row(help, 0, R.id.message));
		assertEquals("lea", row(help, 0, R.id.username));
		assertEquals("", text(help, R.id.textInput));

		// List position 2 is the second message row because the header takes position 0. Menu item
		// 0 then starts a reply addressed to that row's author.
		help.onItemLongClick(list(help), null, 2, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("@max ", text(help, R.id.textInput));

		// German has no messages: until that answer is handled, the rows still bind the English ones.
		menu(help, R.id.menu_language);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Sleeps while the main looper has nothing queued and stops as soon as the German answer
		// is posted but not yet handled. The check right after therefore still sees the English
		// rows. The loop gives up after 500 rounds of 20 ms.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
		assertEquals("first", row(help, 2, R.id.message));
		// waitFor idles the looper, so the empty German answer is handled and the list empties.
		waitFor(() -> rows(help) == 0);
	}

	// Job 20: users ranked by messages, ratings and likes; a row opens the profile; a failed fetch says so.
	@Test
	public void topUsersRankAndOpenProfiles() throws Exception {
		// Messages get ids 1, 2 and 3 in posting order. The two ratings of id 3 therefore go to
		// the third message's author, and that author also receives the one like.
		jh.setJson("anna", "a1", 0, "", "quit2013");
		jh.setJson("anna", "a2", 0, "", "quit2013");
		jh.setJson("carl", "c1", 0, "", "nosmoke");
		jh.setRating(1, 3);
		jh.setRating(1, 3);
		jh.setLike(1, "carl", "anna", "quit2013");
		TopUsers top = Robolectric.buildActivity(TopUsers.class).setup().get();
		ListView lv = (ListView) top.findViewById(android.R.id.list);
		// The ranking arrives on a worker thread, so the test waits for an adapter before reading
		// rows.
		waitFor(() -> lv.getAdapter() != null);
		assertEquals("anna", topRow(lv, 0, R.id.text));
		assertEquals("2 " + app.getString(R.string.top_users_msgs), topRow(lv, 0, R.id.count));
		assertEquals("carl", topRow(lv, 1, R.id.text));
		assertEquals("2", topRow(lv, 1, R.id.counter));

		menu(top, R.id.menuSortRating);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals("carl", topRow(lv, 0, R.id.text));
		assertEquals("2 " + app.getString(R.string.top_users_ratings), topRow(lv, 0, R.id.count));

		menu(top, R.id.menuSortLikes);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals("carl", topRow(lv, 0, R.id.text));
		assertEquals("1 " + app.getString(R.string.top_users_likes), topRow(lv, 0, R.id.count));
		// Under like sorting, only the account that was liked is listed.
		assertEquals(1, lv.getAdapter().getCount());

		// Tapping a row must start UserProfile with that row's name as the "username" extra.
		lv.performItemClick(null, 0, 0);
		Intent next = shadowOf(top).getNextStartedActivity();
		assertEquals(UserProfile.class.getName(), next.getComponent().getClassName());
		assertEquals("carl", next.getStringExtra("username"));

		// With no server listening, sorting again must end with an empty list and the server-error
		// toast.
		unreachable();
		menu(top, R.id.menuSortMessages);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(app.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
	}

	// Job 21: a profile's fields, like and unlike when logged in, the mail button.
	@Test
	public void userProfileShowsLikesAndMails() throws Exception {
		// The quit date is seeded in the app's "yyyy.MM.dd" form, so it can be shown as a long
		// date below.
		jh.setProfile("anna", "quit2013", "Austria", "Graz", "anna@mail.example", "", "Quit in 2013", "2013.01.02", 20, 3, 1);
		app.getSharedPreferences("login", 0).edit().putBoolean("login", true).putString("user", "carl")
				.putString("pass", "nosmoke").commit();
		UserProfile up = Robolectric.buildActivity(UserProfile.class,
				new Intent(app, UserProfile.class).putExtra("username", "anna")).setup().get();
		waitFor(() -> text(up, R.id.tv_location2).equals("Graz, Austria"));
		assertEquals("22 - 26", text(up, R.id.tv_age2));
		assertEquals("20", text(up, R.id.tv_numberCigs2));
		assertEquals("Quit in 2013", text(up, R.id.tv_about));
		assertEquals("02. January 2013", text(up, R.id.tv_quitDate2));
		assertEquals("0", text(up, R.id.tv_likes));

		// The answer came before the menu; building it now shows Like.
		menu(up, 0);
		// The menu was built only after the profile answer arrived, so the like state is already
		// known and the Like title is visible.
		assertTrue(shows(up, R.string.menu_like));
		menu(up, R.id.menu_like);
		waitFor(() -> text(up, R.id.tv_likes).equals("1"));
		assertEquals(1, jh.getProfile("anna", 0).getJSONObject(0).getInt("likes"));
		// After a like is accepted, the menu swaps Like for its opposite.
		assertTrue(shows(up, R.string.menu_dislike));
		assertFalse(shows(up, R.string.menu_like));
		menu(up, R.id.menu_dislike);
		waitFor(() -> text(up, R.id.tv_likes).equals("0"));
		assertEquals(0, jh.getProfile("anna", 0).getJSONObject(0).getInt("likes"));

		up.findViewById(R.id.btn_mail).performClick();
		Intent mail = shadowOf(up).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:anna@mail.example", mail.getDataString());

		// A like the server refuses (the password changed since login) is not counted.
		app.getSharedPreferences("login", 0).edit().putString("pass", "old").commit();
		// The server now refuses this account's password. The test expects the server-error toast,
		// an unchanged count of likes, and Like offered again.
		menu(up, R.id.menu_like);
		waitFor(() -> app.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", text(up, R.id.tv_likes));
		assertTrue(shows(up, R.string.menu_like));

		// A quit date in another form leaves just that field blank.
		jh.setProfile("anna", "quit2013", "Austria", "Graz", "", "", "", "2013-01-02", 20, 3, 1);
		// A new screen is needed to load the profile that was seeded again with a date in a
		// different form.
		UserProfile other = Robolectric.buildActivity(UserProfile.class,
				new Intent(app, UserProfile.class).putExtra("username", "anna")).setup().get();
		waitFor(() -> text(other, R.id.tv_location2).equals("Graz, Austria"));
		assertEquals("", text(other, R.id.tv_quitDate2));

		unreachable();
		// Clears the earlier toast of the same text, so the wait below can only pass on this
		// screen's own failure.
		ShadowToast.reset();
		Robolectric.buildActivity(UserProfile.class, new Intent(app, UserProfile.class).putExtra("username", "anna")).setup();
		waitFor(() -> app.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
	}

	// Job 22
	@Test
	public void topUsersOverviewOpens() {
		TopUsersOverview o = Robolectric.buildActivity(TopUsersOverview.class).setup().get();
		ViewGroup content = (ViewGroup) o.findViewById(android.R.id.content);
		// The content view's first child must be a text view carrying the overview title.
		assertEquals(app.getString(R.string.top_users_overview), ((TextView) content.getChildAt(0)).getText().toString());
	}

	// Rule: the server's codes 2, 3 and 4 refuse a login with their toasts and store nothing.
	@Test
	public void loginCodes() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Runs the refused accounts in turn on one Login screen. Each expected toast differs from
		// the previous one, so each wait proves that a new answer arrived.
		for (Object[] c : BAD) {
			login(login, (String) c[0], (String) c[1]);
			String want = app.getString((Integer) c[2]);
			waitFor(() -> want.equals(ShadowToast.getTextOfLatestToast()));
		}
		assertFalse(login.isFinishing());
		// contains() shows that nothing was written at all, not even false.
		assertFalse(app.getSharedPreferences("login", 0).contains("login"));
	}

	// Rule: a logged-in post refused with code 2, 3 or 4, or not answered, shows its toast, keeps the text, posts nothing.
	@Test
	public void helpPostCodes() throws Exception {
		Help help = help(new Intent(app, Help.class), 0);
		SharedPreferences p = app.getSharedPreferences("login", 0);
		((EditText) help.findViewById(R.id.textInput)).setText("hi");
		for (Object[] c : BAD) {
			// Stores a login so that sending skips the nickname dialog and posts straight away
			// with that account.
			p.edit().putBoolean("login", true).putString("user", (String) c[0]).putString("pass", (String) c[1]).commit();
			help.findViewById(R.id.sendMessage).performClick();
			String want = app.getString((Integer) c[2]);
			waitFor(() -> want.equals(ShadowToast.getTextOfLatestToast()));
		}
		assertEquals("hi", text(help, R.id.textInput));
		// A refused post must leave the server with no English messages.
		assertEquals(0, jh.getJson(0, 0).length());
		unreachable();
		// With no server listening, the fourth send gets no answer. It still keeps the text and
		// shows the server error.
		help.findViewById(R.id.sendMessage).performClick();
		waitFor(() -> app.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("hi", text(help, R.id.textInput));
	}

	// Rule: a message is rated once from this device, also after the screen is opened again.
	@Test
	public void ratingOncePerMessage() throws Exception {
		jh.setJson("zoe", "useful", 0, "", "");
		ActivityController<Help> c = Robolectric.buildActivity(Help.class, new Intent(app, Help.class)).setup();
		Help help = c.get();
		waitFor(() -> rows(help) == 1);
		// List position 1 is the only message row. Menu item 1 opens the vote dialog, where item 0
		// is chosen and then confirmed.
		help.onItemLongClick(list(help), null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog vote = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(vote).clickOnItem(0);
		vote.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> app.getString(R.string.thx4voting).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, jh.getJson(0, 0).getJSONObject(0).getInt("up"));

		help.onItemLongClick(list(help), null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A second try from the same screen only shows a toast and opens no vote dialog.
		assertEquals(app.getString(R.string.already_voted), ShadowToast.getTextOfLatestToast());
		// Destroys the first screen, so the rule has to hold for a fresh instance too.
		c.pause().stop().destroy();

		Help again = help(new Intent(app, Help.class), 1);
		again.onItemLongClick(list(again), null, 1, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ShadowToast.reset();
		shadowOf(menu).clickOnItem(1);
		assertEquals(app.getString(R.string.already_voted), ShadowToast.getTextOfLatestToast());
		// The latest dialog is still the item menu, which proves no vote dialog opened.
		assertEquals(menu, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, jh.getJson(0, 0).getJSONObject(0).getInt("up"));
	}

	// Rules: "Load More" appends the next page (newest order only); sorting and language reload.
	@Test
	public void pagingSortingLanguage() throws Exception {
		// The 25 English messages get ids 1 to 25 and the German one gets 26. Rating id 3 makes m3
		// the best-rated message.
		for (int i = 1; i <= 25; i++) jh.setJson("zoe", "m" + i, 0, "", "");
		jh.setJson("zoe", "hallo", 1, "", "");
		jh.setRating(1, 3);
		// The first page holds 20 rows, newest first: m25 down to m6.
		Help help = help(new Intent(app, Help.class), 20);
		ListView lv = list(help);
		assertEquals("m25", row(help, 0, R.id.message));
		assertEquals("m6", row(help, 19, R.id.message));
		ListAdapter a = lv.getAdapter();
		// The adapter's last item is the Load More footer. Clicking it loads the page after m6,
		// which is m5 to m1.
		a.getView(a.getCount() - 1, null, lv).performClick();
		waitFor(() -> rows(help) == 25);
		assertEquals("m5", row(help, 20, R.id.message));
		assertEquals("m1", row(help, 24, R.id.message));
		// A page that does not come adds nothing.
		String server = System.getProperty("qualeno.server");
		// The URL saved above is restored after this failure, because the test then goes on
		// against the server.
		unreachable();
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
		waitFor(() -> app.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(25, rows(help));
		System.setProperty("qualeno.server", server);

		menu(help, R.id.menu_sort);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Best-rated order reloads a single page with m3 on top and drops the Load More footer.
		waitFor(() -> rows(help) == 20 && row(help, 0, R.id.message).equals("m3"));
		assertEquals(0, lv.getFooterViewsCount());
		assertEquals(app.getString(R.string.best_rating_title), text(help, R.id.tv_sorting));

		menu(help, R.id.menu_language);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> rows(help) == 1);
		assertEquals("hallo", row(help, 0, R.id.message));
		assertEquals(app.getString(R.string.german), text(help, R.id.tv_language));
	}

	// Rules: only a pro user's row offers the profile; only a full row shows smileys as images.
	@Test
	public void proAndFullRows() throws Exception {
		// The test expects only the older post's account to count as pro on the server. That
		// account's row, list position 2, is the one that gets a smiley image and a third menu
		// item opening the profile.
		jh.setJson("anna", "hi :)", 0, "", "quit2013");
		jh.setJson("carl", "yo :)", 0, "", "nosmoke");
		Help help = help(new Intent(app, Help.class), 2);
		ListView lv = list(help);
		CharSequence carl = ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.message)).getText();
		CharSequence anna = ((TextView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.message)).getText();
		assertFalse(carl instanceof Spanned && ((Spanned) carl).getSpans(0, carl.length(), ImageSpan.class).length > 0);
		assertEquals(1, ((Spanned) anna).getSpans(0, anna.length(), ImageSpan.class).length);

		help.onItemLongClick(lv, null, 1, 0);
		// A row without pro status offers two menu items.
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		help.onItemLongClick(lv, null, 2, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, shadowOf(menu).getItems().length);
		shadowOf(menu).clickOnItem(2);
		Intent next = shadowOf(help).getNextStartedActivity();
		assertEquals(UserProfile.class.getName(), next.getComponent().getClassName());
		assertEquals("anna", next.getStringExtra("username"));
	}

	/**
	 * Idles the main looper before every check, so the messages that worker threads posted are
	 * handled. The 20 ms sleeps give the threads time to finish, and the test fails after 10
	 * seconds.
	 */
	private static void waitFor(BooleanSupplier ok) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (ok.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Points the app at a port where no server listens. */
	static void unreachable() throws IOException {
		// Binds port 0 to get a free port, then closes the socket so that nothing listens there.
		// Connections are then refused, which JsonHelper reports as a JSONException.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("qualeno.server", "http://localhost:" + s.getLocalPort() + "/");
		}
	}

	private static void login(Login login, String user, String pass) {
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_pass)).setText(pass);
		login.findViewById(R.id.btn_login).performClick();
	}

	private static void menu(Activity a, int id) {
		// Triggers an options-menu item by id, as a tap on that item would.
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private Help help(Intent intent, int rows) throws InterruptedException {
		Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
		// Waits for an adapter and an exact count of message rows; any other count times out.
		waitFor(() -> list(help).getAdapter() != null && rows(help) == rows);
		return help;
	}

	private static ListView list(Help help) {
		return (ListView) help.findViewById(R.id.pull_to_refresh_listview);
	}

	/** Message rows, without the pull-to-refresh header and the Load More footer. */
	private static int rows(Help help) {
		ListView lv = list(help);
		ListAdapter a = lv.getAdapter();
		// For example, 20 messages plus a header and a Load More footer make an adapter count of
		// 22, which gives 20.
		return a == null ? 0 : a.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** A view's text in the i-th message row (the header is row 0 of the list). */
	private static String row(Help help, int i, int id) {
		ListView lv = list(help);
		// i + 1 skips the header at list position 0.
		return ((TextView) lv.getAdapter().getView(i + 1, null, lv).findViewById(id)).getText().toString();
	}

	private static String topRow(ListView lv, int i, int id) {
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
	}

	/** Whether the window shows a text, e.g. an action bar item's title. */
	private boolean shows(Activity a, int string) {
		return shows(a.getWindow().getDecorView(), app.getString(string));
	}

	private static boolean shows(View v, String s) {
		// Searches the view tree depth-first for a shown text view with exactly this text. isShown
		// leaves out hidden items, so the title of a hidden menu item does not count.
		if (v instanceof TextView && v.isShown() && s.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
		return false;
	}
}
