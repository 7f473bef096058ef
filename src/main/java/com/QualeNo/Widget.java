/*
 * Renders a home-screen widget showing how close the money saved since a quit moment comes to
 * paying for one chosen product. For each widget instance, updateAppWidget reads all products from
 * DBAdapter, sums the prices of enabled ones and loads the chosen product. It then combines the
 * quit date and time, cigarettes per day, relapse count and pack price from preferences into a
 * progress bar, a percentage, and the cigarettes and days still remaining. onReceive redraws every
 * instance on a custom broadcast and opens MainScreen when the widget is tapped.
 */
package com.QualeNo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Widget extends AppWidgetProvider {
	
	DBAdapter db;
	
	boolean dbempty;
	
	String productName;
	private String price_cent;
	private int price;
	private double price_complete;

	/**
	 * Filled by updateAppWidget from the product table and read again later in the same call.
	 * moneyOfEnabledProducts is the sum of enabled products' prices, and freigeschaltet is the
	 * enabled flag of the chosen product.
	 */
	private double moneyOfEnabledProducts;
	private int freigeschaltet;
		
	/**
	 * Action of the tap broadcast; onReceive matches it to open MainScreen.
	 */
	private final String WIDGET_TAPPED = "com.QualeNo.widget.WIDGET_TAPPED";
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Every path ends in appWidgetManager.updateAppWidget, so the click handler set below is
     * attached on both the placeholder and the computed branch.
     */
    protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
    	
    	Intent intentWidget = new Intent(context, Widget.class);
    	intentWidget.setAction(WIDGET_TAPPED);
    	// The tap comes back to this provider as a broadcast instead of starting the activity
    	// directly; onReceive turns it into the MainScreen launch.
    	PendingIntent pending = PendingIntent.getBroadcast(context, 0, intentWidget, 0);	
    	views.setOnClickPendingIntent(R.id.WidgetLayout, pending);

    	// first check if the products are checked
		dbempty = true;
		// Reset on each call because the loop below adds with +=, so a reused provider instance
		// would otherwise carry totals over from an earlier update.
		moneyOfEnabledProducts = 0;
		
		db = new DBAdapter(context);
	    db.open();
	    Cursor c = db.getAllProducts(null, "name ASC");
	    c.moveToFirst();
	    // Walks every product. For enabled rows the price is column 4 as whole units plus column 7
	    // parsed as hundredths, so 1 and "50" give 1.50.
	    for(int i = 0; i < c.getCount(); i++){	  	    		    	
	    	// check enabled/disabled
	    	if(c.getInt(8) == 1){
	    		price = c.getInt(4);
		    	price_cent = c.getString(7);
		    	price_complete = price + Double.parseDouble(price_cent)/100;
	    		moneyOfEnabledProducts += price_complete;
	    	}
	    	
	    	c.moveToNext();
	    }
	    c.close();
	    
	    // Only the first row with flag_chosen set is read. If there is none, dbempty stays true
	    // and the placeholder branch runs.
	    Cursor c2 = db.getAllProducts("flag_chosen = '1'", null);
	    if(c2.getCount() > 0){
		    c2.moveToFirst();
		    dbempty = false;
		    productName = c2.getString(1);
	    	price = c2.getInt(4);
	    	price_cent = c2.getString(7);
	    	price_complete = price + Double.parseDouble(price_cent)/100;
	    	freigeschaltet = c2.getInt(8);
	    }		    
	    c2.close();
	    db.close();
		
	    if(!prefs.getBoolean("checkboxQuit", false) || dbempty){
	    	// No quit date or no chosen product: show placeholder values
	    	views.setProgressBar(R.id.progressbar_Horizontal, 100, 0, false);
	    	views.setTextViewText(R.id.achievment, "0,00%");
	    	views.setTextViewText(R.id.TrendDays, "X " + context.getString(R.string.widget_days));
	    	views.setTextViewText(R.id.TrendCigs, "X " + context.getString(R.string.widget_cig));
	    	appWidgetManager.updateAppWidget(appWidgetId, views);
	    } else {
	    	views.setTextViewText(R.id.productName, productName);           
	    	// Get preference of stop time and date
	    	String time_date = prefs.getString("quit_date", "2011.01.01");  
	    	Date time = null;
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

	    	try {
				time = sdf.parse(time_date);
			} catch (ParseException e) {
				e.printStackTrace();
				// Counted from today, as in HealthTab.
				time = new Date();
			}
	    	
	    	Calendar cal = Calendar.getInstance();
	    	cal.setTime(time);
	    	// quit_time is expected as "HH:mm". Its hour and minute are set on the parsed date, so
	    	// the quit moment is date plus time.
	    	cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(prefs.getString("quit_time", "00:00").split(":")[0]));
	    	cal.set(Calendar.MINUTE, Integer.valueOf(prefs.getString("quit_time", "00:00").split(":")[1]));
	    	
	    	// Calculate curent days
	    	long difference = Calendar.getInstance().getTimeInMillis() - cal.getTimeInMillis() ;	    	
			// differenzeInStunden is the hours past the last whole day, and prozent is that share
			// of a day; 30 hours gives 6 hours, 25 and current_days 1.
			double differenzeInStunden = difference / 3.6E06 % 24.0;
			double prozent = (100 * differenzeInStunden) / 24;	
			long current_days = difference / 1000 / 60 / 60 / 24;
				    	
			// calculate achievment
	    	String cpd = prefs.getString("editCpDPref", "10");    			
	    	// Cigarettes not smoked so far: with cpd 20 and 30 hours this is 20 + 5 = 25, and two
	    	// relapses then leave 23.
	    	double rauchenUeberhaupt = Integer.parseInt(cpd) * current_days + Integer.parseInt(cpd) * prozent / 100;
	    	
	    	// Rückfall zählt nicht
	    	SharedPreferences settings = context.getSharedPreferences("relapse", Context.MODE_PRIVATE);
			int number_of_relapse = settings.getInt("relapse", 0);	
			rauchenUeberhaupt = rauchenUeberhaupt - number_of_relapse;
			
	    	String preis_einer_packung_in_euro = prefs.getString("editPricePref", "5");
	    	String eine_packung = prefs.getString("editCpPPref", "20");			    	
	    	double preis_eines_bullets = Double.parseDouble(preis_einer_packung_in_euro) / Double.parseDouble(eine_packung);				        	
	    	// With a pack price of 5 and 20 per pack each cigarette costs 0.25, so 23 cigarettes
	    	// give 5.75.
	    	double gespartes_geld = preis_eines_bullets*rauchenUeberhaupt;		
	    	
	    	// subtract the money of the enabled products
	    	gespartes_geld = gespartes_geld - (moneyOfEnabledProducts);	    	
	    	// The enabled products' cost is taken off and the result rounded to cents; with 1.50
	    	// enabled this leaves 4.25.
	    	gespartes_geld = (double) Math.round(gespartes_geld * 100) / 100;
	    	
	    	// for trend views, we need the number of cigarettes
			double current_cigaretts = rauchenUeberhaupt - (moneyOfEnabledProducts) / preis_eines_bullets;

	    	// Share of the chosen product's price already saved: 4.25 of 10.00 gives 42.5, shown
	    	// as "42.5%" while the bar gets the truncated 42. A chosen product with flag 1 forces
	    	// 100, so the finished branch runs.
	    	double achievmentDouble = (gespartes_geld/price_complete * 100);
	    	achievmentDouble = (double)Math.round(achievmentDouble * 100) / 100;   
	    	int achievment = (int) achievmentDouble;
	    	if(freigeschaltet == 1)	achievmentDouble = 100;
	    	if(achievmentDouble < 100){
	    		views.setProgressBar(R.id.progressbar_Horizontal, 100, achievment, false);
            	
	    		views.setTextViewText(R.id.achievment, ""+achievmentDouble + "%");    
	    	
	    		// remaining cigarettes and days until the product is affordable
            	double resultInCigs = 0.0;
            	double resultInDays = 0.0;
            	// Remaining cigarettes: 10.00 / 0.25 = 40, minus current_cigaretts (23 - 1.50 /
            	// 0.25 = 17), gives 23, rounded up. Remaining days: the unsaved 5.75 divided by
            	// one day's worth (20 * 0.25 = 5) gives 1.15.
            	resultInCigs = price_complete / preis_eines_bullets;
            	resultInCigs = resultInCigs - current_cigaretts;
            	resultInDays = price_complete - (current_cigaretts * preis_eines_bullets);
            	resultInDays = resultInDays / (Integer.parseInt(cpd) * preis_eines_bullets);
            	resultInDays = (double) Math.round(resultInDays * 100) / 100;
            	resultInCigs = Math.ceil(resultInCigs);
        		views.setTextViewText(R.id.TrendCigs, ""+(int)resultInCigs+" "+context.getString(R.string.widget_cig));
        		views.setTextViewText(R.id.TrendDays, ""+resultInDays+" "+context.getString(R.string.widget_days));
            	
	    	} else {	    		
	    		views.setProgressBar(R.id.progressbar_Horizontal, 100, 100, false);
	    		// Flag 1 shows the finished text; a product whose price has merely been reached
	    		// shows 100%.
	    		if(freigeschaltet == 1)	views.setTextViewText(R.id.achievment, context.getString(R.string.widget_finished));
	    		else views.setTextViewText(R.id.achievment, "100%");                 	       
	    		
	        	// Trend is null when product is bought	        	
	        	views.setTextViewText(R.id.TrendCigs, "0"+" "+context.getString(R.string.widget_cig));
	        	views.setTextViewText(R.id.TrendDays, "0"+" "+context.getString(R.string.widget_days));	    		
	    	}
	    	
	    	appWidgetManager.updateAppWidget(appWidgetId, views);	    	
	    }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	
    	// The custom action redraws every placed instance of this provider. Any other action,
    	// including the standard update broadcast, goes to super, which dispatches to onUpdate.
    	if (action.equals("com.qualeno.widget.MY_INTENT_RECEIVER")) {               
    		AppWidgetManager gm = AppWidgetManager.getInstance(context);
    		int[] ids = gm.getAppWidgetIds(new ComponentName(context, Widget.class));
        	for (int id : ids) {
        		updateAppWidget(context, gm, id);
        	}
    	} else if(action.equals(WIDGET_TAPPED)){
    		Intent intentWidget = new Intent(context, MainScreen.class);
    		// A receiver's context is not an activity, so the new-task flag is required to start
    		// one from here.
    		intentWidget.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(intentWidget);    		    		
    	} else {
    		super.onReceive(context, intent);    		
    	}
    	    	
    }
}
