/*
 * Computes and shows quit-smoking statistics in onStart from the default shared preferences, a
 * private "relapse" preferences file and the product rows read through DBAdapter, and offers to
 * share a summary. onStart reads the currency symbol position and wires the share button. Only
 * when checkboxQuit is true does it enable that button and fill the TextViews. Along the way it
 * sets date, diff, nonSmokedMinusRelapse, savedMoney and freigeschaltet, which the share dialog
 * and threadPostToFb later read. onCreateView supplies the layout whose views onStart looks up
 * through getView.
 */
package com.QualeNo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Statistic Tab.
 */
public class StatisticTab extends SherlockFragment {
	/**
	 * Stays disabled unless the quit branch of onStart runs, so the share paths read date and diff
	 * only after that branch has set them.
	 */
	private Button			btn_share;
	/**
	 * nonSmokedMinusRelapse is the whole number of cigarettes not smoked less the relapse count;
	 * numNonSmoked keeps the count before relapses and drives the relapse colour thresholds.
	 */
	private long 			nonSmokedMinusRelapse,numNonSmoked=0;
	private double			savedMoney;
	private Date			date;
	private String 			symbol_before, symbol_after;
	/**
	 * Count of product rows whose column 8 equals 1, reset and recounted on each onStart; it is
	 * also the last argument of every share text.
	 */
	private int 			freigeschaltet;
	/**
	 * Milliseconds from the quit date and time to now; every day and hour figure below is derived
	 * from it.
	 */
	private long			diff;
	/**
	 * Always prints two decimals, e.g. 3.5 becomes "3.50".
	 */
	DecimalFormat			df 					= new DecimalFormat("0.00");

	public static final String	EXTRA_TITLE			= "Statistic";

