// Stand-in for PubNative's AdFormat, not the real SDK.
package net.pubnative.sdk.model;

public enum AdFormat {
	NATIVE, IMAGE
}
