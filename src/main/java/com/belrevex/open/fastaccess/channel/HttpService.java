/*
 * Converts base64 DER certificate strings into X509Certificate objects and builds an
 * SSLSocketFactory that trusts only the certificates in a list. The usual order is to call
 * convertToX509CertificateList first and then pass its list to createSSLSocketFactory. An empty
 * list skips all setup and returns the platform default factory. Neither method keeps state
 * between calls.
 */
package com.belrevex.open.fastaccess.channel;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * @desp HTTPS证书工具
 */
public class HttpService {

	/**
	 * 把base64编码的证书转成X509证书
	 * 
	 * @param base64Crts
	 *            证书的base64编码字符串
	 * @return 证书列表
	 */
	public static List<X509Certificate> convertToX509CertificateList(String... base64Crts) {
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			for (String base64Crt : base64Crts) {
				byte[] der = Base64.decode(base64Crt, Base64.DEFAULT);
				certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
			}
		} catch (CertificateException e) {
			// A CertificateException, for instance from decoded bytes that are not a certificate,
			// becomes an unchecked IllegalArgumentException, and no partial list is returned.
			throw new IllegalArgumentException("not a X.509 certificate", e);
		}
		return certificates;
	}

	/**
	 * 创建只信任给定证书的SSLSocketFactory
	 * 
	 * @param certificates
	 *            证书列表，为空时使用系统默认的信任
	 * @return SSLSocketFactory
	 */
	public static SSLSocketFactory createSSLSocketFactory(List<X509Certificate> certificates) {
		if (certificates.isEmpty()) {
			return HttpsURLConnection.getDefaultSSLSocketFactory();
		}
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) initializes an empty store; setCertificateEntry throws on a store
			// that was never loaded.
			keyStore.load(null, null);
			for (int i = 0; i < certificates.size(); i++) {
				// Aliases are crt0, crt1 and so on by index, so even duplicate certificates get
				// separate entries.
				keyStore.setCertificateEntry("crt" + i, certificates.get(i));
			}
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
			return sslContext.getSocketFactory();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
