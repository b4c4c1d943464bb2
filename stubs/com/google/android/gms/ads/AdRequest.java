// Stand-in for the ad service's request, which is not rebuilt here: only what VibrateActivity calls.
package com.google.android.gms.ads;

public class AdRequest {
	
	public static class Builder {
		public Builder addTestDevice(String _deviceId) {
			return this;
		}
		
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
