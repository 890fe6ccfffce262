// Stand-in for Smart AdServer's SASAdElement, not the real SDK.
package com.smartadserver.android.library.model;

public class SASAdElement {
}
