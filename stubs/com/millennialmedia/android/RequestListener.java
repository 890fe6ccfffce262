// Stand-in for Millennial Media's RequestListener, not the real SDK.
package com.millennialmedia.android;

public interface RequestListener {

	void requestFailed(MMAd ad, MMException error);

	void requestCompleted(MMAd ad);

	void onSingleTap(MMAd ad);

	void MMAdRequestIsCaching(MMAd ad);

	void MMAdOverlayLaunched(MMAd ad);

	void MMAdOverlayClosed(MMAd ad);
}
