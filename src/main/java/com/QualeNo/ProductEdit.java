/*
 * Lets the user create or edit a product: its name, category, price in whole and cent parts,
 * picture and on-screen picture height. onCreate reads the currency symbol position from the
 * default shared preferences and the product's values from the launching intent, and onClick sends
 * each tap to the price and name dialogs, a picture-source menu, or save and cancel. The picture's
 * source is tracked by the flags fromCamera, fromGallery and fromDefault together with bildUrl. An
 * automatic search runs on a worker thread, fills pic_url, and the handler then opens showUp to
 * browse the results. Save checks the input with doublecheck, settles the picture through
 * ImageLoader, then inserts or updates the row through DBAdapter and finishes.
 */
package com.QualeNo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductEdit extends Activity implements View.OnClickListener {

	ImageButton btn_Name, btn_Picture, btn_Price,
			btn_save, btn_cancel;
	Button btn_newProduct, btn_scalePlus, btn_scaleMinus;
	/**
	 * Picture key written to the database; it starts as the intent's pictureUrl and is replaced by
	 * a chosen search URL, by a random name on save for camera or gallery pictures, or by "" for
	 * the default icon.
	 */
	String bildUrl = "";
	private EditText editName, editPrice;

	/**
	 * Height of the product image in pixels, changed in steps of 10; it is 150 when the intent has
	 * no "scale".
	 */
	int scale;
	/**
	 * Request code for the camera; the gallery picker uses the literal 10, and onActivityResult
	 * switches on both.
	 */
	private static final int TAKE_PHOTO_CODE = 1;
	
	private URL url;
	/**
	 * Price parts kept as strings; on save euro goes through Integer.parseInt and cent is stored
	 * as text.
	 */
	private String euro, cent, category,
	symbolBefore, symbolAfter;
	private TextView productCategory;
	private File cacheDir;
	
	/**
	 * Values as received from the intent; on save param_pictureUrl is compared with bildUrl to
	 * decide whether the picture changed.
	 */
	private Integer param_index, param_priceEuro,
	param_priceCent, param_scale;
	private String param_productName, param_productCategory,
	param_pictureUrl;
	/**
	 * Each picture choice path sets at most one of these; when all are false, save keeps bildUrl
	 * as it is, such as a chosen search URL.
	 */
	private boolean fromCamera, fromGallery, fromDefault;
	DBAdapter db;
	
	ListView listView;
	ImageLoader imageLoader;
	private ProgressBar progressBar;
	/**
	 * URLs of up to three search results, indexed by pictureCounter in the browse dialog.
	 */
	private String[] pic_url = new String[3];
	private ImageView productImage;
	public LinkedList<String> readHTML;
	String[] lv_ar;
	/**
	 * pictureCounter is the 0-based index shown in the browse dialog; chosenPicture is that index
	 * plus one, passed to downloadImageFromSd on save.
	 */
	private int pictureCounter;
	private int chosenPicture;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_layout);

		category = "";
		url = null;
		fromCamera = false;
		fromGallery = false;
		fromDefault = false;
		db = new DBAdapter(this);

		// read out shared preferences: position and currency 
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// "0" puts the currency symbol after the amount and any other number puts it before; a
		// non-numeric value makes parseInt throw.
		String positionOfSymbolString = prefs.getString("positionOfSymbolPref", "0");
		int positionOfSymbolInt = Integer.parseInt(positionOfSymbolString);
		if(positionOfSymbolInt == 0){
			symbolAfter = prefs.getString("currencyPref", "\u20AC");
			symbolBefore = "";
		} else {
			symbolBefore = prefs.getString("currencyPref", "\u20AC");
			symbolAfter = "";
		}
		imageLoader = new ImageLoader(getApplicationContext());
		readHTML = new LinkedList<String>();
		// creating views and linking them to the buttons
		TextView tv_symbol = (TextView) findViewById(R.id.moneySymbolAfter);
		tv_symbol.setText(symbolAfter);
		TextView tv_symbol1 = (TextView) findViewById(R.id.moneySymbolBefore);
		tv_symbol1.setText(symbolBefore);
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		productImage = (ImageView)findViewById(R.id.productPic);
		btn_Name = (ImageButton)findViewById(R.id.btnName);
		btn_Name.setOnClickListener(this);
		btn_Picture = (ImageButton)findViewById(R.id.btnPicture);
		btn_Picture.setOnClickListener(this);
		btn_Price = (ImageButton)findViewById(R.id.btnPrice);
		btn_Price.setOnClickListener(this);
		btn_scalePlus = (Button)findViewById(R.id.scalePlus);
		btn_scalePlus.setOnClickListener(this);
		btn_scaleMinus = (Button)findViewById(R.id.scaleMinus);
		btn_scaleMinus.setOnClickListener(this);
		editPrice = (EditText)findViewById(R.id.editPrice);
		editPrice.setOnClickListener(this);
		editName = (EditText)findViewById(R.id.editProductName);
		editName.setOnClickListener(this);
		FrameLayout fl = (FrameLayout)findViewById(R.id.pictureFrame);
		fl.setOnClickListener(this);
		btn_save = (ImageButton)findViewById(R.id.save);
		btn_save.setOnClickListener(this);
		btn_cancel = (ImageButton)findViewById(R.id.cancel);
		btn_cancel.setOnClickListener(this);
		productCategory = (TextView)findViewById(R.id.productCategory);
		
		//receiving parameters from the intent
		param_index = getIntent().getIntExtra("id", -1);
		// An id of -1 marks a new product, which save inserts instead of updating.
		param_scale = getIntent().getIntExtra("scale", 150);
		scale = param_scale;
		param_priceEuro = getIntent().getIntExtra("priceEuro", 0);
		euro = param_priceEuro.toString(); 
		param_priceCent = getIntent().getIntExtra("priceCent", 0);
		cent = param_priceCent.toString();
		// Pads the stored cent value to two digits, so 5 cents shows as "3,05" for a price of 3
		// and 5.
		if(cent.equals("") || cent.equals("0")) cent = "00";
		if(cent.equals("1")) cent = "01";
		if(cent.equals("2")) cent = "02";
		if(cent.equals("3")) cent = "03";
		if(cent.equals("4")) cent = "04";
		if(cent.equals("5")) cent = "05";
		if(cent.equals("6")) cent = "06";
		if(cent.equals("7")) cent = "07";
		if(cent.equals("8")) cent = "08";
		if(cent.equals("9")) cent = "09";
		// After the activity is recreated, the price strings saved in onSaveInstanceState replace
		// those derived from the intent.
		if(savedInstanceState != null){
			euro = savedInstanceState.getString("euro", "");
			cent = savedInstanceState.getString("cent", "");
		}
		// The whole part shown is the intent's integer and the cent part is the current cent
		// string.
		editPrice.setText(param_priceEuro + "," + cent);
		param_productName = getIntent().getStringExtra("productName");
		editName.setText(param_productName);
		param_productCategory = getIntent().getStringExtra("productCategory");
		productCategory.setText(getString(R.string.optionalText) + 
				" " + param_productCategory);
		category = param_productCategory;
		param_pictureUrl = getIntent().getStringExtra("pictureUrl");
		// A non-empty URL is looked up in ImageLoader's static cache; an empty one shows the
		// bundled default icon.
		if(!param_pictureUrl.equals("")) {
			productImage.setImageBitmap(ImageLoader.cache.get(param_pictureUrl));
		}
		else productImage.setImageResource(R.drawable.icongift1);
		bildUrl = param_pictureUrl;

		ImageView imgView = (ImageView) findViewById(R.id.productPic);
        // Width is 400 dp converted to pixels, while the height is scale, already in pixels.
        FrameLayout.LayoutParams paramsIV = new FrameLayout.LayoutParams(getPixel(400),scale);
        paramsIV.gravity = Gravity.CENTER;
        imgView.setLayoutParams(paramsIV);
        imgView.invalidate();
	}

	public void onClick(View v) {
		// Both enable checks test scale before the step: at density 1.0, a press at 300 (over 290)
		// disables plus and sets 310, and in the minus branch a press at 20 disables minus and
		// sets 10.
		if (v.getId() == R.id.scalePlus){
			if(scale > 0) btn_scaleMinus.setEnabled(true);
			if(scale > getPixel(290))btn_scalePlus.setEnabled(false);
			scale += 10;
			FrameLayout.LayoutParams paramsIV = new FrameLayout.LayoutParams(getPixel(400),scale);
            paramsIV.gravity = Gravity.CENTER;
            productImage.setLayoutParams(paramsIV);
            productImage.invalidate();
		}
		else if (v.getId() == R.id.scaleMinus){
			if(scale <= getPixel(20))btn_scaleMinus.setEnabled(false);
			if(scale < getPixel(320)) btn_scalePlus.setEnabled(true);
			scale -= 10;
			FrameLayout.LayoutParams paramsIV = new FrameLayout.LayoutParams(getPixel(400),scale);
            paramsIV.gravity = Gravity.CENTER;
            productImage.setLayoutParams(paramsIV);
            productImage.invalidate();
		}
		else if (v.getId() == R.id.btnPrice || v.getId() == R.id.editPrice) {
			// showDialog uses managed dialogs: onCreateDialog builds dialog 1 once, and
			// onPrepareDialog runs before every showing.
			showDialog(1);
		}
		else if (v.getId() == R.id.btnName || v.getId() == R.id.editProductName) {
			showDialog(2);
		}
		else if (v.getId() == R.id.btnPicture || v.getId() == R.id.pictureFrame) {
			// The positions 0 to 3 of these items are the item values tested below.
			final CharSequence[] points = { getString(R.string.automatic), getString(R.string.camera),
					getString(R.string.gallery), getString(R.string.defaultPic) };
			AlertDialog.Builder builderRating = new AlertDialog.Builder(this);
			builderRating.setTitle(getString(R.string.getPicture));
			builderRating.setPositiveButton(getString(R.string.abort),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builderRating.setItems(points,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						// The search query is built from the product name, so it can't run while
						// the name is empty.
						if(editName.getText().toString().equals("")){
							Toast.makeText(getApplicationContext(), 
									getString(R.string.failureProductName), Toast.LENGTH_LONG).show();
						}
						else {
							if(isNetworkAvailable()){
								progressBar.setVisibility(View.VISIBLE);
								btn_Picture.setEnabled(false);
								// The search runs off the UI thread. The handler message is always
								// sent, which re-enables the button and hides the progress bar; 1
								// means the search failed, so no results are shown.
								new Thread(){
									public void run() {
										int what = 0;
										try {
											searchImages(editName.getText().toString(), 3);
										} catch (Exception e) {
											what = 1;
										}
										handler.sendEmptyMessage(what);
									}
								}.start();
							}
							else {
								Toast.makeText(getApplicationContext(), 
										getString(R.string.failureInternet), Toast.LENGTH_LONG).show();
							}
						}
					} else if (item == 1) {
						takePhoto();
					}
					else if (item == 2) {
						// The picked image comes back to onActivityResult under request code 10.
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						startActivityForResult(intent, 10);
					} 
					else if (item == 3) {
						// Only the flag is set here; bildUrl becomes "" when the product is saved.
						fromGallery = false;
						fromCamera = false;
						fromDefault = true;
						productImage.setImageResource(R.drawable.icongift1);
					} 
				}
			});
			builderRating.show();
		} 
		else if (v.getId() == R.id.save) {
			if(doublecheck()){
				if(fromCamera){
					// A new 30-character name from this 36-character alphabet is passed with the
					// fixed temp file name to renamePicture, and that name becomes the stored
					// picture key.
					String allowedChars = "0123456789abcdefghijklmnopqrstuvwxyz";
					Random random = new Random();
					String randomString = generateRandomString(allowedChars, random);
					imageLoader.renamePicture(randomString, "imageCamera");
					bildUrl = randomString;
				} else if(fromGallery){
					String allowedChars = "0123456789abcdefghijklmnopqrstuvwxyz";
					Random random = new Random();
					String randomString = generateRandomString(allowedChars, random);
					imageLoader.renamePicture(randomString, "imageGallery");
					bildUrl = randomString;
				} else if(fromDefault){
					bildUrl = "";
				}

				// Runs only when the picture key changed: the new picture goes through
				// downloadImageFromSd with the chosen result slot, and the old key, if not empty,
				// through deleteImage.
				if(!param_pictureUrl.equals(bildUrl)){
					imageLoader.downloadImageFromSd(bildUrl, chosenPicture);
					if(!param_pictureUrl.equals("")){
						imageLoader.deleteImage(param_pictureUrl);
					}
				}
				// The database is opened only for this single insert or update and closed right
				// after it.
				db.open();
				// euro must parse as an integer. The price dialog turns an empty entry into "0",
				// but cents are stored as the string as entered.
				// A new product (Product) has no id: it is inserted, not chosen, with the picture's host.
				if(param_index == -1) db.insertProduct(editName.getText().toString(), category, bildUrl, scale,
						((TextView) findViewById(R.id.google)).getText().toString(), Integer.parseInt(euro), cent, 0);
				else db.updateProduct(param_index, editName.getText().toString(),
						category, Integer.parseInt(euro), cent, scale, bildUrl);
				db.close();
				// Comes out a positive feedback message after saving product
				Toast.makeText(getApplicationContext(), 
						editName.getText().toString() + " " + getString(R.string.edited), Toast.LENGTH_SHORT).show();
				finish();
			}
		} 
		else if (v.getId() == R.id.cancel) {
			finish();
		}
	}
	//Shows the soft keyboard when the dialog's edit field gets the focus
	protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
		//The suitable dialog will be called via specific onlick code on the specific button.
		switch (id) {
		// The focus listener is set again on each showing, so the keyboard opens whenever the euro
		// field gets focus.
		case 1:
			EditText e_euro = (EditText) dialog.findViewById(R.id.price_edit);    
			e_euro.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						dialog.getWindow().setSoftInputMode(
								LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			break;
		case 2:
			EditText e = (EditText) dialog.findViewById(R.id.productName_edit);
			e.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						dialog.getWindow().setSoftInputMode(
								LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			break;
		}
	}

	@Override
	//Creates the dialog box with the specified id
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory;
		switch (id) {
		case 1:
			factory = LayoutInflater.from(this);
			//Creating dialogbox
			final View textEntryViewPrice = factory.inflate(
					R.layout.alert_dialog_price, null);
			TextView tv = (TextView) textEntryViewPrice
					.findViewById(R.id.currencySymbolAfter);
			tv.setText(symbolAfter);
			TextView tv1 = (TextView) textEntryViewPrice
					.findViewById(R.id.currencySymbolBefore);
			tv1.setText(symbolBefore);
			EditText e2 = (EditText) textEntryViewPrice
					.findViewById(R.id.price_edit);
			// Fields start from the intent's price; because the dialog is built only once, later
			// showings keep whatever was last typed in it.
			e2.setText(param_priceEuro.toString());
			EditText e21 = (EditText) textEntryViewPrice
					.findViewById(R.id.cent_edit);
			e21.setText(cent);
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.inputPrice))
					.setView(textEntryViewPrice)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int whichButton) {
							EditText e_euro = (EditText) textEntryViewPrice
									.findViewById(R.id.price_edit);
							EditText e_cent = (EditText) textEntryViewPrice
									.findViewById(R.id.cent_edit);
							// Saving the euro and cent Strings 
							// for later compute the whole Price
							euro = e_euro.getText().toString();
							cent = e_cent.getText().toString();
							// A single cent digit is read as tenths, so "5" becomes "50" and a
							// price of 3 and 5 shows as "3,50"; this is the reverse of the padding
							// in onCreate.
							if(cent.equals("") || cent.equals("0")) cent = "00";
							if(cent.equals("1")) cent = "10";
							if(cent.equals("2")) cent = "20";
							if(cent.equals("3")) cent = "30";
							if(cent.equals("4")) cent = "40";
							if(cent.equals("5")) cent = "50";
							if(cent.equals("6")) cent = "60";
							if(cent.equals("7")) cent = "70";
							if(cent.equals("8")) cent = "80";
							if(cent.equals("9")) cent = "90";
							// An empty whole part becomes "0" so that Integer.parseInt on save
							// gets a number.
							if(euro.equals("")) euro = "0";
							// Putting it together in the edit_price view
							String combine_price = euro + "," + cent;
							editPrice.setText(combine_price);
						}
					})
					.setNegativeButton(getString(R.string.abort),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int whichButton) {
							dialog.cancel();
						}
					}).create();
			// Case 1 returns here, while case 2 falls through to the shared return below.
			return dialog;

		case 2:
			factory = LayoutInflater.from(this);  
			//Creating dialog box
			final View textEntryView = factory.inflate(
					R.layout.alert_dialog_text_entry, null);
			EditText e1 = (EditText) textEntryView
					.findViewById(R.id.productName_edit);
			e1.setText(param_productName);
			EditText e11 = (EditText) textEntryView
					.findViewById(R.id.category_edit);
			e11.setText(param_productCategory);
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.inputProduct))
					.setView(textEntryView)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int whichButton) {
							EditText e = (EditText) textEntryView
									.findViewById(R.id.productName_edit);
							editName.setText(e.getText());
							EditText editCategory = (EditText) textEntryView
									.findViewById(R.id.category_edit);
							productCategory.setText(getString(R.string.optionalText) + 
									" " + editCategory.getText());
							// The category set here is used both in the search query and in the
							// database write.
							category = editCategory.getText().toString();
						}
					})
					.setNegativeButton(getString(R.string.abort),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int whichButton) {
							dialog.cancel();
						}
					}).create();
			break;
		}
		return dialog;
	}

	void searchImages(String productName, int num) throws JSONException {
		// Spaces become hyphens and the two parts are joined with "+": a name "red shoe" with
		// category "kids wear" gives "red-shoe+kids-wear".
		String productNameReplace = productName.replaceAll(" ", "-");
		String productCategoryReplace = category.replaceAll(" ", "-");
		String q = productNameReplace + "+" + productCategoryReplace;
		JsonHelper jh = new JsonHelper();
		// The response must hold responseData.results; any JSONException or other exception
		// reaches the worker thread, which then sends message 1.
		JSONArray jsonArray = jh.getProductUrls(q, num).
				getJSONObject("responseData").getJSONArray("results");
		// Slots past the number of results keep their earlier values.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject o = jsonArray.getJSONObject(i);
			pic_url[i] = o.getString("url");
		}

		// The three slots are prefetched into the cache with 1-based numbers 1 to 3; this runs on
		// the worker thread, so the downloads don't block the UI.
		if(!ImageLoader.cache.containsKey(pic_url[0])) {
			imageLoader.downloadImageToCache(pic_url[0], 1);
		}
		if(!ImageLoader.cache.containsKey(pic_url[1])) {
			imageLoader.downloadImageToCache(pic_url[1], 2);
		}
		if(!ImageLoader.cache.containsKey(pic_url[2])) {
			imageLoader.downloadImageToCache(pic_url[2], 3);
		}
	}

	/**
	 * Only checks for an active network, which is null when there is none.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * Only checks that the fields are empty, not that the price is well formed.
	 */
	private boolean doublecheck() {
		boolean input = false;
		if (editName.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.failureProductName), Toast.LENGTH_LONG).show();
		}
		else if (editPrice.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.failurePrice), Toast.LENGTH_LONG).show();
		}
		else {
			input = true;
		}
		return input;
	}

	/**
	 * The index restarts at 0 each time the dialog opens, so browsing always begins at the first
	 * result.
	 */
	private void showUp() {
		pictureCounter = 0;
		final Dialog dialog = new Dialog(this);  
		dialog.setContentView(R.layout.imageview_inflator);
		dialog.setTitle(getString(R.string.choosePicture));
		dialog.setCancelable(true);
		final ImageView img = (ImageView) dialog.findViewById(R.id.imageView);
		img.setImageBitmap(ImageLoader.cache.get(pic_url[pictureCounter]));

		final Button btn_back = (Button) dialog.findViewById(R.id.btn_back);
		btn_back.setEnabled(false);
		final Button button = (Button) dialog.findViewById(R.id.btn_next);
		button.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				pictureCounter++;
				btn_back.setEnabled(true);
				// Next is disabled at index 2 and back at index 0, which keeps pictureCounter
				// within 0 to 2, the bounds of pic_url.
				if(pictureCounter == 2) {
					button.setEnabled(false);
				}
				// A result missing from the cache is downloaded here on demand, on the UI thread.
				if(!ImageLoader.cache.containsKey(pic_url[pictureCounter])) {
					imageLoader.downloadImageToCache(pic_url[pictureCounter], pictureCounter+1);
				}
				img.setImageBitmap(ImageLoader.cache.get(pic_url[pictureCounter]));
			}
		});
		btn_back.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				pictureCounter--;
				button.setEnabled(true);
				if(pictureCounter == 0) {
					btn_back.setEnabled(false);
				}
				if(!ImageLoader.cache.containsKey(pic_url[pictureCounter])) {
					imageLoader.downloadImageToCache(pic_url[pictureCounter], pictureCounter+1);
				}
				img.setImageBitmap(ImageLoader.cache.get(pic_url[pictureCounter]));
			}
		});
		Button btn_choose = (Button) dialog.findViewById(R.id.btn_choose);
		btn_choose.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				URL url = null;
				try {
					// Parsing the URL both checks it and gives the host, which is shown in the
					// google view and written with a new product on insert.
					url = new URL(pic_url[pictureCounter]);
				} catch (MalformedURLException e) {
					// A missing or malformed result can't be chosen.
					e.printStackTrace();
					return;
				}
				productImage.setImageBitmap(ImageLoader.cache.get(pic_url[pictureCounter]));
				bildUrl = pic_url[pictureCounter];
				TextView tv = (TextView) findViewById(R.id.google);
				tv.setText(url.getHost());
				// Stored 1-based to match the slot numbers used by downloadImageToCache.
				chosenPicture = pictureCounter+1;
				pictureCounter = 0;
				// Clearing all flags lets save keep bildUrl as the chosen URL.
				fromCamera = false;
				fromGallery = false;
				fromDefault = false;
				dialog.dismiss();
			}
		});
		dialog.show();
	}

    private int getPixel(int dip) {
        // Converts dp to pixels with the display density and truncates: at density 2.0, 400 dp
        // gives 800 pixels.
        int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        		dip, getResources().getDisplayMetrics());
        return pixel;
    }

	private void takePhoto() {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes the full picture to the fixed temp file instead of returning a
		// thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(getTempFile(this)));
		startActivityForResult(intent, TAKE_PHOTO_CODE);
	}
	private File getTempFile(Context context) {
		final String fileName = "imageCamera";
		// Uses a "QualeNo" folder on external storage when it is mounted and the app cache folder
		// otherwise; the name is always the same, so each photo overwrites the last.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(),
					"QualeNo");
		}
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		return new File(cacheDir, fileName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			final String fileName = "imageGallery";
			switch (requestCode) {
			case TAKE_PHOTO_CODE:
				// getTempFile gives the same path the photo was written to, as long as the storage
				// state hasn't changed.
				final File file = getTempFile(this);
				try {
					Bitmap captureBmp = Media.getBitmap(getContentResolver(),
							Uri.fromFile(file));
					fromCamera = true;
					fromGallery = false;
					fromDefault = false;
					productImage.setImageBitmap(captureBmp);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
				break;
			case 10:
				// The picker returns a content URI, which is read through the content resolver.
				Uri selectedImage = data.getData();
				InputStream imageStream = null;
				try {
					imageStream = getContentResolver().openInputStream(
							selectedImage);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				Bitmap yourSelectedImage = BitmapFactory
						.decodeStream(imageStream);
				try {
					if (imageStream != null) imageStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A picture that can't be opened leaves the current one.
				if (yourSelectedImage == null) break;

				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED))
					cacheDir = new File(Environment
							.getExternalStorageDirectory(), "QualeNo");
				else
					cacheDir = getCacheDir();
				if (! cacheDir.exists()) 
					cacheDir.mkdirs(); 

				// The gallery picture is copied as "imageGallery" into the same folder as the
				// camera file, where save renames it.
				File file1 = new File(cacheDir, fileName); 
				try {
					FileOutputStream out = new FileOutputStream(file1); 
					// Re-encodes as JPEG at quality 50, so the copy is smaller than the source.
					yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 50, out); 
					out.close();
				} catch (Exception e) { 
					e.printStackTrace();
				}

				// The flags are set even if writing the copy failed, because that exception is
				// only printed.
				fromGallery = true;
				fromCamera = false;
				fromDefault = false;
				productImage.setImageBitmap(yourSelectedImage);
				break;
			}
		}
	}
	private static String generateRandomString(String allowedChars, Random random) {
		int counter = 0;
		int maxLength = allowedChars.length();
		StringBuffer buffer = new StringBuffer();
		// Always 30 characters, so with 36 allowed characters there are 36 to the power 30
		// possible names.
		while (counter < 30) {
			int value = random.nextInt(maxLength);
			buffer.append(allowedChars.charAt(value));
			++counter;
		}
		return buffer.toString();
	}
	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there and can touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) showUp();
			else Toast.makeText(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_LONG).show();
			// Runs for both outcomes, undoing the progress bar and the disabled button set when
			// the search started.
			progressBar.setVisibility(View.INVISIBLE);
			btn_Picture.setEnabled(true);
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		 
		// Only the price strings are saved; onCreate reads them back when savedInstanceState is
		// not null.
		outState.putString("euro", euro);
		outState.putString("cent", cent);
	}
}
