package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device's trust store under the test host (the app's chat server stand-in,
 * ChatServer, is trusted through it). The app opens Android's system CA store as
 * KeyStore.getInstance("AndroidCAStore") + load(null, null); on a plain JVM no such type exists, so
 * install() registers a security provider whose "AndroidCAStore" holds one trusted certificate,
 * the stand-in test CA (test-ca.crt beside this file), which signed the chat server's certificate.
 * Read-only: entries can't be added or removed. Call install() before the app connects.
 *
 * The stand-in's key files are looked up as class-path resources of this package, else in the
 * folder given by -Dstandin.dir (default "stubs/standin", the project root being the working dir).
 */
public final class DeviceTrustStore extends Provider {

	public static final String TYPE = "AndroidCAStore";
	static final String CA_FILE = "test-ca.crt";
	/**
	 * Unlike Android, where this store's aliases start with "system:" or "user:", the single entry
	 * here has this fixed alias.
	 */
	static final String CA_ALIAS = "standin-test-ca";

	private DeviceTrustStore() {
		super("StandinDeviceTrustStore", "1.0", "Stand-in device trust store (" + TYPE + ")");
		put("KeyStore." + TYPE, Spi.class.getName());
	}

	/** Registers the provider once. */
	public static synchronized void install() {
		if (Security.getProvider("StandinDeviceTrustStore") == null) {
			Security.addProvider(new DeviceTrustStore());
		}
	}

	/** Opens one of the stand-in's files (see the class comment). */
	static InputStream open(String name) throws IOException {
		InputStream in = DeviceTrustStore.class.getResourceAsStream(name);
		return in != null ? in : new FileInputStream(new File(System.getProperty("standin.dir", "stubs/standin"), name));
	}

	/** The KeyStore implementation: the test CA certificate as its only trusted entry. */
	public static final class Spi extends KeyStoreSpi {

		private final Map<String, Certificate> certs = new LinkedHashMap<String, Certificate>();

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
			certs.clear();
			InputStream in = open(CA_FILE);
			try {
				certs.put(CA_ALIAS, CertificateFactory.getInstance("X.509").generateCertificate(in));
			} finally {
				in.close();
			}
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return certs.get(alias);
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			for (Map.Entry<String, Certificate> e : certs.entrySet()) {
				if (e.getValue().equals(cert)) return e.getKey();
			}
			return null;
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(certs.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return certs.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return certs.size();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return certs.containsKey(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return false;
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return null;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			// Every entry reports the epoch as its creation date, whereas Android gives the time
			// its certificate file was last modified.
			return certs.containsKey(alias) ? new Date(0) : null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("read-only");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("read-only");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("read-only");
		}

		@Override
		public void engineDeleteEntry(String alias) throws KeyStoreException {
			throw new KeyStoreException("read-only");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) throws IOException {
			throw new IOException("read-only");
		}
	}
}
