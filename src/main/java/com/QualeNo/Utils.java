/*
 * Tells whether the system reports an active network; Login checks it before calling the server.
 */
package com.QualeNo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager 
		= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Only a missing network gives false; whether the network is connected is not checked.
		return activeNetworkInfo != null;
	}
}
