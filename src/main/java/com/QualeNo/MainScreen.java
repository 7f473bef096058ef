/*
 * Main dashboard activity that turns the stored quit date and smoking habits into money saved and
 * progress toward one chosen reward product from the product table reached through DBAdapter.
 * onStart() calls update() each time the screen becomes visible. update() reads the default
 * preferences, sums the prices of unlocked products and loads the chosen product. It then fills
 * the labels, the image size and the progress overlay, and keeps results such as days,
 * numNonSmoked, millisToGo and freigeschaltet in fields. The click handlers set up in onCreate()
 * and the relapse menu entry read those fields, so their dialogs reflect the last update() pass;
 * onStop() sends a broadcast so a widget can refresh.
 */
package com.QualeNo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainScreen extends SherlockActivity implements View.OnClickListener {
	private Button btn_reached;
	private ImageButton btn_wishlist;
	private ImageButton btn_settings;
	private ImageButton btn_help;
	private ImageButton prefBtn;
	private ImageButton imgBtn;

	/**
	 * Cigarettes not smoked since the quit time, set in update(); once a product is chosen, the
	 * stored relapse count is subtracted from it there.
	 */
	private double nonSmoked=0;
	/**
	 * Copy of nonSmoked taken before relapses are subtracted; the relapse dialog uses it as the
	 * upper bound for the total relapse count.
	 */
	private double numNonSmoked=0;

	private String symbol_before;
	private String symbol_after;
	private String productName;
	private int price;
	private String priceCent;
	private double price_complete;
	/**
	 * Row id (column 0) of the chosen product; the unlock button writes the finished flag and date
	 * back under this id.
	 */
	private int chosenProductIndex;
	private String imageUrl;
	/**
	 * Finished flag (column 8) of the chosen product; 1 means unlocked, which switches the
	 * calendar dialog and the progress display.
	 */
	private int freigeschaltet;
	/**
	 * Column 9 of the chosen row; when freigeschaltet is 1 the calendar button shows this instant.
	 */
	private long dateInMillis;
	/**
	 * Milliseconds still needed to save the chosen product's price at the configured daily rate,
	 * computed in update().
	 */
	private long millisToGo;
	/**
	 * Whole days since the quit time; stays 0 until a full day has passed, which makes the relapse
	 * dialog warn instead of counting.
	 */
	private long days=0;
	/**
	 * Sum of the prices of all rows whose finished flag is 1, rounded to cents; this money counts
	 * as already spent.
	 */
	private double moneyOfEnabledProducts;
	/**
	 * Column 3 of the chosen row; update() sets the product image height to this value plus 50
	 * pixels.
	 */
	private int scale;

	/**
	 * Formats amounts with exactly two decimals, e.g. 3.5 gives "3.50"; the separator follows the
	 * default locale.
	 */
	DecimalFormat df= new java.text.DecimalFormat("0.00");

	/**
	 * Scratch values for the loop in update() that takes unlocks back when savings fall short.
	 */
	private int priceTemp;
	private double price_centTemp;
	private double price_completeTemp;

	ImageView productImage;

	DBAdapter db;

	ImageLoader imageLoader;

	/**
	 * Starts true in onCreate() and is cleared after the first no-product dialog, so that dialog
	 * appears at most once per activity instance even though update() runs on every start.
	 */
	boolean noProductWarning;

	public boolean onCreateOptionsMenu(Menu menu){
		getSupportMenuInflater().inflate(R.menu.mainscreen, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every branch ends at the super call, whose result is returned; the home item just finishes
	 * this activity.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: this.finish();
		break;
		case R.id.menu_relapse:
			//Textfeld für die Genannte Anzahl
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.backfall_layout, null);
			final NumberPicker np = (NumberPicker) textEntryView.findViewById(R.id.cigarettesPicker);
			// Preset to 1 so pressing OK without touching the picker records one cigarette.
			np.setCurrent(1);

			//Alert Dialog erstellen
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.relapse))
			.setView(textEntryView)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					// A relapse is only counted while the quit checkbox is on; with it off, OK
					// does nothing.
					boolean quit = prefs.getBoolean("checkboxQuit",false);
					if(quit){

						//Anzahl der RelapseCigs erhähen:
						SharedPreferences preferences = getSharedPreferences("relapse", Context.MODE_PRIVATE);
						int numRelapse = preferences.getInt("relapse", 0);
						// The count is cumulative: e.g. 3 stored plus 2 picked gives 5, which is
						// only written in the last branch below.
						numRelapse += np.getCurrent();
						// days comes from the last update() pass; before one full day has passed
						// the count is not saved, and the user is offered to turn quitting off and
						// open the settings.
						if(days<1){
							//suppress Warning
							AlertDialog.Builder alt_bld = new AlertDialog.Builder(MainScreen.this);
							alt_bld.setMessage(getString(R.string.warning_less))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.pref_yes),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {	
									// reset checkbox! 
									prefs.edit().putBoolean("checkboxQuit",false).commit();	
									//Go to preferences
									Intent intent = new Intent(MainScreen.this, Preferences.class); 
									startActivity(intent);
								}
							})
							.setNegativeButton(getString(R.string.pref_no),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							AlertDialog alert = alt_bld.create();
							alert.setTitle("WARNING");
							alert.show();
						}
						else if(numRelapse>numNonSmoked){
							//suppress Warning too many non Smoked Cigarettes
							AlertDialog.Builder alt_bld = new AlertDialog.Builder(MainScreen.this);
							alt_bld.setMessage(getString(R.string.warning_toomany))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.pref_yes),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {	
									// reset checkbox! 
									prefs.edit().putBoolean("checkboxQuit",false).commit();	
									//Go to preferences
									Intent intent = new Intent(MainScreen.this, Preferences.class); 
									startActivity(intent);
								}
							})
							.setNegativeButton(getString(R.string.pref_no),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							AlertDialog alert = alt_bld.create();
							alert.setTitle("WARNING");
							alert.show();

						}
						else{
							// Only this branch saves the new count; update() then redraws the
							// screen with the reduced savings.
							preferences.edit().putInt("relapse", numRelapse).commit();
							Toast tst = Toast.makeText(MainScreen.this, R.string.bad_boy, Toast.LENGTH_LONG);
							tst.show();
							update();
						}
					}	

				}
			})
			.setNegativeButton(getString(R.string.abort), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked cancel. Do nothing */
				}
			})
			.show();

			break;
		case R.id.menu_facebook:
			// If no installed activity accepts the intent from getOpenFacebookIntent, a toast is
			// shown instead of letting the exception escape.
			Intent fb_intent = getOpenFacebookIntent(this);
			try {
				startActivity(fb_intent);
			} catch(ActivityNotFoundException e) { 
				Toast.makeText(this, "Facebook not installed", Toast.LENGTH_LONG).show();
			}
			break;	
		case R.id.menu_playstore:
			// The market scheme asks an installed store app to open the listing for this package
			// name.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				Toast tst = Toast.makeText(MainScreen.this, R.string.market_not_installed, Toast.LENGTH_LONG);
				tst.show();
			}
			break;
		case R.id.menu_share:
			// Sends a plain-text subject and store link through the system chooser, so the user
			// picks the target app.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain"); 
			intent.putExtra(Intent.EXTRA_SUBJECT, "Get Rich or Die Smoking - Android App");
			intent.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id=com.QualeNo");
			startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// updates the widget
	protected void onStop() {
		// Broadcast with a custom action and no extras, sent through the application context after
		// the activity stops.
		super.onStop();
		Intent update_widget = new Intent();
		update_widget.setAction("com.qualeno.widget.MY_INTENT_RECEIVER");
		this.getApplicationContext().sendBroadcast(update_widget);    
	}

	protected void onStart() {
		// Running update() on every start makes changes made in the settings, wishlist or product
		// screens show up on return.
		super.onStart();
		update();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The change log dialog is shown only when firstRun() reports true and firstRunEver()
		// reports false.
		ChangeLog cl = new ChangeLog(this);
		if (cl.firstRun() && !cl.firstRunEver())
			cl.getLogDialog().show();
		setContentView(R.layout.main1);


		ActionBar mSupportActionBar = getSupportActionBar();
		mSupportActionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(" Get Rich or Die Smoking");

		noProductWarning = true;

		//Rate this App dialog
		SharedPreferences prefRating;
		prefRating = getSharedPreferences("rateUs", Context.MODE_PRIVATE);
		// The open counter stops growing at 1500, the last listed value. The rating dialog shows
		// only when the counter reaches one of the listed values.
		if(prefRating.getInt("rateUs", 0)<1500){
			int numOpen = prefRating.getInt("rateUs", 0) + 1;
			prefRating.edit().putInt("rateUs", (numOpen)).commit();
			if(numOpen ==15 || numOpen==60 || numOpen==200 || numOpen==1500){
				final AlertDialog.Builder rateDialog = new AlertDialog.Builder(this);
				rateDialog.setIcon(R.drawable.ic_launcher_grod);
				rateDialog.setTitle(getString(R.string.info));
				rateDialog.setCancelable(false);
				rateDialog.setMessage(getString(R.string.pleaseRate));
				rateDialog.setNegativeButton(getString(R.string.abort), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				} );
				rateDialog.setPositiveButton(getString(R.string.rate), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { 
						Uri uri = Uri.parse("market://details?id=" + getPackageName());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(goToMarket);
						} catch (ActivityNotFoundException e) {
							Toast tst = Toast.makeText(MainScreen.this, R.string.market_not_installed, Toast.LENGTH_LONG);
							tst.show();
						}
					}
				});
				rateDialog.create();
				rateDialog.show();
			}
		}

		//Check if tutorial was done
		SharedPreferences preferences = getSharedPreferences("tutorial", Context.MODE_PRIVATE);
		boolean tutorial = preferences.getBoolean("tutorial", false);
		// The flag is only set when the user picks settings here or presses the settings button;
		// choosing later leaves it false, so this dialog returns on the next creation.
		if(tutorial==false){
			// set alert message
			AlertDialog.Builder welcomeDialog = new AlertDialog.Builder(this);
			welcomeDialog.setIcon(R.drawable.ic_launcher_grod);
			welcomeDialog.setTitle(getString(R.string.welcome));
			welcomeDialog.setCancelable(false);
			welcomeDialog.setMessage(getString(R.string.information));
			welcomeDialog.setNegativeButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					preferences.edit().putBoolean("tutorial", true).commit();
					Intent intent = new Intent(MainScreen.this, Preferences.class); 
					startActivity(intent);
				}
			} );
			welcomeDialog.setPositiveButton(getString(R.string.later), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { 
					/* User clicked do Tutorial later */
				}
			});
			welcomeDialog.show();
		}


		// Calendar
		imgBtn = (ImageButton) findViewById(R.id.calendar);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				// When unlocked, the stored unlock instant is shown; otherwise now plus millisToGo
				// in whole minutes, e.g. 129,600,000 ms gives 2160 minutes, 1.5 days ahead, with
				// leftover seconds dropped.
				if(freigeschaltet == 1){
					cal.setTimeInMillis(dateInMillis);
				}
				else{
					int min =(int) (millisToGo /(60*1000));
					cal.add(Calendar.MINUTE, min);
				}
				AlertDialog alertDialog = new AlertDialog.Builder(MainScreen.this).create();
				if(freigeschaltet == 1){
					alertDialog.setTitle(getString(R.string.main_enabledAt));
				}else{
					alertDialog.setTitle(getString(R.string.main_enablingAt));
				}
				TextView myMsg = new TextView(MainScreen.this);
				myMsg.setPadding(0, 40, 0, 40);
				myMsg.setTextColor(Color.parseColor("#59a8ff"));
				myMsg.setTypeface(null, Typeface.BOLD); 
				// dateFormatter() builds a new format object on each call.
				myMsg.setText(dateFormatter().format(cal.getTime()));
				myMsg.setTextSize(18);
				myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
				alertDialog.setView(myMsg);
				alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
					}
				});
				alertDialog.show(); 
			}
		});

		//Button Reached
		btn_reached = (Button) findViewById(R.id.button_reached);
		btn_reached.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertadd = new AlertDialog.Builder(MainScreen.this);
				LayoutInflater factory = LayoutInflater.from(MainScreen.this);

				final View view = factory.inflate(R.layout.gallery_inflator, null);

				//Bild holen und im inflater einsetzen
				ImageView image = (ImageView) view.findViewById(R.id.imageView1);
				// With an empty imageUrl the layout's own image stays; otherwise the bitmap cached
				// under that URL during update() is reused.
				if(!imageUrl.equals(""))
					image.setImageBitmap(ImageLoader.cache.get(imageUrl));


				//Text u.ä. setzen
				TextView tv_inflator = (TextView) view.findViewById(R.id.gratulation);
				// Format arguments in order: product name, leading symbol, price with two
				// decimals, trailing symbol.
				tv_inflator.setText(String.format(getResources().getString(R.string.reward_finished), productName, symbol_before, df.format(price_complete), symbol_after)+"\n");
				alertadd.setView(view);     
				alertadd.setTitle(getString(R.string.main_gratulation));
				alertadd.setIcon(R.drawable.ic_launcher_grod);
				//Add Listener
				alertadd.setNeutralButton(getString(R.string.main_unlock), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
						// Unlocking writes the finished flag and today's instant to the chosen
						// row, then only changes the status text and hides the button instead of
						// running a full update().
						db.open();
						db.updateFinishedFlag(chosenProductIndex,1);
						Calendar today = Calendar.getInstance();
						// The fields, so the calendar button shows the unlock date at once.
						dateInMillis = today.getTimeInMillis();
						freigeschaltet = 1;
						db.updateDate(chosenProductIndex, dateInMillis);
						db.close();

						TextView tv = (TextView) findViewById(R.id.achievment);
						tv.setText(getString(R.string.widget_finished));
						btn_reached.setVisibility(View.GONE);
					}
				});
				alertadd.setNegativeButton(getString(R.string.abort), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {

					}
				});
				alertadd.show();
			}
		});

		//Sets Button Wishlist
		btn_wishlist = (ImageButton) findViewById(R.id.wishlist);
		// The activity itself handles this click; its onClick(View) opens the wishlist.
		btn_wishlist.setOnClickListener(this);

		//Button for the App Info
		prefBtn = (ImageButton) findViewById(R.id.settings);
		// Despite the field name, this button opens InfoMain.
		prefBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent settingsActivity = new Intent(getBaseContext(),
						InfoMain.class); 
				startActivity(settingsActivity);
			}
		});

		//Button for the Settings
		btn_settings = (ImageButton) findViewById(R.id.preferences);
		btn_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				SharedPreferences preferences = getSharedPreferences("tutorial", Context.MODE_PRIVATE);
				// Opening the settings this way also marks the welcome tutorial as done.
				preferences.edit().putBoolean("tutorial", true).commit();
				Intent intent = new Intent(MainScreen.this, Preferences.class); 
				startActivity(intent);
			}
		});

		//Button for Helpscreen
		btn_help = (ImageButton) findViewById(R.id.help);
		btn_help.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent settingsActivity = new Intent(getBaseContext(),
						Help.class); 
				startActivity(settingsActivity);
			}
		});	   


	}

	@Override
	public void onClick(View arg0) {
		// In the shown code this listener is only attached to the wishlist button, so every call
		// opens Wishlist.
		Intent intent = new Intent(this, Wishlist.class); 
		startActivity(intent); 
	}

	private double shortNumber(double number){
		// Rounds to two decimals, e.g. 3.14159 becomes 314.159, rounds to 314, and gives 3.14.
		return Math.round(number*100.0)/100.0;
	}

	private int getPixel(int dip){
		// Converts density-independent pixels to screen pixels with the display metrics, dropping
		// any fraction in the int cast.
		int pixel; 
		pixel   = (int) TypedValue.applyDimension (
				TypedValue.COMPLEX_UNIT_DIP, 
				dip, 
				getResources().getDisplayMetrics()
				); 
		return pixel;
	}

	/**The format for the date. HERE you can define how the date has to look like*/
	public static SimpleDateFormat dateFormatter() {
		// Day, abbreviated month, year and the full weekday name in parentheses, in the default
		// locale; a fresh instance is returned on each call.
		return new SimpleDateFormat("dd. MMM yyyy '('EEEE')'");
	}

	/**The format for the time HERE you can define how the time has to look like*/
	public static SimpleDateFormat timeFormatter() {
		// Hour without a leading zero and two-digit minutes.
		return new SimpleDateFormat("H:mm");
	}

	private void update(){
		// Both are reset first so a pass that finds no chosen product leaves productName empty and
		// takes the no-product branch.
		moneyOfEnabledProducts = 0;
		productName = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String positionOfSymbolString = prefs.getString("positionOfSymbolPref","0");  
		// Value 0 puts the currency symbol after the amount; any other number puts it before, and
		// the unused side becomes empty.
		int positionOfSymbolInt = Integer.parseInt(positionOfSymbolString);
		if(positionOfSymbolInt == 0){
			symbol_after = prefs.getString("currencyPref", "€");
			symbol_before = "";
		}else{
			symbol_before = prefs.getString("currencyPref", "€");
			symbol_after = "";
		}


		TextView tv;
		tv = (TextView) findViewById(R.id.moneySymbolAfter);
		// The spaces keep the symbol apart from the amount on whichever side it sits.
		tv.setText(" " + symbol_after); 
		tv = (TextView) findViewById(R.id.moneySymbolBefore);
		tv.setText(symbol_before + " "); 
		tv = (TextView) findViewById(R.id.productName);
		tv.setText(productName); 

		productImage = (ImageView) findViewById(R.id.product);

		boolean quit = prefs.getBoolean("checkboxQuit",false);
		// Three layouts follow: quit off, quit on without a chosen product, and quit on with one.
		if(quit){    

			// A new DBAdapter and ImageLoader are made on each pass; the db field is reused later
			// by the unlock handler and the rollback loop.
			db = new DBAdapter(this);
			imageLoader = new ImageLoader(getApplicationContext());

			db.open();
			Cursor cursorAll = db.getAllProducts(null, "name ASC");

			cursorAll.moveToFirst();

			// Walks rows by count, since the cursor starts at the first row and moves forward once
			// per pass.
			for(int i=0; i<cursorAll.getCount(); i++){
				int flag_finished= cursorAll.getInt(8);
				//Getting money of enabled products
				if(flag_finished==1){
					price = cursorAll.getInt(4);
					priceCent = cursorAll.getString(7);
					// Whole units plus the cent string divided by 100, e.g. price 12 and cents
					// "50" give 12.5.
					price_complete = (price + (Double.parseDouble(priceCent)/100));
					moneyOfEnabledProducts += price_complete;
				} 

				//increment
				cursorAll.moveToNext();
			}
			cursorAll.close();
			moneyOfEnabledProducts = shortNumber(moneyOfEnabledProducts);

			// Only the first row with flag_chosen set is used if several match.
			Cursor c = db.getAllProducts("flag_chosen = '1'",null);
			if(c.getCount()>0){
				c.moveToFirst();
				productName = c.getString(1);
				scale = c.getInt(3);
				price = c.getInt(4);
				priceCent = c.getString(7);
				freigeschaltet = c.getInt(8);
				dateInMillis = c.getLong(9);
				price_complete = (price + (Double.parseDouble(priceCent)/100));
				chosenProductIndex = c.getInt(0);
				imageUrl = c.getString(2);

				// Using the ImageLoader class
				if(!imageUrl.equals("")){
					// The image is loaded into the shared cache first and then read back from it
					// by URL.
					imageLoader.loadImageInCache(imageUrl);
					productImage.setImageBitmap(ImageLoader.cache.get(imageUrl));
				}else{
					productImage.setImageResource(R.drawable.icongift1);
				}

				FrameLayout.LayoutParams paramsIV;
				ImageView imgView = (ImageView) findViewById(R.id.product);
				// Width is 400 dp turned into pixels; height is scale plus 50 used as raw pixels.
				paramsIV = new FrameLayout.LayoutParams(getPixel(400), scale+50);
				paramsIV.gravity = Gravity.CENTER;
				imgView.setLayoutParams(paramsIV);
				imgView.invalidate();

			}
			c.close();
			db.close();

			Date date = null;
			// get times
			String dtStart = prefs.getString("quit_date","2011.01.01");
			SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
			try {
				date = format.parse(dtStart);
			} catch (ParseException e) {
				e.printStackTrace();
				// Counted from today, as in HealthTab.
				date = new Date();
			}

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// quit_time is expected as hours and minutes split by a colon; a missing key means
			// midnight.
			cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(prefs.getString("quit_time", "00:00").split(":")[0]));
			cal.set(Calendar.MINUTE, Integer.valueOf(prefs.getString("quit_time", "00:00").split(":")[1]));

			long diff = Calendar.getInstance().getTimeInMillis() - cal.getTimeInMillis();
			// Worked example: 2.5 days after the quit time, diff over one hour gives 60 and 60 %
			// 24 is 12, so hours is 12, prozent is 50 and days is 2.
			double hours =  ((double) diff / ((long) 1000 * 60 * 60) % 24);
			double prozent = (100*hours)/24;
			days = (diff / (long) (1000 * 60 * 60 * 24));


			String cigPerDay = prefs.getString("editCpDPref","10");
			// Whole days times the daily count plus the share of the current day, e.g. 2 × 10 + 10
			// × 50 / 100 = 25 cigarettes.
			nonSmoked = days* Integer.parseInt(cigPerDay) + ((Integer.parseInt(cigPerDay)) * prozent)/100;
			numNonSmoked =nonSmoked;

			if(!productName.equals("")){
				//Set visible
				imgBtn = (ImageButton ) findViewById(R.id.calendar);
				imgBtn.setVisibility(View.VISIBLE);

				tv = (TextView) findViewById(R.id.hours);
				tv.setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.days);
				tv.setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.minutes);
				tv.setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.moneySymbolAfter);
				tv.setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.moneySymbolBefore);
				tv.setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.Cigs);
				tv.setVisibility(View.VISIBLE);


				tv = (TextView) findViewById(R.id.productName);
				tv.setText(productName);

				//Relapse
				SharedPreferences preferences = getSharedPreferences("relapse", Context.MODE_PRIVATE);
				int numRelapse = preferences.getInt("relapse", 0);
				nonSmoked -= numRelapse;

				String costPerPack= prefs.getString("editPricePref","5");  
				String cigPerPack= prefs.getString("editCpPPref","20");  
				// With the defaults, 5 per pack over 20 per pack gives 0.25 per cigarette; savings
				// are that times nonSmoked, rounded to cents.
				double costPerCig= Double.parseDouble(costPerPack)/Double.parseDouble(cigPerPack);
				double savedMoney = costPerCig*nonSmoked;
				savedMoney = Math.round(savedMoney*(100.0))/100.0;

				// If savings drop below what unlocked products cost, for example after a relapse,
				// unlocks are taken back newest first until the shortfall is covered.
				if(savedMoney<moneyOfEnabledProducts){
					double difference = moneyOfEnabledProducts-savedMoney;

					db.open();
					Cursor tempCursor = db.getAllProducts("flag_finished = '1'", "dateAsMillis DESC");

					tempCursor.moveToFirst();

					for(int i=0; i<tempCursor.getCount(); i++){
						priceTemp =tempCursor.getInt(4);
						price_centTemp = tempCursor.getInt(7);
						dateInMillis = tempCursor.getLong(9);
						price_completeTemp = (priceTemp + (price_centTemp/100));
						// Each visited row gets its finished flag cleared in the database and its
						// price taken off both totals, e.g. enabled 30.00, saved 25.00, shortfall
						// 5.00: a newest product of 8.00 is cleared, the shortfall becomes -3.00
						// and update() runs on the new table.
						db.updateFinishedFlag(tempCursor.getInt(0),0);
						moneyOfEnabledProducts -= price_completeTemp;
						difference -=price_completeTemp;
						if(difference<=0){								 
							// This pass's connection is closed first: update() opens its own in db.
							db.close();
							update();
							break;
						}
						// If the rows run out first, the method goes on with the reduced total and
						// no fresh pass.
						tempCursor.moveToNext();
					}
					tempCursor.close();
					db.close();
				}

				// Money and cigarettes left after paying for unlocked products, e.g. 25 cigarettes
				// with nothing unlocked leaves 6.25 and 25.
				double availableMoney = savedMoney-moneyOfEnabledProducts;
				double availableNonSmoked = nonSmoked-moneyOfEnabledProducts/costPerCig;

				availableMoney = shortNumber(availableMoney);

				//Calculate the time remaining
				double costPerMinute =(Double.parseDouble(prefs.getString("editCpDPref","10"))/1440)*costPerCig; //1440 minutes in one day
				// Remaining cost over the saving per minute, e.g. price 10.00 and 25 cigarettes at
				// 0.25 leave 3.75; at 10 a day the rate is 10 / 1440 × 0.25, giving 2160 minutes.
				double minutesToGo = (price_complete-availableNonSmoked*costPerCig)/costPerMinute ;
				millisToGo = (long) (minutesToGo*60*1000);


				// Percent of the price covered, e.g. 6.25 of 10.00 gives 62.5; an unlocked product
				// is forced to 100 whatever the money says.
				double achievement = (availableMoney/price_complete)*100;
				achievement = Math.round(achievement*100.0)/100.0;
				if(freigeschaltet==1)
					achievement = 100;


				if(achievement<100){
					tv = (TextView) findViewById(R.id.view_price);
					tv.setText(getString(R.string.main_price) + ": "+symbol_before+df.format(price_complete) + symbol_after + " " + getString(R.string.main_achieved) + " "+ symbol_before + df.format(availableMoney) + symbol_after);


					btn_reached.setVisibility(View.GONE);
					tv = (TextView) findViewById(R.id.achievment);
					tv.setText(achievement+"%");



					// Cigarettes still to skip, rounded up: 10.00 / 0.25 − 25 = 15.
					int todoCigs =  (int) Math.ceil(price_complete/costPerCig -availableNonSmoked );
					tv = (TextView) findViewById(R.id.todoCigs);
					tv.setText("" +todoCigs);

					tv = (TextView) findViewById(R.id.todoDays);
					// Splits millisToGo into days, hours within the day and minutes within the
					// hour, e.g. 129,600,000 ms gives 1 day, 12 hours and 0 minutes.
					tv.setText(""+millisToGo/(1000*60*60*24));

					tv = (TextView) findViewById(R.id.todoHours);
					tv.setText(""+millisToGo/(1000*60*60)%24);

					tv = (TextView) findViewById(R.id.todoMins);
					tv.setText("" +millisToGo/(1000*60)%60);

					// Amount still missing, rounded to cents, e.g. 10.00 − 6.25 = 3.75.
					double restBetrag = price_complete-availableMoney;
					restBetrag = Math.round(restBetrag*100.0)/100.0;
					tv = (TextView) findViewById(R.id.todoMoney);
					tv.setText(""+ df.format(restBetrag));

				}else {
					// At 100 percent an unlocked product shows the status text with the button
					// hidden; otherwise the button appears so the user can unlock it.
					if(freigeschaltet==1){
						tv = (TextView) findViewById(R.id.achievment);
						btn_reached.setVisibility(View.GONE);
						tv.setText(getString(R.string.status));
					}else{
						tv = (TextView) findViewById(R.id.achievment);
						tv.setText("100%");
						btn_reached.setVisibility(View.VISIBLE);
					}

					tv = (TextView) findViewById(R.id.view_price);
					tv.setText(getString(R.string.main_price) + ": "+symbol_before+df.format(price_complete)+symbol_after);

					tv = (TextView) findViewById(R.id.todoCigs);
					tv.setText("0");

					tv = (TextView) findViewById(R.id.todoDays);
					tv.setText("0");

					tv = (TextView) findViewById(R.id.todoHours);
					tv.setText("0");

					tv = (TextView) findViewById(R.id.todoMins);
					tv.setText("0");

					tv = (TextView) findViewById(R.id.todoMoney);
					tv.setText("0");
				}
				//Colouring the interface  ---------------- 
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				// Screen width in pixels is used as the overlay's width.
				int width = display.getWidth();

				View overlay = findViewById(R.id.overlay);
				overlay.setBackgroundColor(0x96000000);
				int value = (int) TypedValue.applyDimension (
						TypedValue.COMPLEX_UNIT_DIP, 
						200, 
						this.getResources().getDisplayMetrics() 
						);
				// The overlay shrinks as progress grows: at 62.5 percent it keeps 37.5 percent of
				// 200 dp, e.g. 75 pixels at density 1, and reaches zero height at 100.
				int open = (int) ( value - value*(achievement/100));

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,open);  
				params.gravity = Gravity.BOTTOM;
				overlay.setLayoutParams(params);
				overlay.invalidate();
				//-----------------------------------------
			}
			else{
				// The dialog offers to add a product; afterwards this branch only resets the
				// screen.
				if(noProductWarning){
					noProductWarning=false;
					// set alert message
					AlertDialog.Builder welcomeDialog = new AlertDialog.Builder(this);
					welcomeDialog.setIcon(R.drawable.ic_launcher_grod);
					welcomeDialog.setTitle(getString(R.string.info));
					welcomeDialog.setCancelable(false);
					welcomeDialog.setMessage(getString(R.string.no_product_warning));
					welcomeDialog.setNegativeButton(getString(R.string.main_addProduct), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(MainScreen.this, Product.class); 
							startActivity(intent);
						}
					} );
					welcomeDialog.setPositiveButton(getString(R.string.later), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) { 
							/* User clicked do product adding later */
						}
					});
					welcomeDialog.show();
				}
				btn_reached.setVisibility(View.GONE);
				//Set gone
				imgBtn = (ImageButton ) findViewById(R.id.calendar);
				imgBtn.setVisibility(View.GONE);

				//Colouring the interface  ---------------- 
				int value = (int) TypedValue.applyDimension (
						TypedValue.COMPLEX_UNIT_DIP, 
						200, 
						this.getResources().getDisplayMetrics() 
						);

				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				int width = display.getWidth();

				View overlay = findViewById(R.id.overlay);
				overlay.setBackgroundColor(0x96000000);
				// With no product the overlay keeps its full 200 dp height, as for zero progress.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,value);  
				params.gravity = Gravity.BOTTOM;
				overlay.setLayoutParams(params);
				overlay.invalidate();
				//----------------------------------------- 

				tv = (TextView) findViewById(R.id.hours);
				tv.setVisibility(View.INVISIBLE);
				tv = (TextView) findViewById(R.id.days);
				tv.setVisibility(View.INVISIBLE);
				tv = (TextView) findViewById(R.id.minutes);
				tv.setVisibility(View.INVISIBLE);
				tv = (TextView) findViewById(R.id.moneySymbolAfter);
				tv.setVisibility(View.INVISIBLE);
				tv = (TextView) findViewById(R.id.moneySymbolBefore);
				tv.setVisibility(View.INVISIBLE);
				tv = (TextView) findViewById(R.id.Cigs);
				tv.setVisibility(View.INVISIBLE);

				tv = (TextView) findViewById(R.id.achievment);
				tv.setText("");

				tv = (TextView) findViewById(R.id.todoCigs);
				tv.setText("");

				tv = (TextView) findViewById(R.id.todoDays);
				tv.setText("");

				tv = (TextView) findViewById(R.id.todoHours);
				tv.setText("");

				tv = (TextView) findViewById(R.id.todoMins);
				tv.setText("");

				tv = (TextView) findViewById(R.id.todoMoney);
				tv.setText("");

				tv = (TextView) findViewById(R.id.view_price);
				tv.setText("");

				tv = (TextView) findViewById(R.id.productName);
				tv.setText("Add a Product..."); 

				productImage.setImageResource(R.drawable.inapp);

				FrameLayout.LayoutParams paramsIV;
				ImageView imgView = (ImageView) findViewById(R.id.product);
				// Placeholder image at 200 by 200 raw pixels, unlike the dp-based width used for a
				// real product.
				paramsIV = new FrameLayout.LayoutParams(200, 200);
				paramsIV.gravity = Gravity.CENTER;
				imgView.setLayoutParams(paramsIV);
				imgView.invalidate();


			}
		}
		else{
			// Quit checkbox off: the database is not opened and the screen shows empty values with
			// the full overlay.
			btn_reached.setVisibility(View.GONE);
			//Set gone
			imgBtn = (ImageButton ) findViewById(R.id.calendar);
			imgBtn.setVisibility(View.GONE);

			//Colouring the interface  ---------------- 
			int value = (int) TypedValue.applyDimension (
					TypedValue.COMPLEX_UNIT_DIP, 
					200, 
					this.getResources().getDisplayMetrics() 
					);

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int width = display.getWidth();

			View overlay = findViewById(R.id.overlay);
			overlay.setBackgroundColor(0x96000000);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,value);  
			params.gravity = Gravity.BOTTOM;
			overlay.setLayoutParams(params);
			overlay.invalidate();
			//----------------------------------------- 

			tv = (TextView) findViewById(R.id.achievment);
			tv.setText("");

			tv = (TextView) findViewById(R.id.todoCigs);
			tv.setText("");

			tv = (TextView) findViewById(R.id.todoDays);
			tv.setText("");

			tv = (TextView) findViewById(R.id.todoHours);
			tv.setText("");

			tv = (TextView) findViewById(R.id.todoMins);
			tv.setText("");

			tv = (TextView) findViewById(R.id.todoMoney);
			tv.setText("");

			tv = (TextView) findViewById(R.id.view_price);
			tv.setText("");

			tv = (TextView) findViewById(R.id.productName);
			tv.setText("Start to Quit NOW...");

			tv = (TextView) findViewById(R.id.hours);
			tv.setVisibility(View.INVISIBLE);
			tv = (TextView) findViewById(R.id.days);
			tv.setVisibility(View.INVISIBLE);
			tv = (TextView) findViewById(R.id.minutes);
			tv.setVisibility(View.INVISIBLE);
			tv = (TextView) findViewById(R.id.moneySymbolAfter);
			tv.setVisibility(View.INVISIBLE);
			tv = (TextView) findViewById(R.id.moneySymbolBefore);
			tv.setVisibility(View.INVISIBLE);
			tv = (TextView) findViewById(R.id.Cigs);
			tv.setVisibility(View.INVISIBLE);

			productImage.setImageResource(R.drawable.inapp);
			FrameLayout.LayoutParams paramsIV;
			ImageView imgView = (ImageView) findViewById(R.id.product);
			paramsIV = new FrameLayout.LayoutParams(200, 200);
			paramsIV.gravity = Gravity.CENTER;
			imgView.setLayoutParams(paramsIV);
			imgView.invalidate();

		}
	}
	/**
	 * Checks whether the app with that package is installed; if so a deep-link intent wrapping the
	 * web page is built, and any failure, such as the package being absent, falls back to opening
	 * the page in a browser.
	 */
	public static Intent getOpenFacebookIntent(Context context) {
		   Intent intent;
		   try {
		       context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
		       String url = "https://www.facebook.com/profile.php?id=123456789012345";
		       intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + url));
		   } catch (Exception e) {
		       intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/profile.php?id=123456789012345"));
		   }
		   return intent;
		}


}
