// Stand-in for Smaato's ClosingLandingPageFailed, not the real SDK.
package com.smaato.soma.exception;

public class ClosingLandingPageFailed extends Exception {
}
