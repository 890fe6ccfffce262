// Stand-in for AdMarvel's AdMarvelActivity, not the real SDK.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelActivity extends Activity {
}
