/*
 * Shows costs derived from the price, pack size and daily count preferences, plus a seek bar that
 * projects a yearly saving for other daily counts. onCreateView reads the preferences, fixes which
 * side the currency symbol goes on and the per-cigarette cost field, and then fills the cost
 * boxes. Only after that does it register this fragment as the seek bar listener, so
 * onProgressChanged always finds cost set.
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
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.DecimalFormat;

public class Info1Tab extends SherlockFragment implements SeekBar.OnSeekBarChangeListener
{
	private String symbol_after;
	private String symbol_before;
    public static final String EXTRA_TITLE = "Info 1";	
    /**
     * Price of one cigarette, kept so onProgressChanged can scale it by the chosen daily count.
     */
    private float cost;
	
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{			
		// The bar's zero position stands for one cigarette a day. Example: progress 9 gives 10,
		// and with the default 0.25 cost the saving is (int)(10 * 365 * 0.25) = 912.
		int progressNew = progress + 1;
		
		// getView is non-null here because the listener is only attached inside onCreateView, and
		// callbacks come after that view is returned.
		TextView tv = (TextView) getView().findViewById(R.id.textView2);
		tv.setText(progressNew + "");
		
		EditText et = (EditText) getView().findViewById(R.id.ev_saved);
		int ersparnis = (int) (progressNew * 365 * cost);
		et.setText(symbol_before + ersparnis + symbol_after);		
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{}

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	//themes
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light);	
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        //This inflater is an alternate inflater which uses an alternate theme to inflate the root layout with correct themes for the action bar
        View view = localInflater.inflate(R.layout.info1_layout, container, false);
	   
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		
		DecimalFormat df = new DecimalFormat("0.00");
		//position of symbol
		String positionOfSymbolString = prefs.getString("positionOfSymbolPref", "0");
		int positionOfSymbolInt = Integer.parseInt(positionOfSymbolString);
		// Setting value 0 puts the currency symbol after the number; any other integer puts it
		// before.
		if(positionOfSymbolInt == 0)
		{
			symbol_after = prefs.getString("currencyPref", "€");
			symbol_before = "";
		}
		else
		{
			symbol_before = prefs.getString("currencyPref", "€");
			symbol_after = "";
		}
		String cigPerPack = prefs.getString("editCpPPref", "20");
		String cigPerDay = prefs.getString("editCpDPref", "10");
		String costPerPack = prefs.getString("editPricePref", "5");
		
		//preferences to floats
		cost = Float.parseFloat(costPerPack) / Integer.parseInt(cigPerPack);
		// Multiplying by 100, casting to int and dividing truncates to cents instead of rounding,
		// e.g. 0.3333 becomes 0.33.
		float round = (float) (((int)(cost*100))/100d);
		float cpd = Integer.parseInt(cigPerDay) * cost;
		float cpdRound = (float) (((int)(cpd*100.0f))/100d);
		
		EditText et = (EditText) view.findViewById(R.id.ev_saved);
		// The yearly total uses the unrounded daily cost and truncates to whole units: the
		// defaults give 365 * 2.5 = 912.
		int ersparnis = (int) (365.0f * cpd);
		et.setText(symbol_before + ersparnis + symbol_after);
		
		et = (EditText) view.findViewById(R.id.et_cpd);
		et.setText(cigPerDay);
		
		et = (EditText) view.findViewById(R.id.et_cpc);
		et.setText(symbol_before + df.format(round) + symbol_after);
		
		et = (EditText) view.findViewById(R.id.et_costperday);
		et.setText(symbol_before + df.format(cpdRound) + symbol_after);
		
		float cpw = 7.0f * cpd;
		float cpwRound = (float) (((int)(cpw*100.0f))/100d);
		
		et = (EditText) view.findViewById(R.id.et_woche);
		
		et.setText(symbol_before + df.format(cpwRound) + symbol_after);
		
		// A month is taken as 30.5 days; the defaults give 76.25.
		float cpm = (float) (30.5 * cpd);
		float cpmRound = (float) (((int)(cpm*100.0f))/100d);
		
		et = (EditText) view.findViewById(R.id.et_monat);
		et.setText(symbol_before + df.format(cpmRound) + symbol_after);
		
		SeekBar sb = (SeekBar) view.findViewById(R.id.seekBar1);
		sb.setOnSeekBarChangeListener(this);
	   	            	            
        return view;
    }
    
    public static Bundle createBundle(String title)
    {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TITLE, title);
        return bundle;
    }

}
