/*
 * Builds the achievements screen of the quit-smoking statistics and lets the user share any
 * unlocked achievement. onCreateView reads the currency symbol and its position from the default
 * preferences, then formats the four money labels with them. If the "checkboxQuit" preference is
 * true, it also computes the time since the stored quit date and time, the cigarettes not smoked
 * (minus relapses), the money saved, and the number of finished products in the database. Each
 * achievement tile is then shown as unlocked or greyed out against its threshold. Unlocked tiles
 * get a visible share icon whose click goes through shareAchievement to a chooser, the Help
 * activity, or the ShareOnFacebook activity. The symbol_before and symbol_after fields carry the
 * currency choice from onCreateView to the money share listeners.
 */
package com.QualeNo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Every method here calls getActivity() or getString(), so the fragment must be attached to an
 * activity whenever they run.
 */
public class AchievementTab extends SherlockFragment {	
	
	/**
	 * Key under which createBundle stores the title.
	 */
	public static final String EXTRA_TITLE = "Achievement";
	/**
	 * Exactly one of symbol_before and symbol_after holds the currency symbol and the other is
	 * empty; onCreateView sets both before any money share listener can read them.
	 */
	private String symbol_before;
    private String symbol_after;

	/**
	 * Adds nothing to the superclass behaviour; all setup happens in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	/**
	 * Shows a three-item list dialog for the given achievement text; the order of items must match
	 * the whichButton branches below, since the click index is the item's position.
	 */
	void shareAchievement(final String text)
    {
        // share options: other app, clipboard, Facebook
        CharSequence[] items = {
                getString(R.string.select_application),
                getString(R.string.copy2clipboard),
                "Facebook"
        };

        // The dialog is built on the activity context and shown at once; a dismissed dialog calls
        // no branch.
        new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (whichButton == 0)
                {
                    // The subject is a fixed literal and the signature string is appended, so the
                    // chosen app receives text plus signature.
                    share("Get Rich or Die Smoking", text + getString(R.string.signature));
                }
                else if(whichButton == 1)
                {
                    // The option labelled by the copy2clipboard string passes the bare text,
                    // without the signature, to Help under the extra key "share".
                    Intent intent = new Intent(getActivity(), Help.class);
                	intent.putExtra("share", text);
                    startActivity(intent);
                }
                else if (whichButton == 2)
                {
                	// The Facebook option delegates the network check and signature handling to
                	// threadPostToFb.
                	threadPostToFb(text);
                }
            }

        }).show();
    }
	/**
	 * Sends plain text through ACTION_SEND wrapped in a chooser, so the user picks a target app
	 * every time, even if a default is set.
	 */
	private void share(String subject, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
    }
	/**
	 * Runs on the caller's thread: it only checks connectivity and starts the ShareOnFacebook
	 * activity, or shows a toast when no network is available.
	 */
	void threadPostToFb(final String text)
    {
        Utils utils = new Utils();

        if (!utils.isNetworkAvailable(getActivity()))
        {
            // The toast uses the application context, so it does not depend on this fragment's
            // view.
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.failureInternet), Toast.LENGTH_LONG).show();
        }
        else
        {
            Intent postOnFacebookWallIntent = new Intent(getActivity(), ShareOnFacebook.class);
            // The message key "facebookMessage" must match what ShareOnFacebook reads; the
            // signature is appended here rather than in shareAchievement.
            postOnFacebookWallIntent.putExtra("facebookMessage", text + getString(R.string.signature));
            startActivity(postOnFacebookWallIntent);
        }
    }
	/**
	 * Inflates the layout, formats the money labels, and, only if the quit checkbox is set,
	 * computes every progress value and unlocks tiles; the returned view carries all click
	 * listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Wrapping the activity in Theme_Light and cloning the inflater makes this layout inflate
		// with the light theme whatever theme the hosting activity uses.
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light); 
		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = localInflater.inflate(R.layout.achievement_layout, container, false);
		  
		//read which home currency symbol user uses
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
	    // The position is stored as a string; a value that is not an integer makes parseInt throw
	    // NumberFormatException and view creation fails.
	    String positionOfSymbolString = prefs.getString("positionOfSymbolPref", "0");
	    int positionOfSymbolInt = Integer.parseInt(positionOfSymbolString);
	    // Position 0 puts the symbol after the amount; every other number puts it before.
	    if(positionOfSymbolInt == 0)
	    {
	    	// The same default symbol is used in both branches when no currency preference exists.
	    	symbol_after =  prefs.getString("currencyPref", "\u20ac");
	    	symbol_before = "";
	    }
	    else
	    {
	    	symbol_before = prefs.getString("currencyPref", "\u20ac");
	    	symbol_after = "";
	    }
	    
	    //format all texts according to the user´s current currency
	    TextView tv_moneySaved = (TextView) view.findViewById(R.id.money10);
		// Each money resource is formatted with two arguments in the order before, after; for
		// example, position 0 with symbol "$" passes "" and "$".
		tv_moneySaved.setText(String.format(getResources().getString(R.string.money10), symbol_before, symbol_after));
				
		TextView tv_moneySaved1 = (TextView) view.findViewById(R.id.money100);
		tv_moneySaved1.setText(String.format(getResources().getString(R.string.money100), symbol_before, symbol_after));
		
		TextView tv_moneySaved2 = (TextView) view.findViewById(R.id.money500);
		tv_moneySaved2.setText(String.format(getResources().getString(R.string.money500), symbol_before, symbol_after));	
				
		TextView tv_moneySaved3 = (TextView) view.findViewById(R.id.money1000);
		tv_moneySaved3.setText(String.format(getResources().getString(R.string.money1000), symbol_before, symbol_after));
	    
	    // Everything up to the return runs only when the quit checkbox is true; otherwise the
	    // tiles keep the look and share-icon visibility given by the layout.
	    if(prefs.getBoolean("checkboxQuit", false) == true)
		{
			// The adapter is opened, queried, and closed within this block; only the row count of
			// products with flag_finished = '1' is kept.
			DBAdapter db = new DBAdapter(getActivity());
			
			//Open dbadapter
			db.open();

			//get all products from DB
			Cursor c = db.getAllProducts("flag_finished = '1'", null);

			//Get number of unlocked presents
			int numFreigeschaltet = c.getCount();
			// The cursor is closed before the adapter so no cursor outlives its database
			// connection.
			c.close();
			
			//close dbadapter
			db.close();
			
			//get quit date from settings
			String dtStart = prefs.getString("quit_date", "2011.01.01");
		    // The quit date is stored as "yyyy.MM.dd" text, with "2011.01.01" used when the
		    // preference is missing.
		    SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
		    Date date = null;
			try 
			{
				// A date that fails to parse falls back to the current moment, so all elapsed
				// counters start near zero instead of aborting.
				date = format.parse(dtStart);
			} 
			catch (ParseException e)
			{
				e.printStackTrace();
				// Counted from today, as in HealthTab.
				date = new Date();
			}
			
			// The parsed date lies at local midnight, so after setTime only hour and minute need
			// to be set from quit_time; seconds and milliseconds are already zero.
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			//get quit time from settings
			cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(prefs.getString("quit_time", "00:00").split(":")[0]));
			// quit_time is split on ":" twice; a value without a colon makes index 1 throw
			// ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
			cal.set(Calendar.MINUTE, Integer.valueOf(prefs.getString("quit_time", "00:00").split(":")[1]));
		    
			//get current time
			Calendar cal_now = Calendar.getInstance();
			//calculate diff between currrent time and quit time
			long time = cal_now.getTimeInMillis()-cal.getTimeInMillis();
			//calculate days
			long days = time/(1000*60*60*24);
			// Integer division truncates toward zero; if the quit moment is in the future, time is
			// negative and days and hours are zero or negative, so no time-based tile unlocks.
			long hours = time/(1000*60*60);
			// hours1 is the hour within the current day; for time = 90,000,000 ms (25 hours), days
			// = 1, hours = 25, hours1 = 1.
			long hours1 = (int) (time / (1000 * 60 * 60)) % 24;
			// Fraction of the current partial day in whole percent, from 0 to 95; for hours1 = 1
			// it is 100*1/24 = 4.
			int prozent = (int)(100*hours1/24);
			
			//highlight different achievment view if it has been unlocked yet 
			if(hours >= 1)
			{
				// Unlocked tiles follow one pattern: white background, green "unlocked" text,
				// unlock icon, and a visible share icon wired to shareAchievement.
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayouthour1);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_hour1);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_hour1);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_0);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// Share text is the unlocked label, a colon and newline, the tile's own
						// label, then "!".
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + getString(R.string.hour1) + "!");
					}
				});
			}
			else
			{
				// Locked tiles only get the grey background and a hidden share icon; their text
				// and icon keep the layout's values.
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayouthour1);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_0);
				iv.setVisibility(View.GONE);
			}
			 
			// For non-negative time, hours >= 24 matches days >= 1, since both divide the same
			// millisecond difference.
			if(hours >= 24)
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutday1);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_day1);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_day1);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_1);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + getString(R.string.day1) + "!");
					}
				});
			}
			else
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutday1);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_1);
				iv.setVisibility(View.GONE);
			}
			
			// The week tile uses whole days, so 6 days and 23 hours still stays locked.
			if(days >= 7 )
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutday7);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_day7);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_day7);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_2);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + getString(R.string.day7) + "!");
					}
				});
			}
			else	
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutday7);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_2);
				iv.setVisibility(View.GONE);
			}
			// Same tile pattern for 30 whole days.
			if(days >= 30 )
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutday30);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_day30);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_day30);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_3);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + getString(R.string.day30) + "!");
					}
				});
			}
			else	
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutday30);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_3);
				iv.setVisibility(View.GONE);
			}
			// Same tile pattern for 100 whole days.
			if(days >= 100 )
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutday100);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_day100);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_day100);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_4);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + getString(R.string.day100) + "!");
					}
				});
			}
			else	
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutday100);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_4);
				iv.setVisibility(View.GONE);
			}
			// Same tile pattern for 365 whole days; leap years are not considered, since days are
			// fixed 24-hour blocks.
			if(days >= 365)
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutday365);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_day365);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_day365);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_5);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + getString(R.string.day365) + "!");
					}
				});
			}
			else
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutday365);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_5);
				iv.setVisibility(View.GONE);
			}
			
			// Cigarettes not smoked are the daily amount times whole days plus the same share of
			// today; with 10 per day, 3 days and prozent 50, that is 30 + 10*50/100 = 35.
			String cigPerDay = prefs.getString("editCpDPref", "10");
			long nonSmoked = Integer.parseInt(cigPerDay)*days+(Integer.parseInt(cigPerDay)*prozent/100);
			
			//read the states of the relapse counter
  			SharedPreferences preferences = getActivity().getSharedPreferences("relapse", Context.MODE_PRIVATE);
  			// Relapses come from a separate private preferences file named "relapse"; each one
  			// subtracts one cigarette, so nonSmoked can go below zero.
  			int numRelapse = preferences.getInt("relapse", 0);
  			
  			// Changing this subtraction shifts both the cigarette tiles and the money tiles, since
  			// savedMoney is derived from nonSmoked.
  			nonSmoked = nonSmoked - numRelapse;
			
			String costPerPack = prefs.getString("editPricePref", "5");
			String cigPerPack = prefs.getString("editCpPPref", "20");	
			// Float division gives the price of one cigarette, e.g. "5" / 20 = 0.25; a pack size
			// of 0 yields Infinity rather than an exception.
			float costPerCig = Float.parseFloat(costPerPack)/Integer.parseInt(cigPerPack);
			  
			// With the numbers above, 35 cigarettes * 0.25 = 8.75 saved.
			double savedMoney = nonSmoked*costPerCig;
			//round
			savedMoney = (double)Math.round(savedMoney * 100) / 100;
					
			// The amount was rounded to two decimals just above, so thresholds compare the rounded
			// value; 9.996 becomes 10.0 and unlocks this tile.
			if(savedMoney >= 10)
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutmoney10);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_money10);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_money10);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_6);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// The share text is reformatted at click time from the symbol fields,
						// using the same resource as the tile label.
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + String.format(getResources().getString(R.string.money10), symbol_before, symbol_after) + "!");
					}
				});
			}
			else	
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutmoney10);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_6);
				iv.setVisibility(View.GONE);
			}
			// Same tile pattern for a saved amount of 100.
			if(savedMoney >= 100)
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutmoney100);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_money100);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_money100);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_7);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + String.format(getResources().getString(R.string.money100), symbol_before, symbol_after) + "!");
					}
				});
			}
			else
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutmoney100);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_7);
				iv.setVisibility(View.GONE);
			}
			// Same tile pattern for a saved amount of 500.
			if(savedMoney >= 500)
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutmoney500);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_money500);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_money500);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_8);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + String.format(getResources().getString(R.string.money500), symbol_before, symbol_after) + "!");
					}
				});
			}
			else
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutmoney500);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_8);
				iv.setVisibility(View.GONE);
			}
			// Same tile pattern for a saved amount of 1000.
			if(savedMoney >= 1000)
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutmoney1000);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_money1000);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_money1000);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_9);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + String.format(getResources().getString(R.string.money1000), symbol_before, symbol_after) + "!");
					}
				});
			}
			else
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutmoney1000);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_9);
				iv.setVisibility(View.GONE);
			}
			
			
			//------------ PRESENT ---------------------------------------------------------
			if(numFreigeschaltet >= 1)
			{
				// Present tiles use the count of finished products read from the database earlier,
				// with thresholds 1, 5 and 10; their share icons are share_15 to share_17.
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutpresent1);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_present1);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_present1);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_15);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + getString(R.string.present1) + "!");
					}
				});
			}
			else	
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutpresent1);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_15);
				iv.setVisibility(View.GONE);
			}
			
			// Five finished products unlock this tile.
			if(numFreigeschaltet >= 5)
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutpresent5);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_present5);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_present5);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_16);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked)  + ":\n" + getString(R.string.present5) + "!");
					}
				});
			}
			else	
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutpresent5);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_16);
				iv.setVisibility(View.GONE);
			}
			
			// Ten finished products unlock this tile.
			if(numFreigeschaltet >= 10)
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutpresent10);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_present10);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_present10);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_17);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + getString(R.string.present10) + "!");
					}
				});
			}
			else	
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutpresent10);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_17);
				iv.setVisibility(View.GONE);
			}
			
			//--------------CIGARETTE ----------------------------------------------------
			if(nonSmoked >= 10)
			{
				// Cigarette tiles compare nonSmoked after relapses are subtracted, with thresholds
				// 10 to 1000; their share icons are share_10 to share_14, between the money and
				// present ids.
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutcigarette10);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_cigarette10);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_cigarette10);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_10);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + getString(R.string.cigarette10) + "!");
					}
				});
			}
			else
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutcigarette10);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_10);
				iv.setVisibility(View.GONE);
			}
			// Same tile pattern for 50 cigarettes not smoked.
			if(nonSmoked >= 50)
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutcigarette50);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_cigarette50);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_cigarette50);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_11);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + getString(R.string.cigarette50) + "!");
					}
				});
			}
			else
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutcigarette50);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_11);
				iv.setVisibility(View.GONE);
			}
			// Same tile pattern for 100 cigarettes not smoked.
			if(nonSmoked >= 100)
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutcigarette100);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_cigarette100);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_cigarette100);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_12);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + getString(R.string.cigarette100) + "!");
					}
				});
			}
			else
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutcigarette100);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_12);
				iv.setVisibility(View.GONE);
			}
			// Same tile pattern for 500 cigarettes not smoked.
			if(nonSmoked >= 500)
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutcigarette500);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_cigarette500);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_cigarette500);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_13);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + getString(R.string.cigarette500) + "!");
					}
				});
			}
			else
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutcigarette500);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_13);
				iv.setVisibility(View.GONE);
			}
			// Same tile pattern for 1000 cigarettes not smoked.
			if(nonSmoked >= 1000)
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutcigarette1000);
				li.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) view.findViewById(R.id.tv_cigarette1000);
				tv.setText(getString(R.string.unlocked));
				tv.setTextColor(Color.parseColor("#4abb04"));
				ImageView iv = (ImageView) view.findViewById(R.id.iv_cigarette1000);
				iv.setImageResource(R.drawable.unlock);
				
				ImageView iv1 = (ImageView) view.findViewById(R.id.share_14);
				iv1.setVisibility(View.VISIBLE);
				iv1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						shareAchievement(getString(R.string.statistic_achievementUnlocked) + ":\n" + getString(R.string.cigarette1000) + "!");
					}
				});
			}
			else
			{
				RelativeLayout li = (RelativeLayout) view.findViewById(R.id.linearlayoutcigarette1000);
				li.setBackgroundColor(Color.parseColor("#9c918f"));
				
				ImageView iv = (ImageView) view.findViewById(R.id.share_14);
				iv.setVisibility(View.GONE);
			}
		}	
		// The same inflated view is returned whether or not the quit block ran.
		return view;
	}
	/**
	 * Packs the given title under EXTRA_TITLE into a new Bundle, suitable as fragment arguments;
	 * nothing in this class reads it back.
	 */
	public static Bundle createBundle(String title)
	{
		Bundle b = new Bundle();
		b.putString(EXTRA_TITLE, title);
		return b;
	}
}
