// Stand-in for Smaato's AdReceiveFailed, not the real SDK.
package com.smaato.soma.exception;

public class AdReceiveFailed extends Exception {
}
