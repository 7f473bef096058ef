/*
 * Hosts five tab fragments (statistic, health, achievement and two info tabs) in the tab activity
 * it extends, passing each one the bundle from its createBundle, and closes itself when the action
 * bar home button is pressed.
 */
package com.QualeNo;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

public class InfoMain extends TabSwipeActivity
{    
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);        
        setTitle(" Get Rich or Die Smoking");
        
        addTab(getString(R.string.tab_statistic), StatisticTab.class, StatisticTab.createBundle("Fragment 1"));
        addTab(getString(R.string.tab_health), HealthTab.class, HealthTab.createBundle("Fragment 2"));
        addTab(getString(R.string.tab_achievement), AchievementTab.class, AchievementTab.createBundle("Fragment 3"));        
        addTab("Info 1", Info1Tab.class, Info1Tab.createBundle("Fragment 4"));
        addTab("Info 2", Info2Tab.class, Info2Tab.createBundle("Fragment 5"));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // finish ends this activity, and the item is still passed to the superclass
            // afterwards.
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }
}
