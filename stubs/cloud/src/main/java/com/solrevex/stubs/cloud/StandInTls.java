// Stand-in for outside web services (not reachable from here): the TLS key of the stand-in servers, from
// stubs/cloud/standin.jks (a self-signed RSA certificate for 127.0.0.1, localhost and the Dropbox host names).
package com.solrevex.stubs.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInTls {

	public static final String PASSWORD = "standin";

	/** The key store file: the system property standin.keystore, else stubs/cloud/standin.jks below the folder given. */
	public static File keyStoreFile(File projectRoot) {
		String path = System.getProperty("standin.keystore");
		return path != null ? new File(path) : new File(projectRoot, "stubs/cloud/standin.jks");
	}

	public static SSLContext serverContext(File keyStoreFile) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}
}
