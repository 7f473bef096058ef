/*
 * Opens a swipeable two-tab screen, a wishlist tab and an achieved tab, each given its own
 * argument bundle, with an up button in the action bar.
 */
package com.QualeNo;

import android.os.Bundle;

public class Wishlist extends TabSwipeActivity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(" "+getString(R.string.wishlist));
		
		// init new tabs		
        addTab(getString(R.string.wishlist), WishlistTab.class, WishlistTab.createBundle("Fragment 1"));
        addTab(getString(R.string.statistic_7), AchievedTab.class, AchievedTab.createBundle("Fragment 2"));  		
	}
	
}
