// Stand-in for adgoji mraid's AdExpandListener, not the real SDK.
package com.adgoji.mraid.jsbridge.listeners;

public interface AdExpandListener {

	void onExpand();

	void onClose();
}
