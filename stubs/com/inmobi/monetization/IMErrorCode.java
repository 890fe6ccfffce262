// Stand-in for InMobi's IMErrorCode, not the real SDK.
package com.inmobi.monetization;

public enum IMErrorCode {
	NO_FILL
}
