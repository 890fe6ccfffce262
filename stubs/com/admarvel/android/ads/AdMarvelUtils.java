// Stand-in for AdMarvel's AdMarvelUtils, not the real SDK.
package com.admarvel.android.ads;

public class AdMarvelUtils {

	public enum ErrorReason {
		NO_AD_FOUND
	}

	public enum SDKAdNetwork {
		ADMARVEL
	}
}
