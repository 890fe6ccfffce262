// Stand-in for InMobi's IMBannerListener, not the real SDK.
package com.inmobi.monetization;

import java.util.Map;

public interface IMBannerListener {

	void onBannerRequestSucceeded(IMBanner banner);

	void onBannerRequestFailed(IMBanner banner, IMErrorCode errorCode);

	void onShowBannerScreen(IMBanner banner);

	void onDismissBannerScreen(IMBanner banner);

	void onLeaveApplication(IMBanner banner);

	void onBannerInteraction(IMBanner banner, Map<String, String> params);
}
