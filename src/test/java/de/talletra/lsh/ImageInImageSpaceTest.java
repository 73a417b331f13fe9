package de.talletra.lsh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class ImageInImageSpaceTest {
	@TempDir
	File dir;

	@Test
	void readsTheSameDescriptorsFromAFileAndFromAnHttpAddress() throws Exception {
		File jpeg = TestImages.drawJpeg(new File(dir, "red.jpg"), Color.RED);
		ImageInImageSpace fromFile = new ImageInImageSpace();
		fromFile.initializeImageFromURL(jpeg.getPath());

		byte[] body = Files.readAllBytes(jpeg.toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/red.jpg", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/red.jpg";
		ImageInImageSpace fromWeb = new ImageInImageSpace();
		try {
			fromWeb.initializeImageFromURL(address);
		} finally {
			server.stop(0);
		}

		assertEquals(144, fromFile.getCeddDescriptorVectorDouble().length);
		assertEquals(60, fromFile.getGaborDescriptorVectorDouble().length);
		assertArrayEquals(fromFile.getCeddDescriptorVectorDouble(), fromWeb.getCeddDescriptorVectorDouble());
		assertEquals(address, fromWeb.getURL());
	}

	@Test
	void readsTheCeddVectorOfAJsonFile() throws Exception {
		File json = new File(dir, "a.json");
		Files.writeString(json.toPath(), "{\"CEDD\":[3,0,7]}");
		ImageInImageSpace img = new ImageInImageSpace();
		img.initializeImageFromURL(json.getPath());
		assertArrayEquals(new double[] { 3, 0, 7 }, img.getCeddDescriptorVectorDouble());
	}
}
