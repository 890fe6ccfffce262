// Stand-in for Smaato's AdDimension, not the real SDK.
package com.smaato.soma;

public enum AdDimension {
	DEFAULT
}
