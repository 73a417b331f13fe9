/*
 * Checks that ImageInImageSpace yields the same descriptors whatever the source: a local JPEG
 * path, the same bytes served over plain HTTP and over HTTPS from a throwaway local server, and a
 * JSON file that carries the CEDD vector directly. The readFrom helper serves a body, reads it
 * through initializeImageFromURL and stops the server again. The HTTPS case needs a keystore made
 * by keytool and a process-wide default socket factory that trusts it. That factory is set for the
 * one read only and then restored.
 */
package de.talletra.lsh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class ImageInImageSpaceTest {
	/**
	 * A fresh per-test directory for the JPEG, the JSON file and the keystore.
	 */
	@TempDir
	File dir;

	/** Serves the bytes at /red.jpg and reads the image from there. */
	private static ImageInImageSpace readFrom(HttpServer server, String scheme, byte[] body) throws Exception {
		// The handler answers every request with status 200 and the whole body, sending its length
		// first so the client knows where the image ends.
		server.createContext("/red.jpg", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		ImageInImageSpace fromWeb = new ImageInImageSpace();
		try {
			// The servers are created on port 0, which lets the system pick a free port, so the
			// real one is read back from the server's address.
			fromWeb.initializeImageFromURL(scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/red.jpg");
		} finally {
			// stop(0) shuts the server down at once, also when reading fails, so no port stays
			// bound after the test.
			server.stop(0);
		}
		return fromWeb;
	}

	@Test
	void readsTheSameDescriptorsFromAFileAndFromAnHttpOrHttpsAddress() throws Exception {
		File jpeg = TestImages.drawJpeg(new File(dir, "red.jpg"), Color.RED);
		ImageInImageSpace fromFile = new ImageInImageSpace();
		fromFile.initializeImageFromURL(jpeg.getPath());
		byte[] body = Files.readAllBytes(jpeg.toPath());

		// Plain HTTP: the same JPEG bytes, now read through a URL instead of a path.
		ImageInImageSpace fromWeb = readFrom(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http", body);

		// A self-signed certificate for 127.0.0.1, which the client is told to trust.
		File keys = new File(dir, "keys.p12");
		char[] password = "changeit".toCharArray();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
				"-ext", "SAN=ip:127.0.0.1", "-keystore", keys.getPath(), "-storepass", "changeit").start().waitFor();
		KeyStore store = KeyStore.getInstance(keys, password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as trust store, so the one certificate is both what the server
		// presents and what the client accepts.
		trustManagers.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// HttpsURLConnection uses this default factory for every new connection in the JVM, so the
		// old one is saved and put back in the finally block.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		ImageInImageSpace fromHttps;
		try {
			fromHttps = readFrom(server, "https", body);
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		}

		// A CEDD vector has 144 values and a Gabor vector 60.
		assertEquals(144, fromFile.getCeddDescriptorVectorDouble().length);
		assertEquals(60, fromFile.getGaborDescriptorVectorDouble().length);
		assertArrayEquals(fromFile.getCeddDescriptorVectorDouble(), fromWeb.getCeddDescriptorVectorDouble());
		assertArrayEquals(fromFile.getCeddDescriptorVectorDouble(), fromHttps.getCeddDescriptorVectorDouble());
		// The image keeps the address it was read from, scheme included.
		assertTrue(fromHttps.getURL().startsWith("https://127.0.0.1:"));
	}

	@Test
	void readsTheCeddVectorOfAJsonFile() throws Exception {
		File json = new File(dir, "a.json");
		// A .json file skips image decoding: its CEDD array is taken as the descriptor as it
		// stands.
		Files.writeString(json.toPath(), "{\"CEDD\":[3,0,7]}");
		ImageInImageSpace img = new ImageInImageSpace();
		img.initializeImageFromURL(json.getPath());
		assertArrayEquals(new double[] { 3, 0, 7 }, img.getCeddDescriptorVectorDouble());
	}
}
