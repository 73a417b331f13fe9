/*
 * Tests IndexedImageDatabase over an in-memory mapper, using hand-made JSON images whose 144 CEDD
 * values are zero but for one. Before each test, three such files are written, a database is built
 * and the whole folder is indexed, so every test starts from the same three images. Searches use
 * the Euclidean metric. The urls helper turns a result list into the file names in result order,
 * which keeps the expected values short.
 */
package de.talletra.lsh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Indexes three .json images: a is all zeros, b lies 3 from it and c 4. The bins are so wide that
 * every table puts all three into one bin, so each search sees every image.
 */
class IndexedImageDatabaseTest {
	@TempDir
	File dir;

	/**
	 * Rebuilt before every test, so a deletion in one test does not carry over to the next.
	 */
	IndexedImageDatabase db;

	/**
	 * Writes a 144-value CEDD array that is zero everywhere but at index, where it holds value;
	 * index 1 with value 4 gives 0,4,0,0 and so on.
	 */
	private String writeJson(String name, int index, int value) throws IOException {
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < 144; i++) {
			values.append(i == 0 ? "" : ",").append(i == index ? value : 0);
		}
		File file = new File(dir, name);
		Files.writeString(file.toPath(), "{\"CEDD\":[" + values + "]}");
		return file.getPath();
	}

	private static IndexedImageDatabase wideDatabase() throws Exception {
		IndexedImageDatabase db = new IndexedImageDatabase(new LSHMemoryDataMapper(), 3, 1009, new LSHCeddExtractor());
		db.initHashTablesCustom(4, new double[] { 1e6, 1e6, 1e6 }, 200);
		return db;
	}

	private ImageInImageSpace image(String name) throws IOException {
		ImageInImageSpace img = new ImageInImageSpace();
		img.initializeImageFromURL(new File(dir, name).getPath());
		return img;
	}

	private static String urls(ArrayList<LSHSearchResult> results) {
		StringBuilder names = new StringBuilder();
		for (LSHSearchResult result : results) {
			// Only the file name is kept, since the full path changes with each temporary
			// directory.
			names.append(new File(result.image.getURL()).getName()).append(' ');
		}
		return names.toString().trim();
	}

	@BeforeEach
	void indexThreeJsonImages() throws Exception {
		writeJson("a.json", 0, 0);
		writeJson("b.json", 0, 3);
		writeJson("c.json", 1, 4);
		db = wideDatabase();
		db.addAllFilesInDirectoryToIndex(dir.getPath());
	}

	@Test
	void indexesEachJsonFileAsItsOwnImageAndFindsThemNearestFirstOnce() throws Exception {
		assertEquals(3, db.getNumberOfImages());
		assertEquals(3, db.getAllImages().size());
		// a lies at 0 from itself, b at 3 and c at 4, the 2-norm of a single 4, so the order is a,
		// b, c. Each appears once although every table holds all three.
		assertEquals("a.json b.json c.json", urls(db.findSimilarImages(image("a.json"), new LSHEuclideanMetric(2), 0, 10)));
	}

	@Test
	void theDistanceWindowHoldsBothOfItsBounds() throws Exception {
		// With bounds 3 and 4, b at exactly 3 and c at exactly 4 both count while a at 0 falls
		// below. The default configuration keeps only a, so its window leaves out a distance of 3.
		assertEquals("b.json c.json", urls(db.findSimilarImages(image("a.json"), new LSHEuclideanMetric(2), 3, 4)));
		assertEquals("a.json", urls(db.findSimilarImagesWithDefaultConfiguration(image("a.json"))));
	}

	@Test
	void deleteRemovesTheImageFromTheHitsAndTheCount() throws Exception {
		ImageInImageSpace b = null;
		for (ImageInImageSpace img : db.getAllImages()) {
			if (img.getURL().endsWith("b.json"))
				b = img;
		}
		// The image object is taken from the database itself, as deletion goes by its GUID.
		db.deleteImageFromIndexByGUID(b);

		assertEquals(2, db.getNumberOfImages());
		// Both the count and the hits lose b; a and c keep their order.
		assertEquals("a.json c.json", urls(db.findSimilarImages(image("a.json"), new LSHEuclideanMetric(2), 0, 10)));
	}

	@Test
	void knowsWhichUrlsItHoldsAndSkipsAFileItCannotRead() throws Exception {
		assertTrue(db.containsImageWithSameURL(image("b.json")));
		ImageInImageSpace copy = new ImageInImageSpace();
		Files.copy(new File(dir, "b.json").toPath(), new File(dir, "copy.json").toPath());
		copy.initializeImageFromURL(new File(dir, "copy.json").getPath());
		// The same bytes under another path count as a different URL, so the check goes by
		// address, not content.
		assertFalse(db.containsImageWithSameURL(copy));

		// A file that cannot be read gives null and leaves the count at three.
		assertNull(db.addToIndex(new File(dir, "missing.jpg").getPath()));
		assertEquals(3, db.getNumberOfImages());
	}

	@Test
	void saveThenLoadKeepsTheImagesAndTheHits() throws Exception {
		String file = new File(dir, "index.db").getPath();
		db.saveToFile(file);

		// The one-argument constructor gets no settings; loadFromFile must bring them back along
		// with the images.
		IndexedImageDatabase loaded = new IndexedImageDatabase(new LSHMemoryDataMapper());
		loaded.loadFromFile(file);

		assertEquals(3, loaded.getNumberOfImages());
		assertEquals("a.json b.json c.json", urls(loaded.findSimilarImages(image("a.json"), new LSHEuclideanMetric(2), 0, 10)));
	}

	@Test
	void loadingAFileWhoseTablesCannotBeBuiltThrows() throws Exception {
		File file = new File(dir, "nonprime.db");
		try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file))) {
			// A hand-made file in the stream form that loadFromFile reads, with the non-prime 1000
			// among its values; the load must report the tables it cannot build as an IOException.
			for (Object field : new Object[] { 0, 1, 1000, "featureCEDD", 1, 10d, 200, new double[1][144], new double[1], new int[1] })
				os.writeObject(field);
		}
		assertThrows(IOException.class, () -> new IndexedImageDatabase(new LSHMemoryDataMapper()).loadFromFile(file.getPath()));
	}

	@Test
	void theOneArgumentDatabaseTakesTheDefaultConfiguration() throws Exception {
		IndexedImageDatabase plain = new IndexedImageDatabase(new LSHMemoryDataMapper());
		// The tables are set up before the first image is added, since this constructor was given
		// no settings.
		plain.initHashTablesWithDefaultConfiguration();
		plain.addToIndex(image("a.json"));
		assertEquals("a.json", urls(plain.findSimilarImagesWithDefaultConfiguration(image("a.json"))));
	}
}
