// Stand-in for Smart AdServer's SASUtil, not the real SDK.
package com.smartadserver.android.library.util;

import android.content.res.Resources;

public class SASUtil {

	/** dp to pixels. */
	public static int getDimensionInPixels(int dp, Resources resources) {
		return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
	}
}
