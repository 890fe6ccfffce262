// Replacement for Smack 3.2.1's ServerTrustManager (this class shadows the jar's), own code.
// 3.2.1 opens the trust store only from a file (getTruststorePath) and, when it can't, silently turns
// root-CA verification off. The app asks for Android's "AndroidCAStore", which has no file: this
// class opens a store without a path the way Android does (KeyStore.getInstance(type) and
// load(null, null)). When the store can't be opened every check stays on, so the server is then not
// trusted. The checks themselves (chain, root CA, self-signed, domain, expiry) are those of 3.2.1;
// the server's identity is the CN of its certificate, as in 3.2.1.
package org.jivesoftware.smack;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.X509TrustManager;

class ServerTrustManager implements X509TrustManager {

	private static final Pattern CN_PATTERN = Pattern.compile("(?i)(cn=)([^,]*)");

	private final ConnectionConfiguration configuration;
	private final String server;
	private KeyStore trustStore;

	public ServerTrustManager(String server, ConnectionConfiguration configuration) {
		this.configuration = configuration;
		this.server = server;
		InputStream in = null;
		try {
			KeyStore store = KeyStore.getInstance(configuration.getTruststoreType());
			String path = configuration.getTruststorePath();
			String password = configuration.getTruststorePassword();
			if (path != null) {
				in = new FileInputStream(path);
			}
			store.load(in, password == null ? null : password.toCharArray());
			trustStore = store;
		} catch (Exception e) {
			e.printStackTrace();
			trustStore = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		int n = chain.length;
		List<String> peerIdentities = getPeerIdentity(chain[0]);

		if (configuration.isVerifyChainEnabled()) {
			// From the top of the chain down, each certificate must be issued and signed by the one above.
			Principal expectedIssuer = null;
			for (int i = n - 1; i >= 0; i--) {
				if (expectedIssuer != null) {
					if (!chain[i].getIssuerDN().equals(expectedIssuer)) {
						throw new CertificateException("subject/issuer verification failed of " + peerIdentities);
					}
					try {
						chain[i].verify(chain[i + 1].getPublicKey());
					} catch (GeneralSecurityException e) {
						throw new CertificateException("signature verification failed of " + peerIdentities);
					}
				}
				expectedIssuer = chain[i].getSubjectDN();
			}
		}

		if (configuration.isVerifyRootCAEnabled()) {
			boolean trusted = false;
			try {
				trusted = trustStore != null && trustStore.getCertificateAlias(chain[n - 1]) != null;
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
			if (!trusted && n == 1 && configuration.isSelfSignedCertificateEnabled()) {
				trusted = true;
			}
			if (!trusted) {
				throw new CertificateException("root certificate not trusted of " + peerIdentities);
			}
		}

		if (configuration.isNotMatchingDomainCheckEnabled()) {
			if (peerIdentities.size() == 1 && peerIdentities.get(0).startsWith("*.")) {
				String domain = peerIdentities.get(0).replace("*.", "");
				if (!server.endsWith(domain)) {
					throw new CertificateException("target verification failed of " + peerIdentities);
				}
			} else if (!peerIdentities.contains(server)) {
				throw new CertificateException("target verification failed of " + peerIdentities);
			}
		}

		if (configuration.isExpiredCertificatesCheckEnabled()) {
			Date now = new Date();
			for (int i = 0; i < n; i++) {
				try {
					chain[i].checkValidity(now);
				} catch (GeneralSecurityException e) {
					throw new CertificateException("invalid date of " + server);
				}
			}
		}
	}

	/** The CN of the certificate's subject, or the whole subject name when it has no CN. */
	private static List<String> getPeerIdentity(X509Certificate cert) {
		String name = cert.getSubjectDN().getName();
		Matcher matcher = CN_PATTERN.matcher(name);
		if (matcher.find()) {
			name = matcher.group(2);
		}
		List<String> names = new ArrayList<String>();
		names.add(name);
		return names;
	}
}
