/*
 * Lists the products whose flag_finished column is '1' and shows, for each, its date, its total
 * price and that price as a number of cigarettes and of smoking days, using figures from the
 * default preferences. onStart reads the sort choice and currency settings, queries DBAdapter and
 * copies each cursor row into parallel lv_ arrays indexed by list position, which IconicAdapter
 * reads when drawing rows. listupdate repeats that query after a delete, a reset or a new sort. A
 * tap on a row copies its values into fields and opens an action dialog to delete, edit, reset or
 * share the product. The menu opens a sort dialog whose choice is kept under "sortingAchieved".
 */
package com.QualeNo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AchievedTab extends SherlockFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Title of the tab
	 */
	public static final String EXTRA_TITLE = "Achieved Products";

	/**
	 * Bound to R.id.wishlist in onStart, so listupdate needs onStart to have run first; it is
	 * reached only from dialogs opened later.
	 */
	ListView listView;
	DBAdapter db;
	/**
	 * Cursor over the finished products in the current sort order. onStart and listupdate replace
	 * it; onStop and the start of listupdate close it.
	 */
	private Cursor c;
	/**
	 * Set by onItemClick from ar_index, the row's column 0; delete, reset and edit use it as the
	 * database key.
	 */
	private int index;// Database Table index
	private int scale;// Scaled 1-4
	/**
	 * Filled by onItemClick from the tapped row and read later by the dialog callbacks.
	 * symbol_before and symbol_after come from preferences, and cigPerDay stays a string that is
	 * parsed at each use.
	 */
	private String productName, productCategory, pictureUrl, symbol_before,
			symbol_after, price_cent, cigPerDay;

	/**
	 * Position of the last tapped row. listupdate scrolls back to it, the sort dialog resets it to
	 * 0, and the share texts use it to index lv_priceComplete and lv_dateInMillis.
	 */
	private int price_euro, listPosition;
	/**
	 * Shared by row drawing and sharing: getView overwrites it for every row it draws, so the
	 * share branch computes it again for the tapped row before any share text is built.
	 */
	private double daysTotal;
	/**
	 * Set in the share branch to the tapped product's date; the nested share callbacks and
	 * threadPostToFb read it later.
	 */
	private Calendar calender;
	private ImageLoader imageLoader;

	// SORTING
	private SharedPreferences preferences;
	/**
	 * Sort mode: 0 by name, 1 by date, 2 by price ascending, 3 by price descending. The values
	 * match the item order of the sort dialog.
	 */
	private int SORTING;

	// Wegen den Preis
	private float costPerCig;

	// list_wunschliste - Leben kommt in die Bude
	Integer[] lv_scale, lv_price, lv_freigeschaltet, ar_index;
	/**
	 * Parallel arrays: element i of each holds cursor row i, which is also list position i.
	 */
	String[] lv_pictureUrl, lv_name, lv_category, lv_priceCent;
	/**
	 * Whole price plus cents/100, e.g. 12 and "50" give 12.5.
	 */
	Double[] lv_priceComplete;
	/**
	 * Date of achievement in milliseconds, read from column 9.
	 */
	Long[] lv_dateInMillis;
	ImageButton btn_sortProducts, btn_newProduct;

	// Preis reduzieren
	DecimalFormat df = new DecimalFormat("0.00");

	/**
	 * get Datebase data into panel, so that one can refresh without exiting app
	 */

	public void listupdate() {

		// Open DB
		db.open();

		// The cursor of the previous list is closed before a new one is taken.
		c.close();
		// With the old cursor closed, the field is emptied before the query for the current
		// SORTING refills it.
		c = null;

		// The price sorts order by pricedollar first, so pricecent only breaks ties between equal
		// whole amounts.
		if (SORTING == 0)
			c = db.getAllProducts("flag_finished = '1'", "name ASC");
		else if (SORTING == 1)
			c = db.getAllProducts("flag_finished = '1'", "dateAsMillis ASC");
		else if (SORTING == 2)
			c = db.getAllProducts("flag_finished = '1'", "pricedollar ASC, pricecent ASC");
		else if (SORTING == 3)
			c = db.getAllProducts("flag_finished = '1'", "pricedollar DESC, pricecent DESC");

		// Every array gets exactly the row count, so positions 0 to count-1 line up across all of
		// them; zero rows give an empty list.
		lv_pictureUrl = new String[c.getCount()];
		lv_scale = new Integer[c.getCount()];
		lv_name = new String[c.getCount()];
		lv_category = new String[c.getCount()];
		lv_price = new Integer[c.getCount()];
		lv_priceCent = new String[c.getCount()];
		ar_index = new Integer[c.getCount()];
		lv_freigeschaltet = new Integer[c.getCount()];
		lv_priceComplete = new Double[c.getCount()];
		lv_dateInMillis = new Long[c.getCount()];

		// MOVE After First
		int i = 0;
		// moveToFirst and count steps of moveToNext read each row once. Column 0 fills ar_index, 1
		// the name, 2 the picture URL, 3 the scale, 4 the whole price, 6 the category, 7 the cents
		// text, 8 lv_freigeschaltet and 9 the date.
		c.moveToFirst();
		while (i < c.getCount()) {
			lv_freigeschaltet[i] = c.getInt(8);

			lv_scale[i] = c.getInt(3);
			lv_name[i] = c.getString(1);
			lv_category[i] = c.getString(6);
			lv_pictureUrl[i] = c.getString(2);
			lv_price[i] = c.getInt(4);
			lv_priceCent[i] = c.getString(7);
			lv_dateInMillis[i] = c.getLong(9);
			// The cents are stored as text and parsed here, e.g. "05" with whole price 3 gives
			// 3.05; text that isn't a number throws NumberFormatException.
			lv_priceComplete[i] = Double.parseDouble(lv_priceCent[i]) / 100
					+ lv_price[i];
			ar_index[i] = c.getInt(0);

			i++;
			c.moveToNext();
		}

		// A new adapter is needed because the adapter takes lv_pictureUrl when it is built, and lv_pictureUrl was
		// just replaced.
		listView.setAdapter(new IconicAdapter(getActivity()));

		// The rows are already copied into the arrays, so the database can close while c stays
		// open until the next listupdate or onStop. The list then scrolls back to listPosition.
		db.close();
		
		//remember last position
		listView.setSelection(listPosition);
		
	}

	/**
	 * Closes the cursor that onStart opened; the next onStart opens a new one.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Cursor schließen
		c.close();
		
	}

	@Override
	public void onStart() {
		// The whole load runs at every start, so changes made in ProductEdit or Product show up
		// when this tab comes back.
		super.onStart();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getBaseContext());

		// The sort choice lives in its own private preference file, apart from the default
		// preferences; when it is absent it is 0, sort by name.
		preferences = getActivity().getSharedPreferences("sortingAchieved", Context.MODE_PRIVATE);
		SORTING = preferences.getInt("sortingAchieved", 0);

		// Symbolische
		// Gedoens......................................
		String positionOfSymbolString = prefs.getString(
				"positionOfSymbolPref", "0");
		// Cast zu Integer und gut ist
		int positionOfSymbolInt = Integer.parseInt(positionOfSymbolString);

		// Wenn 0 oder erster Start
		if (positionOfSymbolInt == 0) {
			// A positionOfSymbolPref of "0", or none at all, puts the currency after the amount;
			// any other number puts it before. One symbol is always empty, so format strings can
			// fill both slots.
			symbol_after = prefs.getString("currencyPref", "€");
			symbol_before = "";
		} else {
			symbol_before = prefs.getString("currencyPref", "€");
			symbol_after = "";
		}
		// ...........................................................
		// Deko beendet hahah

		// Erzeuge Objekt, welches eine Brutto Zigarette repräsentiert
		// Erst muss der Preis pro Packung und
		// die Anzahl an Zigaretten pro Packung dafür ermittelt werden
		// Danach wird es in dem entsprechenden Object gespeichert
		// und ruckizucki verfügbar
		String costPerPack = prefs.getString("editPricePref", "5");
		String cigPerPack = prefs.getString("editCpPPref", "20");
		cigPerDay = prefs.getString("editCpDPref", "10");
		// A pack price of "5" and a count of "20" give 0.25 per cigarette; a value that isn't a
		// number throws NumberFormatException here.
		costPerCig = Float.parseFloat(costPerPack)
				/ Integer.parseInt(cigPerPack);

		// DATABASE
		db = new DBAdapter(getActivity());

		imageLoader = new ImageLoader(this.getActivity().getApplicationContext());

		// Arrays mit 0 groesse
		lv_scale = new Integer[0];
		lv_pictureUrl = new String[] { "" };
		lv_name = new String[] { "" };
		lv_category = new String[] { "" };
		lv_price = new Integer[0];
		lv_priceCent = new String[0];
		ar_index = new Integer[0];
		lv_freigeschaltet = new Integer[0];
		lv_priceComplete = new Double[0];
		lv_dateInMillis = new Long[0];

		// HOLE EINTRAEGE
		db.open();

		// Same query and row copy as listupdate, run for the first display.
		c = null;

		if (SORTING == 0)
			c = db.getAllProducts("flag_finished = '1'", "name ASC");
		else if (SORTING == 1)
			c = db.getAllProducts("flag_finished = '1'", "dateAsMillis ASC");
		else if (SORTING == 2)
			c = db.getAllProducts("flag_finished = '1'", "pricedollar ASC, pricecent ASC");
		else if (SORTING == 3)
			c = db.getAllProducts("flag_finished = '1'", "pricedollar DESC, pricecent DESC");

		lv_pictureUrl = new String[c.getCount()];
		lv_scale = new Integer[c.getCount()];
		lv_name = new String[c.getCount()];
		lv_category = new String[c.getCount()];
		lv_price = new Integer[c.getCount()];
		lv_priceCent = new String[c.getCount()];
		ar_index = new Integer[c.getCount()];
		lv_freigeschaltet = new Integer[c.getCount()];
		lv_priceComplete = new Double[c.getCount()];
		lv_dateInMillis = new Long[c.getCount()];

		// MOVE After First
		int i = 0;
		c.moveToFirst();
		while (i < c.getCount()) {
			lv_freigeschaltet[i] = c.getInt(8);

			lv_scale[i] = c.getInt(3);
			lv_name[i] = c.getString(1);
			lv_category[i] = c.getString(6);
			lv_pictureUrl[i] = c.getString(2);
			lv_price[i] = c.getInt(4);
			lv_priceCent[i] = c.getString(7);
			lv_dateInMillis[i] = c.getLong(9);
			lv_priceComplete[i] = Double.parseDouble(lv_priceCent[i]) / 100
					+ lv_price[i];
			ar_index[i] = c.getInt(0);

			i++;
			c.moveToNext();
		}

		// The database closes as soon as the arrays are filled; the adapter reads only the arrays.
		db.close();

		// Datenbank.......................................
		listView = (ListView) getView().findViewById(R.id.wishlist);
		listView.setAdapter(new IconicAdapter(getActivity()));
		// Row taps arrive in onItemClick of this fragment.
		listView.setOnItemClickListener(this);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu isn't called and the sort and add items don't appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.wishlist, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home finishes the host activity; after the switch every item is still passed on to
			// super.
			getActivity().finish();
			System.out.println("back");
			break;
		case R.id.menu_sort:
			createDialog(2);
			break;

		case R.id.menu_add:
			// Opens Product to add an entry; the next onStart loads whatever it stored.
			intent = new Intent(getActivity(), Product.class);
			startActivity(intent);
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * Override for ListView Click Events! Here we get to the Product Data.
	 */
	@Override
	public void onItemClick(AdapterView parentview, View childview, int position, long id) {

		// The row's values are copied into fields because the dialog callbacks run later and read
		// them from there.
		index = ar_index[position];
		scale = lv_scale[position];
		productName = lv_name[position];
		pictureUrl = lv_pictureUrl[position];
		productCategory = lv_category[position];
		price_euro = lv_price[position];
		price_cent = lv_priceCent[position];
		
		//for remembering
		listPosition = position;

		createDialog(1);
		
	}
	
	

	/**
	 * Dialog , liefert die verschiednen Moeglichkeiten die nun zur Auswahl
	 * stehen / Tran
	 * 
	 * @param id
	 *            ID des Dialogs 1 : PopUp für Einzelne Datesatz-Konfiguration
	 *            2:PopUp für Sortieren
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("SimpleDateFormat")
	protected void createDialog(int id) {
		// 1 opens the action dialog for the tapped row and 2 the sort dialog; any other id does
		// nothing.
		switch (id) {
		case 1:

			// This order fixes the index the listener gets: 0 delete, 1 edit, 2 reset, 3 share.
			final CharSequence[] items = { getString(R.string.delete),
					getString(R.string.edit), getString(R.string.resetting),
					getString(R.string.statistic_share) };

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(productName);
			builder.setPositiveButton(getString(R.string.abort),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.cancel();
						}
					});
			builder.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// 4 Eintraege - 0 Delete : 1 Edit : 2 Resetten : 3 Teilen

					// 0 Delete this one
					if (item == 0) {

						db.open();
						// Deletes by the row id taken from column 0, not by list position.
						db.deleteProduct(index);
						db.close();

						// delete the image from cache
						imageLoader.deleteImage(pictureUrl);

						// Refresh List and Remove 1
						listupdate();

						// productName still holds the deleted product's name, because listupdate
						// doesn't touch the click fields.
						Toast.makeText(
								getActivity()
										.getApplicationContext(),
								productName + " "
										+ getString(R.string.deleted),
								Toast.LENGTH_LONG).show();
						// 2 Reset to not achieved
					} else if (item == 2) {

						db.open();
						// A finished flag of 0 makes the row fail the flag_finished = '1' filter,
						// so listupdate drops it from this list.
						db.updateFinishedFlag(index, 0);
						db.close();

						// Refresh List and Remove 1
						listupdate();
						// 1 Load to Product Edit Activity
					} else if (item == 1) {
						Intent intentProductEdit = new Intent(
								getActivity(),
								ProductEdit.class);
						// ProductEdit receives the row's values; priceCent is sent as an int, so
						// "05" arrives as 5.
						intentProductEdit.putExtra("productName",
								productName);
						intentProductEdit.putExtra("productCategory",
								productCategory);
						intentProductEdit.putExtra("pictureUrl",
								pictureUrl);
						intentProductEdit.putExtra("priceEuro",
								price_euro);
						intentProductEdit.putExtra("priceCent",
								Integer.parseInt(price_cent));
						intentProductEdit.putExtra("scale", scale);
						intentProductEdit.putExtra("id", index);

						startActivity(intentProductEdit);
					} else if (item == 3) {
						// Days = total price / (cigarettes per day × price per cigarette), e.g.
						// 12.5 / (10 × 0.25) = 5 days.
						calender = Calendar.getInstance();
						calender.setTimeInMillis(lv_dateInMillis[listPosition]);

						// Days of the selected product
						daysTotal = lv_priceComplete[listPosition]
								/ (Integer.parseInt(cigPerDay) * costPerCig);

						// The text is shown in an editable field, but the share choices below
						// format it again from the fields instead of reading this EditText.
						EditText share = new EditText(getActivity());
						// Math.round(x * 100.0) / 100.0 keeps two decimals, e.g. 5.126 becomes
						// 5.13.
						share.setText(String.format(getResources()
								.getString(R.string.cb_product), dateFormatter()
								.format(calender.getTime()), productName,
								df.format(lv_priceComplete[listPosition]),
								symbol_after, Math.round(daysTotal * 100.0)/ 100.0,
								symbol_before));

						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								getActivity())
								.setTitle(
										getString(R.string.share_your_status))
								.setView(share)
								.setNegativeButton(
										getString(R.string.abort),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {

											}
										})
								.setPositiveButton(
										getString(R.string.statistic_share),
										new DialogInterface.OnClickListener() {
											@SuppressLint("NewApi")
											@Override
											/**
											 * Hier startet das
											 * Dialog-Management
											 * für die Auswahl
											 * der
											 * Teilen-Alternativen
											 */
											public void onClick(
													DialogInterface dialog,
													int id) {

												// 0 opens the system app chooser, 1 opens Help with
												// the text, 2 posts to Facebook through
												// threadPostToFb.
												final CharSequence[] items = {
														getString(R.string.select_application),
														getString(R.string.copy2clipboard),
														"Facebook" };

												AlertDialog.Builder alert_dialog_statistik_spinner = new AlertDialog.Builder(
														getActivity());
												alert_dialog_statistik_spinner
														.setItems(
																items,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int whichButton) {

																		// Share with App
																		if (whichButton == 0) {
																			// The signature is added for app sharing and for
																			// Facebook, but not for the Help path.
																			share("Get Rich or Die Smoking",
																					String.format(
																							getResources()
																									.getString(
																											R.string.cb_product),
																							dateFormatter()
																									.format(calender
																											.getTime()),
																							productName,
																							df.format(lv_priceComplete[listPosition]),
																							symbol_after,
																							Math.round(daysTotal
																									* 100.0)
																									/ 100.0,
																							symbol_before)
																							+ getString(R.string.signature));
																			
																			// share with clip
																		} else if (whichButton == 1) {

																			// Help gets the text under the "share" extra,
																			// without the signature.
																			Intent intent = new Intent(
																					getActivity(),
																					Help.class);
																			intent.putExtra(
																					"share",
																					String.format(
																							getResources()
																									.getString(
																											R.string.cb_product),
																							dateFormatter()
																									.format(calender
																											.getTime()),
																							productName,
																							df.format(lv_priceComplete[listPosition]),
																							symbol_after,
																							Math.round(daysTotal
																									* 100.0)
																									/ 100.0,
																							symbol_before));
																			startActivity(intent);
																			
																			//share with Facebook		
																			
																		} else if (whichButton == 2) {

																			threadPostToFb();

																		}
																	}
																}).show();
											}

										});

						alertDialog.show();
					}
				}
			});

			// The built dialog is discarded; show() builds and shows its own dialog.
			builder.create();
			builder.show();

			break;
		case 2:
			// Item positions match the SORTING values 0 to 3.
			final CharSequence[] points = { getString(R.string.alphabetic),
					getString(R.string.dateOfAchievement), getString(R.string.priceUp), getString(R.string.priceDown)};

			AlertDialog.Builder builderRating = new AlertDialog.Builder(
					getActivity());
			builderRating.setTitle(getString(R.string.sortProducts));
			builderRating.setPositiveButton(getString(R.string.abort),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.cancel();
						}
					});
			// The current SORTING is shown as the checked item.
			builderRating.setSingleChoiceItems(points, SORTING,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int item) {

							// Alphabetisch
							if (item == 0) {
								// commit() writes at once, so the next onStart reads the new
								// choice.
								preferences.edit()
										.putInt("sortingAchieved", 0).commit();
								SORTING = 0;
								// Preis
							} else if (item == 2) {
								preferences.edit()
										.putInt("sortingAchieved", 2).commit();
								SORTING = 2;
								// Preis
							} else if (item == 3) {
								preferences.edit()
										.putInt("sortingAchieved", 3).commit();
								SORTING = 3;

								// eingetragene Datum
							} else if (item == 1) {
								preferences.edit()
										.putInt("sortingAchieved", 1).commit();
								SORTING = 1;
							}

							// Liste hübsch machen
							listPosition = 0;
							// The position goes back to 0 so the newly sorted list starts at the
							// top; listupdate queries with the new SORTING.
							listupdate();

							dialog.cancel();

						}
					});
			builderRating.create();
			builderRating.show();

			break;

		default:
			break;
		}
	}

	/**
	 * Maximale nutzung deutscher Zeitzeichen - Sowie im Ami-Land
	 * 
	 * @return Datum-Format
	 * 
	 */
	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat dateFormatter() {
		// A new instance is made at each call. The pattern gives a two-digit day, a dot, the month
		// abbreviated in the default locale and a four-digit year.
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMM yyyy");
		return dateFormat;
	}

	/**
	 * Sharesharrereihper dieser (Meme)
	 * 
	 * @param subject
	 * @param text
	 */
	private void share(String subject, String text) {
		// Plain-text send intent; createChooser shows the picker even when a default app is set.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent,
				getString(R.string.share_with)));
	}

	/**
	 * On Facebook posten
	 */

	void threadPostToFb() {

		// Falls keine Verbindung besteht
		if (!isNetworkAvailable()) {
			// With no active network only a toast appears and ShareOnFacebook isn't started.
			Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.failureInternet), Toast.LENGTH_LONG)
					.show();

		} else {
			// Export to FB now

			Intent postOnFacebookWallIntent = new Intent(getActivity(),
					ShareOnFacebook.class);
			// Uses calender, daysTotal and listPosition as the share branch set them, so this
			// depends on that branch having run first.
			postOnFacebookWallIntent.putExtra("facebookMessage",
					String.format(getResources().getString(R.string.cb_product),
							dateFormatter().format(calender.getTime()),
							productName, df.format(lv_priceComplete[listPosition]),
							symbol_after, Math.round(daysTotal * 100.0) / 100.0,
							symbol_before)
							+ getString(R.string.signature));
			startActivity(postOnFacebookWallIntent);

		}

	}

	/**
	 * Überprüft, ob Netzwerk vorhanden ist.
	 * 
	 * @return true, wenn ein aktives Netzwerk vorhanden ist
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Any active network info counts as available.
		return networkInfo != null;
	}

	/**
	 * Row count comes from lv_pictureUrl, so every other lv_ array must be at least as long as lv_pictureUrl.
	 */
	class IconicAdapter extends ArrayAdapter<Object> {
		Activity context;

		IconicAdapter(Activity context) {
			// super receives lv_pictureUrl, which sets the row count. The other arrays are read
			// from the outer fields each time a row is drawn.
			super(context, R.layout.wishlist_row, lv_pictureUrl);
			this.context = context;
		}

		/**
		 * ListView Adapter - Eintreag bekommt Umsatz
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated for every call; convertView isn't reused.
			View row = inflater.inflate(R.layout.wishlist_row, null);

			TextView tv = (TextView) row.findViewById(R.id.label);
			tv.setText(lv_name[position]);// Item's Name

			// Hakerl / ALt EIntrag zu erledigt
			ImageView iv = (ImageView) row.findViewById(R.id.check);
			// Every row gets the check mark, since this list holds only finished products.
			iv.setImageResource(R.drawable.check);

			// Date!
			Calendar calender = Calendar.getInstance();
			calender.setTimeInMillis(lv_dateInMillis[position]);

			// Bitteinsetzen - WANN
			tv = (TextView) row.findViewById(R.id.status);
			tv.setText(dateFormatter().format(calender.getTime()));

			// Complete Amount
			tv = (TextView) row.findViewById(R.id.price);
			// The empty symbol string drops out, so only one side shows the currency.
			tv.setText(String.format(getResources().getString(
					R.string.wishlist_price), symbol_before,
					df.format(lv_priceComplete[position]), symbol_after));

			// Complete Cigarette Amount
			double todoCigaretts;

			// Cigarettes = price / price per cigarette, rounded up: 12.5 / 0.25 = 50 gives 50, and
			// 12.6 / 0.25 = 50.4 gives 51.
			todoCigaretts = lv_priceComplete[position] / costPerCig;

			int cigs = (int) Math.ceil(todoCigaretts);

			tv = (TextView) row.findViewById(R.id.cigs);
			tv.setText(getString(R.string.wishlist_cigarettes) + ": " + cigs);

			// konstant bleiben, da verständlicher
			daysTotal = lv_priceComplete[position]
					/ (Integer.parseInt(cigPerDay) * costPerCig);

			// Days
			tv = (TextView) row.findViewById(R.id.days);
			// Days are shown to two decimals using the outer daysTotal field, which each drawn row
			// overwrites.
			tv.setText(getString(R.string.wishlist_days) + ": "
					+ Math.round(daysTotal * 100.0) / 100.0);

			/**
			 * Get picture Footage
			 */

			if (!lv_pictureUrl[position].equals("")) {

				// hier im ifull sdcard lesen mit dem thread und speichern
				if (!ImageLoader.cache.containsKey(lv_pictureUrl[position])) {
					// Only non-empty URLs that aren't yet in the shared static cache are asked
					// for.
					imageLoader.loadImageInCache(lv_pictureUrl[position]);
				}

			}

			// The icon is set only when the cache already holds the bitmap; otherwise the layout's
			// default stays until the row is drawn again.
			if (ImageLoader.cache.containsKey(lv_pictureUrl[position])&& !lv_pictureUrl[position].equals("")) {

				iv = (ImageView) row.findViewById(R.id.icon);
				iv.setImageBitmap(ImageLoader.cache.get(lv_pictureUrl[position]));
			}

			return (row);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment system attaches the returned view to the
		// container.
		View view = inflater.inflate(R.layout.wishlist_layout, container,
				false);

		return view;
	}
	
	
	/**
	 * TAB Handler
	 * 
	 * @return Bundle mit dem Titel
	 */
	public static Bundle createBundle(String title) {
		Bundle bundle = new Bundle();
		// The title is stored under the EXTRA_TITLE constant as its key.
		bundle.putString(EXTRA_TITLE, title);
		return bundle;
	}

}
