// Stand-in for the ping listener of later Smack versions (not in Smack 3.2.1): told when a ping to
// the server got no answer in time.
package org.jivesoftware.smackx.ping;

public interface PingFailedListener {

	void pingFailed();
}
