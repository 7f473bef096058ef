// Stands in for Google Play services' AdListener: the one callback Help overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
