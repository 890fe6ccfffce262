// Stand-in for Smaato's Debugger, not the real SDK.
package com.smaato.soma.debug;

public class Debugger {

	public static void setDebugMode(int mode) {
	}
}
