// Stand-in for AdMarvel's AdMarvelAd, not the real SDK.
package com.admarvel.android.ads;

public class AdMarvelAd {
}
