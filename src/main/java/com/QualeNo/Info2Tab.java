/*
 * Shows per-cigarette, daily, weekly, monthly and yearly costs from the price, pack size and daily
 * count preferences, and lets a seek bar try other daily counts. The costs are computed in
 * onStart, which calls getView and so relies on onCreateView having inflated the layout first.
 * onStart then moves the seek bar to the stored count, which can trigger onProgressChanged to
 * rewrite the daily, weekly, monthly and yearly boxes. That callback reuses costPerCig,
 * symbol_before and symbol_after, all set earlier in onStart.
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

import com.actionbarsherlock.app.SherlockFragment;

import java.text.DecimalFormat;

public class Info2Tab extends SherlockFragment implements SeekBar.OnSeekBarChangeListener
{
	private String symbol_after;
	private String symbol_before;
	private EditText et;
    public static final String EXTRA_TITLE = "Info 2";
    DecimalFormat df = new DecimalFormat("0.00");
    /**
     * Set in onStart and read by onProgressChanged; each seek bar change overwrites cpd.
     */
    private float costPerCig;
    private float cpd;
	
    @Override
    public void onStart()
    {
        super.onStart();
        
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());	
	   	//position of symbol
		String positionOfSymbolString = prefs.getString("positionOfSymbolPref", "0");
		int positionOfSymbolInt = Integer.parseInt(positionOfSymbolString);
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
		
		costPerCig = Float.parseFloat(costPerPack) / Integer.parseInt(cigPerPack);		
		float round = (float) (((int)(costPerCig*100))/100d);
		cpd = Integer.parseInt(cigPerDay) * costPerCig;
		float cpdRound = (float) (((int)(cpd*100.0f))/100d);
		
				
		et = (EditText) getView().findViewById(R.id.et_cpc);
		et.setText(symbol_before + df.format(round) + symbol_after);
		
		et = (EditText) getView().findViewById(R.id.et_costperday);
		et.setText(symbol_before + df.format(cpdRound) + symbol_after);
		
		double cpw = 7.0f * cpd;
		// The weekly value rounds to the nearest cent with Math.round, while the other values
		// truncate.
		double cpwRound = Math.round(cpw*100)/100d;
		
		et = (EditText) getView().findViewById(R.id.et_woche);
		et.setText(symbol_before + df.format(cpwRound) + symbol_after);
		
		float cpm = (float) (30.5 * cpd);
		float cpmRound = (float) (((int)(cpm*100))/100d);
		
		et = (EditText) getView().findViewById(R.id.et_monat);
		// Monthly and yearly use the float's own string form rather than df, so the defaults show
		// 76.25 and 912.5.
		et.setText("" + symbol_before + cpmRound + symbol_after);
		
		float cpy = 365.0f * cpd;
		float cpyRound = (float) (((int)(cpy*100))/100d);
		
		et = (EditText) getView().findViewById(R.id.et_jahr);
		et.setText("" + symbol_before + cpyRound + symbol_after);
		
		SeekBar sb = (SeekBar) getView().findViewById(R.id.seekBar1);
		sb.setOnSeekBarChangeListener(this);
		
		
		int cigs = Integer.parseInt(cigPerDay);
		
		// Progress is the count minus one, matching the offset in onProgressChanged; setProgress
		// calls the listener registered just above when the value differs from the bar's current
		// position, and the month and year boxes then switch to whole numbers.
		sb.setProgress(cigs - 1);
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{			
		// Example: progress 9 gives 10 cigarettes; with the default 0.25 per cigarette, cpd is
		// 2.5, the week 17.50, the month (int)76.25 = 76 and the year (int)(365 * 2.50) = 912.
		int progressNew = progress + 1;
		
		
		EditText editText = (EditText) getView().findViewById(R.id.et_cigsperday);
		editText.setText(progressNew + "");
		
		cpd = progressNew * costPerCig;		
		float cpdRound = (float) (((int)(cpd*100.0f))/100d);
		
		editText = (EditText) getView().findViewById(R.id.et_costperday);
		editText.setText(symbol_before + df.format(cpdRound) + symbol_after);
		
		editText = (EditText) getView().findViewById(R.id.et_woche);
		double cpw = 7.0f * cpd;
		double cpwRound = Math.round(cpw*100)/100d;
		editText.setText(symbol_before + df.format(cpwRound) + symbol_after);
		
		int cpm = (int)(30.5 * cpd);
		editText = (EditText) getView().findViewById(R.id.et_monat);
		editText.setText(symbol_before + cpm + symbol_after);
		
		// The yearly figure multiplies the cent-truncated daily cost, not cpd itself.
		int ersparnis = (int) (365.0f * cpdRound);
		editText = (EditText) getView().findViewById(R.id.et_jahr);
		editText.setText(symbol_before + ersparnis + symbol_after);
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
        View view = localInflater.inflate(R.layout.info2_layout, container, false);

        return view;
    }
    
    public static Bundle createBundle(String title)
    {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TITLE, title);
        return bundle;
    }

}
