// Plain stand-in for Smack's BOSH (XEP-0206) configuration, which is not in Smack 3.2.1. Nothing in
// the app builds a BOSH connection; this only lets BOSHChadConnection compile.
package org.jivesoftware.smack;

public class BOSHConfiguration {
}
