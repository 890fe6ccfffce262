// Stand-in for AdMarvel's AdMarvelVideoActivity, not the real SDK.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelVideoActivity extends Activity {
}
