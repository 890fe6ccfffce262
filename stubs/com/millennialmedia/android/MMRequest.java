// Stand-in for Millennial Media's MMRequest, not the real SDK.
package com.millennialmedia.android;

public class MMRequest {
}
