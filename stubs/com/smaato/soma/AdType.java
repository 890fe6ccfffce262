// Stand-in for Smaato's AdType, not the real SDK.
package com.smaato.soma;

public enum AdType {
	IMAGE
}
