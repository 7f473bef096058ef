/*
 * Shows the stored products as a list, reading them from DBAdapter and giving each row its price
 * and how many cigarettes and days that price equals, based on pack price, pack size and daily
 * count from the default preferences. onStart and listupdate run the same query and copy each
 * cursor row into a set of parallel arrays indexed by list position; IconicAdapter reads those
 * arrays directly. A row click copies that row's values into fields and then opens the action
 * dialog, whose handlers use those fields to change the database and then call listupdate to
 * rebuild the arrays and the adapter. The sort choice is stored in the "sorting" preferences file
 * and picks the ORDER BY used by both queries.
 */
package com.QualeNo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.DecimalFormat;

public class WishlistTab extends SherlockFragment implements 

AdapterView.OnItemClickListener {
	
	public static final String EXTRA_TITLE = "Wishlist";

	/**
	 * Builds an argument bundle that holds the given title under the EXTRA_TITLE key.
	 */
	public static Bundle createBundle(String title) {
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_TITLE, title);
		return bundle;
	}
	

	private ImageLoader imageLoader;
	private ListView listView;
	/**
	 * Index i of every array below holds row i of the current cursor, so one list position indexes
	 * them all alike; ar_index holds column 0, the id that the delete, choose, reset and edit
	 * actions pass on.
	 */
	Integer[] ar_index;
	String[] lv_pictureUrl;
	Integer[] lv_price;
	String[] lv_priceCent;
	Integer[] lv_scale;
	String[] lv_name;
	String[] lv_category;
	Integer[] lv_freigeschaltet;
	/**
	 * Whole price as euros plus cents/100; for example lv_price 3 and lv_priceCent "50" give 3.5.
	 */
	Double[] lv_priceComplete;
	/**
	 * The fields from here to index are copied from the clicked row by onItemClick and read later
	 * by the dialog handlers.
	 */
	private String price_cent;

	private int price_euro;

	private String productCategory;

	private String productName;

	private int scale;

	private String pictureUrl;

	private int index;

	DBAdapter db;

	/**
	 * List position of the row whose column 5 is 1, or -1 when there is none; chosenProductIndex
	 * holds that row's id.
	 */
	private int chosenProductPosition;

	private SharedPreferences preferences;

	/**
	 * 0 sorts by name, 1 by price ascending, 2 by price descending; any other value leaves the
	 * cursor null.
	 */
	private int SORTING;

	/**
	 * Last clicked position, restored with setSelection after each listupdate and reset to 0 when
	 * the sort order changes.
	 */
	private int listPosition;

	private float costPerCig;

	private String cigPerDay;
	
	/**
	 * Always prints two decimals, so 3.5 becomes "3.50", with the decimal separator of the default
	 * locale.
	 */
	DecimalFormat df = new DecimalFormat("0.00");

	private Button btnAddProduct;

	private String symbol_after;
	private String symbol_before;
	/**
	 * Stays open after db.close so the arrays can be rebuilt; it is closed by onStop or by the
	 * next listupdate.
	 */
	private Cursor c;
	private int chosenProductIndex;

	@Override
	public void onStart() {
		super.onStart();

		SharedPreferences prefs = PreferenceManager			
		.getDefaultSharedPreferences(getActivity().getBaseContext());
		
		// The sort order lives in its own private preferences file, apart from the default
		// preferences read above.
		preferences = getActivity().getSharedPreferences("sorting", Context.MODE_PRIVATE);		
		SORTING = preferences.getInt("sorting", 0);

		// A new footer button is built on every onStart, but the check further down adds only the
		// first one to the list.
		btnAddProduct = new Button(getActivity());
		btnAddProduct.setText(getActivity().getString(R.string.addProducts));
		btnAddProduct.setOnClickListener(new AddProductListener());
		
		String positionOfSymbolString = prefs
		.getString("positionOfSymbolPref", "0");
		
		int positionOfSymbolInt = Integer
		.parseInt(positionOfSymbolString);
		
		// Value 0 puts the currency symbol after the amount; any other number puts it before. A
		// non-numeric value makes parseInt throw.
		if (positionOfSymbolInt == 0) {
			symbol_after = prefs.getString("currencyPref", "€");
			symbol_before = "";
		} else {
			symbol_before = prefs.getString("currencyPref", "€");
			symbol_after = "";
		}

		String costPerPack = prefs.getString("editPricePref", "5");
		String cigPerPack = prefs.getString("editCpPPref", "20");

		cigPerDay = prefs.getString("editCpDPref", "10");

		// Float division keeps the fraction, so the defaults 5 and 20 give 0.25 per cigarette
		// instead of 0.
		costPerCig = Float
		.parseFloat(costPerPack) / Integer.parseInt(cigPerPack);

		
		db = new DBAdapter(getActivity());

		imageLoader = new ImageLoader(getActivity().getApplicationContext()); // Imageloader Object

		// These placeholders are replaced right after the query, where every array is sized by the
		// cursor count.
		lv_scale = new Integer[0];
		lv_pictureUrl = new String[] {""};
		lv_name = new String[] {""};
		lv_category = new String[] {""};
		lv_price = new Integer[0];
		lv_priceCent = new String[0];
		ar_index = new Integer[0];
		lv_freigeschaltet = new Integer[0];
		lv_priceComplete = new Double[0];

		db.open();
		
		c = null;

		// change sort string
		if (SORTING == 0) { // call with default value
			// Keeps unfinished rows (flag 0 or NULL) and also the chosen row, even when it is
			// finished.
			c = db.getAllProducts("flag_finished = '0' or flag_finished is NULL or flag_chosen = '1'",
			"name ASC");
		} else if (SORTING == 1) {
			c = db.getAllProducts("flag_finished = '0' or flag_finished is NULL or flag_chosen = '1'",
			"pricedollar ASC, pricecent ASC");
		} else if (SORTING == 2) {
			c = db.getAllProducts("flag_finished = '0' or flag_finished is NULL or flag_chosen = '1'",
			"pricedollar DESC, pricecent DESC");
		}

		lv_pictureUrl = new String[c.getCount()];
		lv_scale = new Integer[c.getCount()];
		lv_name = new String[c.getCount()];
		lv_category = new String[c.getCount()];
		lv_price = new Integer[c.getCount()];
		lv_priceCent = new String[c.getCount()];
		ar_index = new Integer[c.getCount()];
		lv_freigeschaltet = new Integer[c.getCount()];
		lv_priceComplete = new Double[c.getCount()];

		c.moveToFirst();
		
		// init helper variables
		chosenProductIndex = -1;
		chosenProductPosition = -1;
		

		// Columns are read by number; for example a cent string "5" adds 0.05 to the whole price.
		for (int i = 0; i < c.getCount(); i++) {

			lv_freigeschaltet[i] = c.getInt(8);
			lv_scale[i] = c.getInt(3);
			lv_name[i] = c.getString(1);
			lv_category[i] = c.getString(6);
			lv_pictureUrl[i] = c.getString(2);
			lv_price[i] = c.getInt(4);
			lv_priceCent[i] = c.getString(7);
			lv_priceComplete[i] = Double.parseDouble(lv_priceCent[i])/100 + lv_price[i];
			ar_index[i] = c.getInt(0);

			// If several rows have column 5 equal to 1, the last one read sets both chosen fields.
			if (c.getInt(5)==1){
				chosenProductIndex = c.getInt(0);
				chosenProductPosition = i;
			}
			c.moveToNext();
		}

		db.close();

		// getView is not null here because onCreateView has already returned the inflated layout
		// before onStart runs.
		listView = (ListView) getView().findViewById(R.id.wishlist);

		// onStart runs again each time the fragment comes back, so this check keeps the footer
		// from being added twice.
		if (listView.getFooterViewsCount() < 1) {
			listView.addFooterView(btnAddProduct);
		}

		IconicAdapter adapter = new IconicAdapter(getActivity());
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(this);

	}
	
	public void onStop() {
		super.onStop();
		
		// Releases the cursor that the last onStart or listupdate left open.
		c.close();
	}
	
	public void onCreate(Bundle savedInstanceState) { 

		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		inflater.inflate(R.menu.wishlist, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().finish();
				break;
				
			case R.id.menu_sort: // Sort
			// Id 2 opens the sorting dialog.
			createDialog(2); 
			break;

			case R.id.menu_add: // Add
			Intent intent = new Intent(getActivity(), Product.class);
			startActivity(intent);
			break;

            default:
            break;
        }
		
        return super.onOptionsItemSelected(item);
    } 
	

    // created small dialog
    private void createDialog(int id) {
    	// Id 1 opens the action dialog for the row stored by onItemClick; id 2 opens the sort
    	// dialog.
    	switch (id) {
    		case 1: //small dialog
    		CharSequence[] items;
    		
    		
    		// The onClick below maps entry positions to actions: 0 delete, 1 edit, 2 choose, 3
    		// resetting. The chosen row never offers choose unless its lv_freigeschaltet is 1, and
    		// only rows with lv_freigeschaltet 1 get the fourth entry.
    		if (chosenProductPosition == listPosition){
    			// warn just the choose
    			if (lv_freigeschaltet[listPosition] == 1) {
    				items = new CharSequence[] { getString(R.string.delete), getString(R.string.edit), 
    				getString(R.string.choose), getString(R.string.resetting) };
    			} else {
    				items = new CharSequence[] { getString(R.string.delete), getString(R.string.edit) };
    			}
    		} else {
    			
    			if (lv_freigeschaltet[listPosition] == 1) {
    				items = new CharSequence[] { getString(R.string.delete), getString(R.string.edit), 
    				getString(R.string.choose), getString(R.string.resetting) };
    			} else {
    				items = new CharSequence[] { getString(R.string.delete), getString(R.string.edit), 
    					getString(R.string.choose) };
    			}
    			
    		}

    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    		builder.setTitle(productName);
    		builder.setPositiveButton(getString(R.string.abort), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {

    				dialog.cancel();

    			}
    		});

    		// The item index decides the action, so it has to match the order of the items arrays
    		// built above.
    		builder.setItems(items, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int item) {

                    // delete item
    				if (item == 0) {

    					db.open();

    					// Deletes by the row id copied into index, then removes the cached picture
    					// for that row's URL.
    					db.deleteProduct(index);
    					db.close();

    					imageLoader.deleteImage(pictureUrl);

                    // update UI
    					listupdate();
    					Toast.makeText(getActivity(),productName + " " + getString(R.string.deleted), Toast.LENGTH_LONG).show();

                    // choose
    				} else if (item == 2) {

                        // reset old flag if necessary
    					db.open();

    					// Clears the old chosen flag first, so that after setting the new one only
    					// a single product is chosen.
    					if (chosenProductIndex != -1){
    						db.updateChosenFlag(chosenProductIndex, 0);
    					} 

    					db.updateChosenFlag(index, 1);
    					db.close();
    					listupdate();
                    // edit    
    				} else if (item == 1) {

    					Intent intentProductEdit = new Intent(getActivity(),
    							ProductEdit.class);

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
            db.open();
            // Setting the finished flag to 0 makes the row match the query's flag_finished = '0'
            // condition again.
            db.updateFinishedFlag(index, 0);
            db.close();

            listupdate();
        }

    }
});

    		AlertDialog alert = builder.create();

    		alert.show();	    	

    		break;

    		case 2: // sorting dialog
    		
    		// The entry order matches the SORTING values 0, 1 and 2.
    		CharSequence[] points = { getString(R.string.alphabetic) , getString(R.string.priceUp), getString(R.string.priceDown)};

    		AlertDialog.Builder builderRating = new AlertDialog.Builder(getActivity());
    		builderRating.setTitle(getString(R.string.sortProducts));

    		builderRating.setPositiveButton(getString(R.string.abort), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {

    				dialog.cancel();
    			}
    		});

    		// The current SORTING value marks the checked entry when the dialog opens.
    		builderRating.setSingleChoiceItems(points, SORTING, new DialogInterface.OnClickListener() {    
    			public void onClick(DialogInterface dialog, int item) {

    				if (item == 0) {
    					// commit writes the value to disk before returning, so the stored order is
    					// already saved when listupdate runs.
    					preferences.edit().putInt("sorting", 0).commit();
    					SORTING = 0;
    				} else if (item == 1) {
    					preferences.edit().putInt("sorting", 1).commit();
    					SORTING = 1;
    				} else if (item == 2) {
    					preferences.edit().putInt("sorting", 2).commit();
    					SORTING = 2;
    				}
        			
        			// reset list pos
        			listPosition = 0;
        			listupdate();
        			dialog.cancel();
        		}
        	});

    		AlertDialog alertRating	 = builderRating.create();

    		alertRating.show();
    		break;

        	default:
        	break;

    		}

    	}

    	/**
    	 * Only inflates the layout; onStart fills the list later, once this view exists.
    	 */
    	public View onCreateView(LayoutInflater inflater, ViewGroup container,			
    		Bundle savedInstanceState) {

    		View view = inflater.inflate(R.layout.wishlist_layout, container,
    				false);

			return view;
		}

		/**
		 * Draws one row per element of lv_pictureUrl from the outer arrays and the cost values
		 * read in onStart.
		 */
		class IconicAdapter extends ArrayAdapter<Object> {
			Activity context;

			IconicAdapter(Activity context) {
				// lv_pictureUrl sets the row count, so every other lv_ array must be at least this long.
				super(context, R.layout.wishlist_row, lv_pictureUrl);
				this.context = context;				
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				
				LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new row view is inflated on every call and convertView is not reused, so the
				// check and working icons set on one row never show up on another.
				convertView = inflater.inflate(R.layout.wishlist_row, null);

				TextView tv = (TextView) convertView.findViewById(R.id.label);
				tv.setText(lv_name[position]);

				// Rows whose lv_freigeschaltet is 1 get the check image and the status text.
				if (lv_freigeschaltet[position] == 1) {
					ImageView iconChecked = (ImageView) convertView
					.findViewById(R.id.check);

					iconChecked.setImageResource(R.drawable.check);

					TextView tv1 = (TextView) convertView.findViewById(R.id.status);
					tv1.setText(getResources().getString(R.string.status));

				}

				TextView tv1 = (TextView) convertView.findViewById(R.id.price);
				tv1.setText(String.format(getResources().getString(R.string.wishlist_price),
				    	symbol_before,df.format(lv_priceComplete[position]),
				    	symbol_after));
				
				// Rounded up to whole cigarettes; 3.5 / 0.25 gives exactly 14, while 3.6 / 0.25
				// gives 14.4, shown as 15.
				double todoCigaretts = lv_priceComplete[position] / costPerCig;
				int cigs = (int) Math
				.ceil(todoCigaretts);

				TextView tv2 = (TextView) convertView.findViewById(R.id.cigs);
				tv2.setText(getString(R.string.wishlist_cigarettes) + ": "
				+ cigs);

				// days needed at the daily consumption
				double daysTotal = lv_priceComplete[position]
				/ (Integer.parseInt(cigPerDay) * costPerCig);

				TextView tv3 = (TextView) convertView
				.findViewById(R.id.days);
				// Rounds to two decimals; for example 3.5 / (10 × 0.25) gives 1.4 days.
				tv3.setText(getString(R.string.wishlist_days) + ": "
				+ Math.round(daysTotal * 100) / 100.0);

				// Uppdates the working-img
				if (chosenProductPosition == position) {

        			ImageView iconChecked = (ImageView) convertView
        			.findViewById(R.id.check);

        			iconChecked.setImageResource(R.drawable.working);
        		}

        		// loads the image into the cache if it isn't there yet
        		if (!lv_pictureUrl[position].equals("")
        			&& !ImageLoader.cache
        			.containsKey(lv_pictureUrl[position])) {
        			
        			imageLoader
        			.loadImageInCache(lv_pictureUrl[position]);
        		}

        		// loads image from the cache
        		if (ImageLoader.cache
        			.containsKey(lv_pictureUrl[position])
        			&& !lv_pictureUrl[position].equals("")) {

        			ImageView icon = (ImageView) convertView
        			.findViewById(R.id.icon);
        			icon.setImageBitmap(ImageLoader.cache
        				.get(lv_pictureUrl[position]));
        		}
        		
        			return (convertView);

        	}
        }

	
	
	/**
	 * Opens the same Product screen as the add menu entry.
	 */
	private class AddProductListener implements View.OnClickListener {
		
		public void onClick(View view) {
			
			
			Intent intent = new Intent(getActivity(), Product.class);
			startActivity(intent);

		}
	}
	
	// Listener for clicks on the list items
	public void onItemClick(AdapterView<?> parentview, View childview,
			int position, long id) {
		
		
		// Copies the clicked row's values into fields because the dialog handlers run later and
		// read these fields, not the position.
		index = ar_index[position];
		scale = lv_scale[position];
		productName = lv_name[position];
		pictureUrl = lv_pictureUrl[position];
		productCategory = lv_category[position];
		price_euro = lv_price[position];
		price_cent = lv_priceCent[position];
		
		listPosition = position;
		
		createDialog(1);
		
	}
	
	/**
	 * Repeats the query and the array filling from onStart with the current SORTING; it needs c to
	 * be set, so it can only run after onStart.
	 */
	public void listupdate(){
		db.open();
		// The cursor of the previous list is closed before a new one is taken.
		c.close();
		c = null;

		if (SORTING == 0) { // call with default value
			c = db.getAllProducts("flag_finished = '0' or flag_finished is NULL or flag_chosen = '1'",
			"name ASC");
		} else if (SORTING == 1) {
			c = db.getAllProducts("flag_finished = '0' or flag_finished is NULL or flag_chosen = '1'",
			"pricedollar ASC, pricecent ASC");
		} else if (SORTING == 2) {
			c = db.getAllProducts("flag_finished = '0' or flag_finished is NULL or flag_chosen = '1'",
			"pricedollar DESC, pricecent DESC");
		}

		lv_pictureUrl = new String[c.getCount()];
		lv_scale = new Integer[c.getCount()];
		lv_name = new String[c.getCount()];
		lv_category = new String[c.getCount()];
		lv_price = new Integer[c.getCount()];
		lv_priceCent = new String[c.getCount()];
		ar_index = new Integer[c.getCount()];
		lv_freigeschaltet = new Integer[c.getCount()];
		lv_priceComplete = new Double[c.getCount()];


		c.moveToFirst();
		
		// init helper variables
		chosenProductIndex = -1;
		chosenProductPosition = -1;

		for (int i = 0; i < c.getCount(); i++) {

			lv_freigeschaltet[i] = c.getInt(8);
			lv_scale[i] = c.getInt(3);
			lv_name[i] = c.getString(1);
			lv_category[i] = c.getString(6);
			lv_pictureUrl[i] = c.getString(2);
			lv_price[i] = c.getInt(4);
			lv_priceCent[i] = c.getString(7);
			lv_priceComplete[i] = Double.parseDouble(lv_priceCent[i])/100 + lv_price[i];
			ar_index[i] = c.getInt(0);
			
			if (c.getInt(5)==1){
				chosenProductIndex = c.getInt(0);
				chosenProductPosition = i;
			}
			
			c.moveToNext();
		}

		// A new adapter is needed because ArrayAdapter keeps the array it was built with, and the
		// arrays were just replaced.
		IconicAdapter adapter = new IconicAdapter(getActivity());
		listView.setAdapter(adapter);
		
		db.close();

		// Scrolls back to the last clicked position, or to the top after a sort change.
		listView.setSelection(listPosition);
	}
	
};
