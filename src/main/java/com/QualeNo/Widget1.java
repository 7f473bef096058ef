/*
 * Renders a second widget with running totals since the quit moment: days with a two-digit
 * fraction, cigarettes not smoked and money saved. A preference places the currency symbol before
 * or after the amount. The quit moment and counts use the same preferences as Widget, but no
 * product data is read. When no quit date is set, the three fields are blanked. onReceive redraws
 * every instance on the custom broadcast and opens MainScreen for the tap action.
 */
package com.QualeNo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Widget1 extends AppWidgetProvider {
	/**
	 * df gives money two decimals; df_zero pads the day fraction to two digits, so 5 becomes "05".
	 */
	DecimalFormat df = new DecimalFormat("0.00");
	DecimalFormat df_zero = new DecimalFormat("00");
	
	private final String WIDGET_TAPPED = "com.QualeNo.widget.WIDGET_TAPPED";
	
	/**
	 * Set on each update from the currency preference; in that branch one of the two is always
	 * empty.
	 */
	private String symbol_before;
	private String symbol_after;
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {    
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget1_layout);
    	   	
    	// The tap broadcast targets Widget, whose onReceive also handles WIDGET_TAPPED by opening
    	// MainScreen.
    	Intent intentWidget = new Intent(context, Widget.class);
    	intentWidget.setAction(WIDGET_TAPPED);
    	PendingIntent pending = PendingIntent.getBroadcast(context, 0, intentWidget, 0);	
    	views.setOnClickPendingIntent(R.id.WidgetLayout, pending);  	

		if(prefs.getBoolean("checkboxQuit", false)){
	    	String positionOfSymbolString = prefs.getString("positionOfSymbolPref", "0");
			int positionOfSymbolInt = Integer.parseInt(positionOfSymbolString);

    		// A positionOfSymbolPref of "0" puts the symbol after the amount; any other number
    		// puts it before.
    		if (positionOfSymbolInt == 0) {
    			symbol_after = prefs.getString("currencyPref", "€");
    			symbol_before = "";
    		} else {
    			symbol_before = prefs.getString("currencyPref", "€");
    			symbol_after = "";
    		}   
    	    	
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
	    	cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(prefs.getString("quit_time", "00:00").split(":")[0]));
	    	cal.set(Calendar.MINUTE, Integer.valueOf(prefs.getString("quit_time", "00:00").split(":")[1]));

	    	// Calculate curent days
	    	long difference = Calendar.getInstance().getTimeInMillis() - cal.getTimeInMillis() ;	    	
			// prozent is the elapsed share of the current day in percent. It is used both for the
			// displayed fraction and for the partial day's cigarettes.
			double differenzeInStunden = difference / 3.6E06 % 24.0;
			double prozent = (100 * differenzeInStunden) / 24;	
			long current_days = difference / 1000 / 60 / 60 / 24;
	    	
			views.setTextViewText(R.id.tv_current_days, ""+current_days );
	    	// Shown after the day count. 30 hours gives "1" and ",25", read as 1,25 days.
	    	// Truncated, so the last minutes of a day show ,99 and not ,100.
	    	views.setTextViewText(R.id.tv_current_days_rest, ","+df_zero.format((int) prozent));
	    	
	    	// calculate how many cigarettes are not smoked
	    	String cpd = prefs.getString("editCpDPref", "10");   
	    	// With cpd 20 and 1,25 days this is 25.
	    	double rauchenUeberhaupt = Integer.parseInt(cpd) * current_days + Integer.parseInt(cpd) * prozent / 100;

	    	// Rückfall zählt nicht
	    	SharedPreferences settings = context.getSharedPreferences("relapse", Context.MODE_PRIVATE);
	    	int number_of_relapse = settings.getInt("relapse", 0);
	    	// The shown count is truncated before relapses are taken off, so 25.0 minus 2 gives
	    	// 23. The money below uses the untruncated value, so a partial cigarette still adds to
	    	// it.
	    	long rauchenUeberhauptGanz = (long) rauchenUeberhaupt;
	    	rauchenUeberhaupt = rauchenUeberhaupt - number_of_relapse;
	    	long rauchenOhneRueckfall = rauchenUeberhauptGanz - number_of_relapse;
	    	
	    	views.setTextViewText(R.id.tv_current_cigarettes, ""+(rauchenOhneRueckfall));

	    	String preis_einer_packung_in_euro = prefs.getString("editPricePref", "5");
	    	String eine_packung = prefs.getString("editCpPPref", "20");			    	
	    	// The per-cigarette price comes from pack price over pack size: 5 / 20 = 0.25, so 23
	    	// cigarettes give 5.75. That amount is formatted with the default locale's decimal
	    	// separator and wrapped by the symbol.
	    	double preis_eines_bullets = Double.parseDouble(preis_einer_packung_in_euro) / Double.parseDouble(eine_packung);	    	
	    	double gespartes_geld = preis_eines_bullets*rauchenUeberhaupt;	
	    
	    	views.setTextViewText(R.id.tv_current_money, ""+symbol_before+df.format(gespartes_geld)+symbol_after);
    		
	    	appWidgetManager.updateAppWidget(appWidgetId, views);
    		
    	} else {
    		// Without a quit date the fields are cleared rather than filled with placeholders;
    		// tv_current_days_rest is not set in this branch.
    		views.setTextViewText(R.id.tv_current_days, "");
        	views.setTextViewText(R.id.tv_current_cigarettes, "");
        	views.setTextViewText(R.id.tv_current_money, "");
        	
        	appWidgetManager.updateAppWidget(appWidgetId, views);
    	}          	    	
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	
    	// Redraws every instance of Widget1 on the custom action; unrecognised actions go to
    	// super.
    	if (action.equals("com.qualeno.widget.MY_INTENT_RECEIVER")) {               
    		AppWidgetManager gm = AppWidgetManager.getInstance(context);
    		int[] ids = gm.getAppWidgetIds(new ComponentName(context, Widget1.class));
        	for (int id : ids) {
        		updateAppWidget(context, gm, id);
        	}
    	} else if(action.equals(WIDGET_TAPPED)){
    		Intent intentWidget = new Intent(context, MainScreen.class);
    		intentWidget.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(intentWidget);    		    		
    	} else {
    		super.onReceive(context, intent);    		
    	}
    	    	
    }
}
