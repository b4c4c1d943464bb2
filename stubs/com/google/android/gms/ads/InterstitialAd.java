// Stand-in for the ad service's interstitial, which is not rebuilt here: it fetches and shows
// nothing. loadAd tells the listener the ad loaded; show() of a loaded ad tells it opened and closed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	
	private AdListener adListener;
	private boolean loaded = false;
	
	public InterstitialAd(Context _context) {
	}
	
	public void setAdListener(AdListener _adListener) {
		adListener = _adListener;
	}
	
	public void setAdUnitId(String _adUnitId) {
	}
	
	public void loadAd(AdRequest _request) {
		loaded = true;
		adListener.onAdLoaded();
	}
	
	public void show() {
		if (loaded) {
			loaded = false;
			adListener.onAdOpened();
			adListener.onAdClosed();
		}
	}
}
