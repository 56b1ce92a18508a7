/*
 * Extends Apache's SSLSocketFactory but builds its TLS sockets from its own SSLContext,
 * initialised with the platform's default key and trust managers. Before the handshake, a layered
 * socket gets the host name written into its InetAddress by reflection. It then goes through the
 * parent's hostname verifier before it is returned.
 */
package com.cyvolio.cloud.qrlogin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory {

	/**
	 * SSLContext.getInstance can throw at construction, which is why the constructor declares
	 * NoSuchAlgorithmException.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustAllSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
			UnrecoverableKeyException {

		super(truststore);

		sslContext.init(null, null, new SecureRandom());
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		setSocketHostName(socket, host);
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// verify throws an IOException when the certificate does not match the host, so a
		// mismatched socket is never returned.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {

		// Returns an unconnected socket, so no host name is written or checked here.
		return sslContext.getSocketFactory().createSocket();
	}

	// 通过反射把主机名写入 socket 的 InetAddress，失败时忽略
	private void setSocketHostName(Socket socket, String hostName) {
		try {
			Field field = InetAddress.class.getDeclaredField("hostName");
			field.setAccessible(true);
			// On an unconnected socket getInetAddress returns null, and setting an instance field
			// on null throws, which ends in the empty catch.
			field.set(socket.getInetAddress(), hostName);
		}
		catch (final Exception e) {
		}
	}

}
