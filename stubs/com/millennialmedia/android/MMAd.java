// Stand-in for Millennial Media's MMAd, not the real SDK.
package com.millennialmedia.android;

public interface MMAd {
}
