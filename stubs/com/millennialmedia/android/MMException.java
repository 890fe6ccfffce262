// Stand-in for Millennial Media's MMException, not the real SDK.
package com.millennialmedia.android;

public class MMException extends Exception {

	public MMException(String message) {
		super(message);
	}
}
