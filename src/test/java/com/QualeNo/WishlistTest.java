/*
 * Exercises the Wishlist activity's two pager tabs, the wishing list and the achieved list, and
 * the Product and ProductEdit screens that add and change rows. insert() and rows() write and read
 * products straight through DBAdapter, while list(), row(), tap() and names() go through the tab
 * fragments' ListViews, and each menu answer is picked on the newest AlertDialog. Pictures are
 * checked through the static ImageLoader cache and their files: stored() empties the cache and
 * reloads a key from its file. With no prices stored, the defaults of 20 a pack at 5 give 0.25 per
 * cigarette at 10 a day, which the cigarette and day counts below use. The web-picture test starts
 * a local community server and points the qualeno.server property at it.
 */
package com.QualeNo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WishlistTest {

	/**
	 * DAY is the milliseconds in one day; JUNE serves as a fixed unlock time for finished
	 * products.
	 */
	private static final long DAY = 86400000L, JUNE = 1370000000000L;
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set only once the server is running, so tearDown stops only a server this test started.
	 */
	private boolean serverUp;

	@Before
	public void setUp() {
		// The cache is static, so it is emptied to keep one test's pictures out of the next.
		ImageLoader.cache.clear();
	}

	@After
	public void tearDown() {
		if (serverUp)
			communityserver.CommunityServer.stop();
		// Cleared so a later test does not reach a server that has been stopped.
		System.clearProperty("qualeno.server");
	}

	@Test
	public void job9_wishlistTabListsSortsAndChooses() {
		// Bike is chosen; Watch has an unlock time, so it belongs to the achieved tab and is not
		// listed here.
		insert("Bike", 120, "00", 1, 0, "");
		insert("Coffee", 3, "50", 0, 0, "");
		insert("Apple", 9, "05", 0, 0, "");
		insert("Watch", 40, "00", 0, JUNE, "");
		Wishlist activity = Robolectric.buildActivity(Wishlist.class).setup().get();
		ListView list = list(activity, 0);
		// The default order is by name.
		assertEquals("Apple Bike Coffee", names(list));
		// Coffee at 3.50 is 14 cigarettes at 0.25, or 1.4 days at 10 a day.
		assertEquals("Price: 3.50€ Cigarettes: 14 Days: 1.4", rowText(list, 2));
		// A chosen product's check icon is the working drawable.
		assertEquals(R.drawable.working, shadowOf(((ImageView) row(list, 1).findViewById(R.id.check))
				.getDrawable()).getCreatedFromResId());

		menu(activity, R.id.menu_sort);
		// Sort choice 1 orders by price (3.50, 9.05, 120.00) and is kept in the "sorting" file.
		latest().clickOnItem(1);
		assertEquals("Coffee Apple Bike", names(list));
		assertEquals(1, app.getSharedPreferences("sorting", 0).getInt("sorting", -1));

		tap(list, 0);
		// Choosing Coffee clears Bike's flag, so only one product is chosen at a time.
		latest().clickOnItem(2);
		assertEquals("[Apple;0, Bike;0, Coffee;1, Watch;0]", rows("name,flag_chosen").toString());
		assertEquals(R.drawable.working, shadowOf(((ImageView) row(list, 0).findViewById(R.id.check))
				.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void job10_achievedTabListsSortsAndShares() {
		insert("Watch", 40, "00", 0, JUNE, "");
		insert("Ring", 15, "00", 0, JUNE + 20 * DAY, "");
		insert("Clock", 25, "00", 0, JUNE + 10 * DAY, "");
		insert("Bike", 120, "00", 1, 0, "");
		Wishlist activity = Robolectric.buildActivity(Wishlist.class).setup().get();
		// Switches to the achieved tab, index 1.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		ListView list = list(activity, 1);
		assertEquals("Clock Ring Watch", names(list));
		// The date uses the tab's own formatter, so the expected text matches whatever format that
		// gives.
		String watchDate = AchievedTab.dateFormatter().format(new Date(JUNE));
		// 40.00 at 0.25 is 160 cigarettes, or 16.0 days.
		assertEquals("Price: 40.00€ Cigarettes: 160 Days: 16.0 " + watchDate, rowText(list, 2));

		menu(activity, R.id.menu_sort);
		latest().clickOnItem(1);
		assertEquals("Watch Clock Ring", names(list));
		// This tab keeps its order in its own "sortingAchieved" file, apart from the wishlist's
		// "sorting".
		assertEquals(1, app.getSharedPreferences("sortingAchieved", 0).getInt("sortingAchieved", -1));

		tap(list, 0);
		// Item 3 opens an editable preview of the share text; OK then offers the ways to share it.
		latest().clickOnItem(3);
		String text = "On " + watchDate + " I unlocked Watch (40.00€): 16.0 days without smoking paid for it.";
		AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(text, ((EditText) shadowOf(preview).getView()).getText().toString());
		preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Way 0 wraps a text intent in a chooser, with the app's signature appended to the text.
		latest().clickOnItem(0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(text + app.getString(R.string.signature),
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void job11_addProductWithWebPicture() throws Exception {
		// Port 0 lets the server pick a free port, which start returns.
		System.setProperty("qualeno.server", "http://localhost:" + communityserver.CommunityServer.start(0) + "/");
		serverUp = true;
		Product activity = Robolectric.buildActivity(Product.class).setup().get();
		activity.findViewById(R.id.btnName).performClick();
		// Name and price go in through their own dialogs, each filled and confirmed by fill().
		fill(R.id.productName_edit, "Green Bike", R.id.category_edit, "Toys");
		activity.findViewById(R.id.btnPrice).performClick();
		fill(R.id.price_edit, "12", R.id.cent_edit, "5");
		// A one-digit cent entry of "5" counts as 50 cents.
		assertEquals("12,50", text(activity, R.id.editPrice));

		// A search that gets no answer says so and shows no results.
		String server = System.getProperty("qualeno.server");
		// The property is saved before this and put back after, so the second search reaches the
		// running server again.
		CommunityTest.unreachable();
		activity.findViewById(R.id.btnPicture).performClick();
		latest().clickOnItem(0);
		// Waits up to 250 rounds of 20 ms, about 5 seconds, for the search's toast, idling each
		// round so that results posted back from the background get handled.
		for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(app.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
		// No browse dialog opened, since only that dialog has btn_choose.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_choose));
		System.setProperty("qualeno.server", server);

		activity.findViewById(R.id.btnPicture).performClick();
		latest().clickOnItem(0);
		Dialog browse = null;
		// The same bounded wait, this time for the dialog that has the choose button.
		for (int i = 0; i < 250 && browse == null; i++) {
			ShadowLooper.idleMainLooper();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d.findViewById(R.id.btn_choose) != null)
				browse = d;
			else
				Thread.sleep(20);
		}
		assertNotNull(browse);
		// Next moves on to the next result before it is chosen; the test expects the chosen
		// picture to be book.png.
		browse.findViewById(R.id.btn_next).performClick();
		browse.findViewById(R.id.btn_choose).performClick();
		// The picture's source is shown as the host it came from.
		assertEquals("localhost", text(activity, R.id.google));
		activity.findViewById(R.id.save).performClick();

		String url = rows("picurl").get(0);
		assertTrue(url.endsWith("/img/book.png"));
		// The row keeps a scale of 150, is not chosen, has no finished flag (null), and stores the
		// picture URL as its key.
		assertEquals("[Green Bike;Toys;12;50;150;0;null;" + url + "]",
				rows("name,category,pricedollar,pricecent,scale,flag_chosen,flag_finished,picurl").toString());
		// The picture was stored under its URL, so it still loads from its file once the cache is
		// emptied.
		assertTrue(stored(url));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void job11_editProductFromWishlistRow() {
		insert("Tea", 3, "05", 0, 0, "");
		Wishlist wishlist = Robolectric.buildActivity(Wishlist.class).setup().get();
		tap(list(wishlist, 0), 0);
		// Item 1 of a row's menu starts ProductEdit with the row's data in the intent.
		latest().clickOnItem(1);
		Intent intent = shadowOf(wishlist).getNextStartedActivity();
		assertEquals(ProductEdit.class.getName(), intent.getComponent().getClassName());

		// The recorded intent is handed to a new ProductEdit, as the system would hand it over.
		ProductEdit activity = Robolectric.buildActivity(ProductEdit.class, intent).setup().get();
		// "05" cents show as 3,05.
		assertEquals("3,05", text(activity, R.id.editPrice));
		activity.findViewById(R.id.btnPrice).performClick();
		fill(R.id.price_edit, "7", R.id.cent_edit, "25");
		// One press of plus raises the scale from 150 to 160.
		activity.findViewById(R.id.scalePlus).performClick();
		activity.findViewById(R.id.save).performClick();
		assertEquals("[Tea;7;25;160]", rows("name,pricedollar,pricecent,scale").toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void saveChecksNameThenPriceAndKeepsThePriceOverRecreation() {
		ActivityController<Product> controller = Robolectric.buildActivity(Product.class).setup();
		Product activity = controller.get();
		activity.findViewById(R.id.btnPicture).performClick();
		// Even the picture menu asks for a name first.
		latest().clickOnItem(0);
		assertEquals(app.getString(R.string.failureProductName), ShadowToast.getTextOfLatestToast());
		// Reset so that the next assert sees a new toast and not the one above.
		ShadowToast.reset();
		activity.findViewById(R.id.save).performClick();
		assertEquals(app.getString(R.string.failureProductName), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.btnName).performClick();
		fill(R.id.productName_edit, "Tea", R.id.category_edit, "");
		// A name alone is not enough; nothing is saved until a price is set.
		activity.findViewById(R.id.save).performClick();
		assertEquals(app.getString(R.string.failurePrice), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows("name").size());

		// turning the device recreates the screen: the price shown is the price saved
		activity.findViewById(R.id.btnPrice).performClick();
		fill(R.id.price_edit, "4", R.id.cent_edit, "2");
		// recreate() destroys and rebuilds the activity; the name and price entered must survive
		// it for the save below.
		activity = controller.recreate().get();
		activity.findViewById(R.id.save).performClick();
		// A cent entry of "2" is stored as 20.
		assertEquals("[Tea;4;20]", rows("name,pricedollar,pricecent").toString());
	}

	@Test
	public void galleryPictureIsStoredUnderNewKeyAndDefaultIconDropsIt() throws Exception {
		Product activity = Robolectric.buildActivity(Product.class).setup().get();
		activity.findViewById(R.id.btnName).performClick();
		fill(R.id.productName_edit, "Car", R.id.category_edit, "");
		activity.findViewById(R.id.btnPrice).performClick();
		fill(R.id.price_edit, "9", R.id.cent_edit, "");
		activity.findViewById(R.id.btnPicture).performClick();
		// Item 2 asks for a picture from the gallery through startActivityForResult.
		latest().clickOnItem(2);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri uri = Uri.parse("content://media/external/images/media/1");
		// The content resolver serves the stub PNG for the picked URI.
		shadowOf(app.getContentResolver()).registerInputStream(uri,
				new FileInputStream("stubs/communityserver/red-car.png"));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		activity.findViewById(R.id.save).performClick();
		String key = rows("picurl").get(0);
		// A gallery picture is stored under a new 30-character key of digits and lower-case
		// letters, not under its URI.
		assertTrue(key.matches("[0-9a-z]{30}"));
		assertTrue(stored(key));

		// edit it: the default icon replaces the stored picture, which is deleted
		Wishlist wishlist = Robolectric.buildActivity(Wishlist.class).setup().get();
		tap(list(wishlist, 0), 0);
		latest().clickOnItem(1);
		ProductEdit edit = Robolectric.buildActivity(ProductEdit.class,
				shadowOf(wishlist).getNextStartedActivity()).setup().get();
		edit.findViewById(R.id.btnPicture).performClick();
		// Item 3 picks the default icon, which empties picurl; the empty cent entry was saved as
		// "00".
		latest().clickOnItem(3);
		edit.findViewById(R.id.save).performClick();
		assertEquals("[Car;9;00;]", rows("name,pricedollar,pricecent,picurl").toString());
		assertFalse(stored(key));
	}

	@Test
	public void wishlistRowActionsDeleteResetAndAdd() throws Exception {
		// Bike is chosen and unlocked; Coffee has a picture stored under "pic".
		insert("Bike", 120, "00", 1, JUNE, "");
		insert("Coffee", 3, "50", 0, 0, "pic");
		insert("Tea", 3, "05", 0, 0, "");
		insert("Watch", 40, "00", 0, JUNE, "");
		// Sort choice 2, read from the "sorting" file when the screen starts.
		app.getSharedPreferences("sorting", 0).edit().putInt("sorting", 2).commit();
		storePicture("pic");
		Wishlist activity = Robolectric.buildActivity(Wishlist.class).setup().get();
		ListView list = list(activity, 0);
		// The chosen Bike stays on this tab although it is unlocked; Watch, unlocked but not
		// chosen, does not.
		assertEquals("Bike Coffee Tea", names(list));
		assertNotNull(((ImageView) row(list, 1).findViewById(R.id.icon)).getDrawable());
		// The status is the last word of the row text.
		assertEquals("Unlocked", rowText(list, 0).replaceAll(".* ", ""));

		tap(list, 1);
		// Item 0 deletes the row and its picture file.
		latest().clickOnItem(0);
		assertEquals("Bike Tea", names(list));
		assertFalse(stored("pic"));

		tap(list, 0);
		// The chosen, unlocked Bike offers four actions; item 3 resets it, clearing its finished
		// flag while it stays chosen.
		assertEquals(4, latest().getItems().length);
		latest().clickOnItem(3);
		assertEquals("[Bike;1;0, Tea;0;null, Watch;0;1]", rows("name,flag_chosen,flag_finished").toString());
		tap(list, 0);
		// After the reset only two actions remain.
		assertEquals(2, latest().getItems().length);

		// Index 2 lies past the two product rows, on the list's footer, which opens Product to add
		// one.
		row(list, 2).performClick();
		assertEquals(Product.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		menu(activity, R.id.menu_add);
		assertEquals(Product.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void achievedRowActionsDeleteResetEditAndShare() throws Exception {
		insert("Watch", 40, "00", 0, JUNE, "pic");
		insert("Ring", 15, "05", 0, JUNE, "");
		insert("Clock", 25, "00", 0, JUNE, "");
		storePicture("pic");
		Wishlist activity = Robolectric.buildActivity(Wishlist.class).setup().get();
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		ListView list = list(activity, 1);

		// Deleting Watch, third by name, removes its picture from both the cache and its file.
		tap(list, 2);
		latest().clickOnItem(0);
		assertFalse(ImageLoader.cache.containsKey("pic") || stored("pic"));
		tap(list, 0);
		// Resetting Clock clears its finished flag, so it leaves this tab.
		latest().clickOnItem(2);
		assertEquals("Ring", names(list));
		assertEquals("[Clock;0, Ring;1]", rows("name,flag_finished").toString());

		tap(list, 0);
		latest().clickOnItem(1);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProductEdit.class.getName(), edit.getComponent().getClassName());
		// The cents "05" travel as the int 5.
		assertEquals(5, edit.getIntExtra("priceCent", -1));

		String text = "On " + AchievedTab.dateFormatter().format(new Date(JUNE))
				+ " I unlocked Ring (15.05€): 6.02 days without smoking paid for it.";
		// Way 1 hands the text to Help; way 2 hands it to ShareOnFacebook with the signature
		// appended.
		share(list, 1);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(Help.class.getName(), help.getComponent().getClassName());
		assertEquals(text, help.getStringExtra("share"));
		share(list, 2);
		Intent facebook = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareOnFacebook.class.getName(), facebook.getComponent().getClassName());
		assertEquals(text + app.getString(R.string.signature), facebook.getStringExtra("facebookMessage"));
	}

	private void share(ListView list, int way) {
		tap(list, 0);
		// Item 3 opens the share preview; its OK button then lists the ways to share.
		latest().clickOnItem(3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		latest().clickOnItem(way);
	}

	/** A picture file under key, stored the way ProductEdit stores a camera picture. */
	private void storePicture(String key) throws Exception {
		// Uses the QualeNo folder on external storage when that is mounted, else the app's cache
		// folder.
		File dir = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)
				? new File(android.os.Environment.getExternalStorageDirectory(), "QualeNo") : app.getCacheDir();
		dir.mkdirs();
		// Copied under the name "imageCamera", then renamed to key by ImageLoader.
		Files.copy(Paths.get("stubs/communityserver/book.png"), new File(dir, "imageCamera").toPath());
		new ImageLoader(app).renamePicture(key, "imageCamera");
	}

	/** Whether the picture of key loads into the emptied cache from its file. */
	private boolean stored(String key) {
		// Emptied first so the answer comes from the file and not from a cached bitmap; the cache
		// is left empty afterwards.
		ImageLoader.cache.clear();
		new ImageLoader(app).loadImageInCache(key);
		return ImageLoader.cache.containsKey(key);
	}

	private void insert(String name, int dollar, String cent, int chosen, long unlocked, String pic) {
		DBAdapter db = new DBAdapter(app).open();
		// Every inserted row gets a scale of 150 and an empty category.
		long id = db.insertProduct(name, "", pic, 150, "", dollar, cent, chosen);
		// Zero means not unlocked; any other value marks the row finished and gives it that unlock
		// time.
		if (unlocked != 0) {
			db.updateFinishedFlag(id, 1);
			db.updateDate(id, unlocked);
		}
		db.close();
	}

	/** The columns of every row by name, each row as "a;b;c". */
	private List<String> rows(String columns) {
		DBAdapter db = new DBAdapter(app).open();
		// Rows come sorted by name, so the results have a stable order.
		Cursor c = db.getAllProducts(null, "name");
		List<String> list = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (String column : columns.split(","))
				row.append(row.length() > 0 ? ";" : "").append(c.getString(c.getColumnIndex(column)));
			list.add(row.toString());
		}
		c.close();
		db.close();
		return list;
	}

	private static void menu(Activity activity, int id) {
		// Runs the options item with that id without opening the menu.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		ShadowLooper.idleMainLooper();
	}

	private static ShadowAlertDialog latest() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void fill(int id1, String text1, int id2, String text2) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(id1)).setText(text1);
		((EditText) d.findViewById(id2)).setText(text2);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static ListView list(Wishlist activity, int tab) {
		// Idling first lets the pager attach its tab fragments, which are found by the tag
		// "android:switcher:<pager id>:<tab>".
		ShadowLooper.idleMainLooper();
		return (ListView) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView().findViewById(R.id.wishlist);
	}

	private static View row(ListView list, int i) {
		ShadowLooper.idleMainLooper();
		// Builds a new row view from the adapter's current data on each call; no view is reused.
		return list.getAdapter().getView(i, null, list);
	}

	private static void tap(ListView list, int i) {
		// The item id comes from the adapter at that position, as a real tap would pass it.
		list.performItemClick(row(list, i), i, list.getItemIdAtPosition(i));
	}

	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		// The count stops before the footer views, so only product rows are named.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
			names.append(i > 0 ? " " : "").append(((TextView) row(list, i).findViewById(R.id.label)).getText());
		return names.toString();
	}

	/** Price, cigarettes, days and status of a row. */
	private static String rowText(ListView list, int i) {
		StringBuilder s = new StringBuilder();
		for (int id : new int[] { R.id.price, R.id.cigs, R.id.days, R.id.status })
			s.append(' ').append(((TextView) row(list, i).findViewById(id)).getText());
		// trim drops the leading space, and the trailing one when the status is empty.
		return s.toString().trim();
	}
}
