/*
 * Screen that sets the top_users_overview_layout and the " TOP USERS" title; its declared fields
 * are never read or written in the code here.
 */
package com.QualeNo;

import android.os.Bundle;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.json.JSONArray;

public class TopUsersOverview extends Base_TopActivity {

	// --------- Variables ---------
	String[] usernames;
	int[] msg_count;
	String[] imageUrls;
	int language;

	private JSONArray jArray;
	private JsonHelper jh;
	DisplayImageOptions options; // display image with custom options for
									// Universal Image Loader
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader;


	// --------- onCreate ---------

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_users_overview_layout);

		setTitle(" TOP USERS");
	}


}