	@Override public void onStart() {
		super.onStart();

		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

		// get symbol and adjust to position
		String positionOfSymbolString 	= prefs.getString("positionOfSymbolPref", "0");
		// A value of 0 puts the currency symbol after the amount, any other value puts it before;
		// the other symbol field is set empty, so both can always be concatenated around an
		// amount.
		int positionOfSymbolInt 		= Integer.parseInt(positionOfSymbolString);
		if(positionOfSymbolInt == 0) {
			symbol_after 	= prefs.getString("currencyPref", "€");
			symbol_before 	= "";
		} else {
			symbol_before 	= prefs.getString("currencyPref", "€");
			symbol_after 	= "";
		}

		btn_share=(Button) getView().findViewById(R.id.btn_share);
		btn_share.setEnabled(false);
		btn_share.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Preview-Dialog erzeugen
				final EditText share=new EditText(getActivity());
				// Every share text uses the same arguments: the formatted quit date, whole days,
				// net cigarettes, symbol, money, symbol and freigeschaltet. The positive button
				// builds the text anew rather than reading this EditText.
				share.setText(String.format(
						getResources().getString(R.string.cb_statistic),
						summaryFormatter().format(date.getTime()),diff / (1000 * 60 * 60 * 24),nonSmokedMinusRelapse,symbol_before,df.format(savedMoney),symbol_after,freigeschaltet));
				new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.share_your_status)).setView(share).setNegativeButton(getString(R.string.abort),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {}
				}).setPositiveButton(getString(R.string.statistic_share),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						final CharSequence[] items={
								getString(R.string.select_application),
								getString(R.string.copy2clipboard),
								"Facebook"};
						// Auswahldialog ueber Anwendungen erscheinen lassen zum Teilen
						new AlertDialog.Builder(getActivity()).setItems(items,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								// The index follows the items array: 0 opens the system chooser
								// with the signature appended, 1 opens Help with the text as the
								// "share" extra, 2 runs the network check and posting path.
								if(whichButton == 0) {
									// normales teilen
									share("Get Rich or Die Smoking",
										String.format(
												getResources().getString(R.string.cb_statistic),
												summaryFormatter().format(date.getTime()),diff / (1000 * 60 * 60 * 24),nonSmokedMinusRelapse,symbol_before,df.format(savedMoney),symbol_after,freigeschaltet)
									+ getString(R.string.signature));
								} else if(whichButton == 1) {
									// copy to clipboard
									Intent intent=new Intent(getActivity(),Help.class);
									intent.putExtra("share",String.format(
											getResources().getString(R.string.cb_statistic),
											summaryFormatter().format(date.getTime()),diff / (1000 * 60 * 60 * 24),nonSmokedMinusRelapse,symbol_before,df.format(savedMoney),symbol_after,freigeschaltet));
									startActivity(intent);
								} else if(whichButton == 2) {
									// fb
									threadPostToFb();
								}
							}
						}).show();
					}
				}).show();
			}
		});

		// When this is off, the statistic views keep their layout contents and the share button
		// stays disabled.
		if(prefs.getBoolean("checkboxQuit", false)) {
			btn_share.setEnabled(true);
			DBAdapter 		db = new DBAdapter(getActivity());
			int years		= 0;
			String days_string,hours_string,years_string;

			String timePerCig 		= prefs.getString("editTpCPref", "5");
			String dtStart 			= prefs.getString("quit_date", "2012.01.01");
			SimpleDateFormat 
			format2 				= new SimpleDateFormat("yyyy.MM.dd"); 
			date 					= null;
			try { date = format2.parse(dtStart); } 
			// Counted from today, as in HealthTab.
			catch (ParseException e) { e.printStackTrace(); date = new Date(); }
			
	        String quitTime 		= prefs.getString("quit_time", "20:00");
	        SimpleDateFormat 
	        format3 				= new SimpleDateFormat("HH:mm"); 
	        Date time 				= null;
	        try { time = format3.parse(quitTime); } 
	        catch (ParseException e) { e.printStackTrace(); }
	        
			TextView tv = (TextView) getView().findViewById(R.id.Stats_finish);
			tv.setText(summaryFormatter().format(date.getTime()) +"\n" + timeFormatter().format(time));
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// Hour and minute come from splitting quit_time on ":", so "20:30" gives 20 and 30 and
			// the quit moment is that time on the stored date in the default time zone.
			cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(prefs.getString("quit_time", "00:00").split(":")[0]));
			cal.set(Calendar.MINUTE, Integer.valueOf(prefs.getString("quit_time", "00:00").split(":")[1]));
			diff = Calendar.getInstance().getTimeInMillis()-cal.getTimeInMillis();
			
			// Example: a diff of 2 days 6 h 30 min (196,200,000 ms) gives days_1 = 2, hours_1 =
			// 6.5 with its fraction kept, and temp_hours = 6.
			long	days_1 	  = diff / (1000 * 60 * 60 * 24);
			double  hours_1   = (diff / (1000 * 60 * 60.0)) % 24;
			long   temp_days  = (diff / (1000 * 60 * 60 * 24));
			long   temp_hours = (diff / (1000 * 60 * 60)) % 24;

			// Years are counted as 365 days with no leap days: 800 days gives 2 years and 70
			// remaining days.
			if(temp_days >= 365) {
				years = (int)temp_days / 365;
			}
			// The days shown are those past whole years.
			if (((int)temp_days % 365) == 1) {
				days_string=getString(R.string.statistic_day);
			} else {
				days_string=getString(R.string.statistic_days);
			}
			if (((int)temp_hours) == 1) {
				hours_string=getString(R.string.statistic_hour);
			} else {
				hours_string=getString(R.string.statistic_hours);
			}
			if (years == 1) {
				years_string=getString(R.string.statistic_year);
			} else {
				years_string=getString(R.string.statistic_years);
			}

			tv = (TextView) getView().findViewById(R.id.Stats_time);
			// Under one day only hours are shown, under a year days and hours, otherwise years,
			// days modulo 365 and hours.
			if(years<1) {
				if(temp_days<1) {
					tv.setText((diff / (1000 * 60 * 60 )) % 24 + " " + hours_string);
				} else {
					tv.setText(diff / (1000 * 60 * 60 * 24) + " " + days_string + "\n" + (diff / (1000 * 60 * 60)) % 24  + " " + hours_string);
				}
			} else {
				tv.setText(years + " " + years_string +"\n"+ (diff / (1000 * 60 * 60 * 24)) % 365  + " " + days_string+ "\n"+ (diff / (1000 * 60 * 60)) % 24  + " " + hours_string);
			}

			// share of the current day already passed, in percent
			double prozent= 100*hours_1/24;
			String cigPerDay 				= prefs.getString("editCpDPref", "10");
			// Daily count per whole day plus the same share of a day: with 10 a day and 2 days 6.5
			// h, prozent is about 27.08 and nonSmoked is 22.708, truncated to 22 in nonSmoked1.
			double nonSmoked 				= Integer.parseInt(cigPerDay)*days_1+Integer.parseInt(cigPerDay)*prozent/100;
			long nonSmoked1 				= (long) nonSmoked;
			numNonSmoked=nonSmoked1;

			SharedPreferences preferences 	= getActivity().getSharedPreferences("relapse", Context.MODE_PRIVATE);
			// The relapse count lives in its own private preferences file, with 0 when nothing is
			// stored.
			int numRelapse 					= preferences.getInt("relapse", 0);

			// non smoked minus the relapse
			nonSmokedMinusRelapse 			= nonSmoked1-numRelapse;
			// also adjust nonSmoked double
			nonSmoked 						= nonSmoked-numRelapse;

			String costPerPack 				= prefs.getString("editPricePref", "5");
			String cigPerPack 				= prefs.getString("editCpPPref", "20");
			String tarPerCig 				= prefs.getString("editTarPref", "10");
			String nicotinePerCig 			= prefs.getString("editNicotinePref", "0.6");

			// Price per cigarette times the fractional net count: 5 per pack of 20 and 22.708
			// cigarettes give 5.677, rounded to 5.68.
			savedMoney = Double.parseDouble(costPerPack) / Double.parseDouble(cigPerPack) * nonSmoked;
			savedMoney = Math.round(savedMoney * 100) / 100.;
			tv = (TextView) getView().findViewById(R.id.Stats_money);
			tv.setText(symbol_before+df.format(savedMoney)+symbol_after);

			// Packs are rounded to the nearest whole; 22 cigarettes at 20 per pack give 1, so only
			// the count is shown, since the pack hint needs more than 1.
			int packs = (int)Math.round(nonSmokedMinusRelapse/Double.parseDouble(cigPerPack));
			tv = (TextView) getView().findViewById(R.id.Stats_cigs);
			if(packs>1) {tv.setText(nonSmokedMinusRelapse + "\n" +"(~"+packs+" "+getString(R.string.statistic_packs)+")");} else {tv.setText(nonSmokedMinusRelapse+"");}

			// tar
			int tar = (int)nonSmoked * Integer.parseInt(tarPerCig);
			tv = (TextView) getView().findViewById(R.id.Stats_tar);
			// Splits milligrams into kg, g and mg: 1,234,567 mg shows "1kg 234g 567mg".
			if (tar >= 1000) { 
				int tarGramm = (tar / 1000);
				tar	= tar - 1000 * tarGramm;
				if(tarGramm >= 1000) {
					int tarKg = (tarGramm / 1000);
					tarGramm = tarGramm - 1000 * tarKg;
					tv.setText(tarKg + "kg " + tarGramm + "g "  + tar + "mg");
				} else {
					tv.setText(tarGramm + "g " + tar + "mg" );
				}
			} else {
				tv.setText(tar+"mg");
			}
			
			// nicotine intake
			double nicotine = (int)nonSmoked*Double.parseDouble(nicotinePerCig);
			tv = (TextView) getView().findViewById(R.id.Stats_nicotine);
			// Below 1000 mg the value keeps two decimals through shortNumber, e.g. 22 × 0.6 shows
			// "13.2mg"; above it the milligram remainder is cut to a whole number.
			if(nicotine >= 1000)  { 
				int nicotineGramm = (int)(nicotine / 1000);
				int nic = (int)(nicotine - 1000 * nicotineGramm);
				if(nicotineGramm >= 1000) {
					int nicotineKg = nicotineGramm / 1000;
					nicotineGramm = nicotineGramm - 1000 * nicotineKg;
					tv.setText(nicotineKg + "kg " + nicotineGramm + "g "  + nic + "mg");
				} else {
					tv.setText(nicotineGramm + "g " + nic + "mg" );
				}
			} else {
				tv.setText(shortNumber(nicotine)+"mg");
			}
			
			// lifetime saved
			int saved_min 	= (int) (Integer.parseInt(timePerCig) * nonSmoked);
			// Minutes per cigarette times the fractional net count, cut to whole minutes: 5 ×
			// 22.708 gives 113, shown as "0d 1h 53m".
			int saved_days 	= saved_min / 1440;
			int saved_hours = (saved_min / 60) % 24;
			saved_min 		= saved_min % 60;
			tv = (TextView) getView().findViewById(R.id.Stats_savedTime);
			tv.setText(saved_days +"d "+saved_hours +"h "+saved_min +"m");

			db.open();
			// Walks every product row; column 4 holds whole units and column 7 hundredths, so 4
			// and 50 add 4.50 to the total, and rows with column 8 equal to 1 also add to the
			// second sum.
			Cursor c 				= db.getAllProducts(null, "name ASC");
			int count 				= c.getCount();
			freigeschaltet 			= 0;
			double gesamtKosten     = 0;
			double gesamtKosten_frei     = 0;
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) { // for freigeschaltet
				if(c.getInt(8)==1) {
					freigeschaltet++;
					double euro_frei = c.getInt(4);
					double cent_frei = c.getInt(7);
					gesamtKosten_frei += euro_frei + cent_frei/100;
				}
				// for total prize
				double euro = c.getInt(4);
				double cent = c.getInt(7);
				gesamtKosten += euro + cent/100;
				c.moveToNext();
			}
			// Cursor and database are closed before the views are filled; only the totals computed
			// above are used afterwards.
			c.close();
			db.close();

			tv = (TextView) getView().findViewById(R.id.Stats_numProducts);
			// shortNumber rounds the total to cents before df pads it to two decimals.
			tv.setText(""+count+"\n"+"("+symbol_before+df.format(shortNumber(gesamtKosten))+symbol_after+")");
			tv = (TextView) getView().findViewById(R.id.Stats_numFreigeschaltet);
			tv.setText(""+freigeschaltet+"\n"+"("+symbol_before+df.format(shortNumber(gesamtKosten_frei))+symbol_after+")");

			tv = (TextView) getView().findViewById(R.id.Stats_relapse);
			tv.setText(""+numRelapse);
			if(numRelapse>0) {
				// Integer division of the count before relapses: 22 with 3 relapses gives 7, so
				// red text; with 5 relapses it gives 4, which also darkens the background.
				if(numNonSmoked/numRelapse<10) {
					tv.setTextColor(Color.RED);
				}
				if(numNonSmoked/numRelapse<5) {
					tv.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
				}
			}
		}
	}
    @Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
    	// Not attached here; the fragment system adds the returned view to its container.
    	View view = inflater.inflate(R.layout.statistic_layout,container,false);
    	return view;
    }

    
    /**
     * Puts the title under the EXTRA_TITLE key, "Statistic".
     */
    public static Bundle createBundle(String title) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TITLE, title);
        return bundle;
    }


	/**
	 * Makes a new formatter on each call, so no SimpleDateFormat instance is shared between
	 * callers; month names follow the default locale.
	 */
	public static SimpleDateFormat summaryFormatter() {
		return new SimpleDateFormat("dd. MMMM yyyy");
	}
	
	public static SimpleDateFormat timeFormatter() {
		return new SimpleDateFormat("HH:mm");
	}

	/**
	 * Rounds half up to two decimals, e.g. 2.346 becomes 2.35.
	 */
	private double shortNumber(double number) {
		return Math.round(number * 100) / 100.;
	}

	// teilen
	private void share(String subject,String text) {
		// Plain-text send wrapped in a chooser, so the user picks the target app every time.
		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT,subject);
		intent.putExtra(Intent.EXTRA_TEXT,text);
		startActivity(Intent.createChooser(intent,getString(R.string.share_with)));
	}

	void threadPostToFb() {
		// With no active network only a toast is shown and ShareOnFacebook is not started.
		if(!isNetworkAvailable()) {
			Toast.makeText(getActivity().getApplicationContext(),getString(R.string.failureInternet),Toast.LENGTH_LONG).show();
		} else {
			Intent postOnFacebookWallIntent=new Intent(getActivity(),ShareOnFacebook.class);
			postOnFacebookWallIntent.putExtra("facebookMessage",String.format(
					getResources().getString(R.string.fb_statistic),
					summaryFormatter().format(date.getTime()),diff / (1000 * 60 * 60 * 24),nonSmokedMinusRelapse,symbol_before,df.format(savedMoney),symbol_after,freigeschaltet)
			+ getString(R.string.signature));
			startActivity(postOnFacebookWallIntent);
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager=(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo=connectivityManager.getActiveNetworkInfo();
		// True whenever the system reports any active network info.
		return activeNetworkInfo != null;
	}
}
