// Stand-in for Smaato's AdDownloaderInterface, not the real SDK.
package com.smaato.soma;

public interface AdDownloaderInterface {
}
