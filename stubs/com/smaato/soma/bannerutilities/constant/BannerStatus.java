// Stand-in for Smaato's BannerStatus, not the real SDK.
package com.smaato.soma.bannerutilities.constant;

public enum BannerStatus {
	ERROR, SUCCESS
}
