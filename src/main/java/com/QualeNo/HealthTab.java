/*
 * Shows a set of progress bars that measure the time elapsed since a stored quit moment. When the
 * checkboxQuit preference is on, onCreateView builds that moment from the quit_date and quit_time
 * preferences and takes its distance to the current time. It divides that distance by one fixed
 * span per bar and writes the result as a whole percentage into a paired TextView and ProgressBar,
 * showing the achieved string once a span has fully passed. With the preference off, the inflated
 * layout is returned with its default contents. createBundle packs a title for the tab activity
 * that hosts this fragment.
 */
package com.QualeNo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HealthTab extends SherlockFragment
{
    public static final String EXTRA_TITLE = "Health";
    
    /**
     * Scratch references that each label/bar block below reassigns; after onCreateView they hold
     * only the last pair.
     */
    private ProgressBar progressbar;
    private TextView tv;

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// quit starts as the current time and is overwritten only when the checkbox preference is
    	// set.
    	Calendar quit = Calendar.getInstance();
    	Calendar now = Calendar.getInstance();
    	long diff;
    	double minutes;
    	double hours;
    	
    	double h1;
    	double h2;
    	double h3;
    	double h4;
    	double h5;
    	double h6;
    	double h7;
    	double h8;
    	double h9;
    	double h10;
    	double h11;
    	double h12;
    	double h14;
    	
    	int h1_int;
    	int h2_int;
    	int h3_int;
    	int h4_int;
    	int h5_int;
    	int h6_int;
    	int h7_int;
    	int h8_int;
    	int h9_int;
    	int h10_int;
    	int h11_int;
    	int h12_int;    	
    	int h14_int;
    	
    	//themes
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light);	
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        //This inflater is an alternate inflater which uses an alternate theme to inflate the root layout with correct themes for the action bar
        View view = localInflater.inflate(R.layout.health_layout, container, false);
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());	
		// Everything below runs only with the preference on; otherwise no bar or label is touched.
		if(prefs.getBoolean("checkboxQuit", false) )
		{
   			Date date = null;
   		    // The stored date must match yyyy.MM.dd. A date in another form counts from today, the
   		    // date the quit date setting then shows.
   		    String dtStart = prefs.getString("quit_date", "2011.01.01");
   		    SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
   		    try 
   		    {
   		        date = format.parse(dtStart);
   		    } 
   		    catch (ParseException e)
   		    {
   		        e.printStackTrace();
   		        date = new Date();
   		    }
	    
   		     // The parsed date sits at midnight, so only hour and minute need setting; seconds and
   		     // milliseconds stay zero.
   		     quit.setTime(date);
   		     // quit_time must look like "HH:mm": a value without a colon throws
   		     // ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException,
   		     // and neither is caught here.
   		     quit.set(Calendar.HOUR_OF_DAY, Integer.valueOf(prefs.getString("quit_time", "00:00").split(":")[0]));
   		     quit.set(Calendar.MINUTE, Integer.valueOf(prefs.getString("quit_time", "00:00").split(":")[1]));
   		     now = Calendar.getInstance();
   		     // A quit moment in the future makes diff negative, and every percentage below then
   		     // comes out negative.
   		     diff = now.getTimeInMillis() - quit.getTimeInMillis();
   		     // Long division by 60000 truncates to whole minutes before widening to double, so 119
   		     // seconds counts as 1 minute; hours keeps its fraction because it divides by a double
   		     // literal.
   		     minutes = diff / 60000;
   		     hours = diff / 3600000.0;
   		     // Each ratio is elapsed time over one bar's span, so 1.0 means the span has passed,
   		     // and multiplying by 100 then casting truncates to a whole percent. Example: 30
   		     // minutes gives h1 = 1.5 and h1_int = 150, and 12 hours gives h3 = 0.5 and h3_int =
   		     // 50.
   		     h1 = minutes/20;
   		     h1_int=(int)(h1*100);
   		     h2 = hours/8;
   		     h2_int=(int)(h2*100);
   		     h3 = hours/24;
   		     h3_int=(int)(h3*100);
   		     h4 = hours/48;
   		     h4_int=(int)(h4*100);
   		     h5 = hours/72;
   		     h5_int=(int)(h5*100);
   		     // The ratios are computed in ascending order of span, with h14 (336 hours) falling
   		     // between h5 and h6, so the suffix numbers do not follow span order.
   		     h14 = hours/336;
   		     h14_int=(int)(h14*100);
   		     h6 = hours/2160;
   		     h6_int=(int)(h6*100);
   		     h7 = hours/6480;
   		     h7_int=(int)(h7*100);
   		     h8 = hours/8765.81;
   		     h8_int=(int)(h8*100);
   		     h12 = hours/17531.63;
   		     h12_int=(int)(h12*100);
   		     h9 = hours/43829.06;
   		     h9_int=(int)(h9*100);
   		     h10 = hours/87658.13;
   		     h10_int=(int)(h10*100);
   		     h11 = hours/131487.19;
   		     h11_int=(int)(h11*100);
   		     
   		     // Each block fills one label/bar pair: at 100 percent or more the label reads the
   		     // achieved string and the bar is pinned at 100; otherwise both get the truncated
   		     // percent, e.g. 50 after 10 minutes on this 20-minute bar.
   		     tv = (TextView) view.findViewById(R.id.pb_text_1);
	    	 progressbar = (ProgressBar) view.findViewById(R.id.progressbar_1);
	    	 if(h1_int >= 100)
	    	 {
	    		 tv.setText(getString(R.string.achieved));
	    		 progressbar.setProgress(100);
	    	 }
	    	 else
	    	 {
	    		 tv.setText(h1_int + "%");
	    		 progressbar.setProgress(h1_int);
	    	 }
	    	 
	    	 tv = (TextView) view.findViewById(R.id.pb_text_2);
	    	 progressbar = (ProgressBar) view.findViewById(R.id.progressbar_2);
	    	 if(h2_int >= 100)
	    	 {
	    		 tv.setText(getString(R.string.achieved));
	    		 progressbar.setProgress(100);
	    	 }
	    	 else
	    	 {
	    		 tv.setText(h2_int + "%");
	    		 progressbar.setProgress(h2_int);
	    	 }
	    	 
	    	 tv = (TextView) view.findViewById(R.id.pb_text_3);
	    	 progressbar = (ProgressBar) view.findViewById(R.id.progressbar_3);
	    	 if(h3_int >= 100)
	    	 {
	    		 tv.setText(getString(R.string.achieved));
	    		 progressbar.setProgress(100);
	    	 }
	    	 else
	    	 {
	    		 tv.setText(h3_int + "%");
	    		 progressbar.setProgress(h3_int);
	    	 }
	    	 
	    	 tv = (TextView) view.findViewById(R.id.pb_text_4);
	    	 progressbar = (ProgressBar) view.findViewById(R.id.progressbar_4);
	    	 if(h4_int >= 100)
	    	 {
	    		 tv.setText(getString(R.string.achieved));
	    		 progressbar.setProgress(100);
	    	 }
	    	 else
	    	 {
	    		 tv.setText(h4_int + "%");
	    		 progressbar.setProgress(h4_int);
	    	 }
	    	 
	    	 tv = (TextView) view.findViewById(R.id.pb_text_5);
	    	 progressbar = (ProgressBar) view.findViewById(R.id.progressbar_5);
	    	 if(h5_int >= 100)
	    	 {
	    		 tv.setText(getString(R.string.achieved));
	    		 progressbar.setProgress(100);
	    	 }
	    	 else
	    	 {
	    		 tv.setText(h5_int + "%");
	    		 progressbar.setProgress(h5_int);
	    	 }
	    	 
	    	 tv = (TextView) view.findViewById(R.id.pb_text_6);
	    	 progressbar = (ProgressBar) view.findViewById(R.id.progressbar_6);
	    	 if(h6_int >= 100)
	    	 {
	    		 tv.setText(getString(R.string.achieved));
	    		 progressbar.setProgress(100);
	    	 }
	    	 else
	    	 {
	    		 tv.setText(h6_int + "%");
	    		 progressbar.setProgress(h6_int);
	    	 }
	    	 
	    	 // Bar 14 is filled after bar 6 here, although its 336-hour span is shorter than bar
	    	 // 6's 2160 hours.
	    	 tv = (TextView) view.findViewById(R.id.pb_text_14);
	    	 progressbar = (ProgressBar) view.findViewById(R.id.progressbar_14);
	    	 if(h14_int >= 100)
	    	 {
	    		 tv.setText(getString(R.string.achieved));
	    		 progressbar.setProgress(100);
	    	 }
	    	 else
	    	 {
	    		 tv.setText(h14_int + "%");
	    		 progressbar.setProgress(h14_int);
	    	 }
	    	 
	    	 tv = (TextView) view.findViewById(R.id.pb_text_7);
	    	 progressbar = (ProgressBar) view.findViewById(R.id.progressbar_7);
	    	 if(h7_int >= 100)
	    	 {
	    		 tv.setText(getString(R.string.achieved));
	    		 progressbar.setProgress(100);
	    	 }
	    	 else
	    	 {
	    		 tv.setText(h7_int + "%");
	    		 progressbar.setProgress(h7_int);
	    	 }
	    	 
	    	 tv = (TextView) view.findViewById(R.id.pb_text_8);
	    	 progressbar = (ProgressBar) view.findViewById(R.id.progressbar_8);
	    	 if(h8_int >= 100)
	    	 {
	    		 tv.setText(getString(R.string.achieved));
	    		 progressbar.setProgress(100);
	    	 }
	    	 else
	    	 {
	    		 tv.setText(h8_int + "%");
	    		 progressbar.setProgress(h8_int);
	    	 }
	    	 
	    	 // Likewise, bar 12 (17531.63 hours) is filled between bars 8 and 9.
	    	 tv = (TextView) view.findViewById(R.id.pb_text_12);
	    	 progressbar = (ProgressBar) view.findViewById(R.id.progressbar_12);
	    	 if(h12_int >= 100)
	    	 {
	    		 tv.setText(getString(R.string.achieved));
	    		 progressbar.setProgress(100);
	    	 }
	    	 else
	    	 {
	    		 tv.setText(h12_int + "%");
	    		 progressbar.setProgress(h12_int);
	    	 }
	    	 
	    	 tv = (TextView) view.findViewById(R.id.pb_text_9);
	    	 progressbar = (ProgressBar) view.findViewById(R.id.progressbar_9);
	    	 if(h9_int >= 100)
	    	 {
	    		 tv.setText(getString(R.string.achieved));
	    		 progressbar.setProgress(100);
	    	 }
	    	 else
	    	 {
	    		 tv.setText(h9_int + "%");
	    		 progressbar.setProgress(h9_int);
	    	 }
	    	 
	    	 tv = (TextView) view.findViewById(R.id.pb_text_10);
	    	 progressbar = (ProgressBar) view.findViewById(R.id.progressbar_10);
	    	 if(h10_int >= 100)
	    	 {
	    		 tv.setText(getString(R.string.achieved));
	    		 progressbar.setProgress(100);
	    	 }
	    	 else
	    	 {
	    		 tv.setText(h10_int + "%");
	    		 progressbar.setProgress(h10_int);
	    	 }
	    	 
	    	 tv = (TextView) view.findViewById(R.id.pb_text_11);
	    	 progressbar = (ProgressBar) view.findViewById(R.id.progressbar_11);
	    	 if(h11_int >= 100)
	    	 {
	    		 tv.setText(getString(R.string.achieved));
	    		 progressbar.setProgress(100);
	    	 }
	    	 else
	    	 {
	    		 tv.setText(h11_int + "%");
	    		 progressbar.setProgress(h11_int);
	    	 }
        }
        
        return view;
    }
    
    /**
     * Stores title in a new Bundle under the key EXTRA_TITLE, whose value is "Health".
     */
    public static Bundle createBundle(String title)
    {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TITLE, title);
        return bundle;
    }
}
