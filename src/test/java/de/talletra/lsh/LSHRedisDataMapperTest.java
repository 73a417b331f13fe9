/*
 * Runs the whole index cycle against a live Redis server through LSHRedisDataMapper. It clears the
 * image table, indexes three drawn JPEGs with the default settings and searches for one of them.
 * It then deletes the hit and checks that the deletion shows in later searches and in a fresh
 * mapper.
 */
package de.talletra.lsh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a Redis server at the URI in LSH_REDIS_URI, as .ci/run starts one; database 5 is wiped.
 */
class LSHRedisDataMapperTest {
	@TempDir
	File dir;

	@Test
	void keepsTheIndexInRedis() throws Exception {
		String uri = System.getenv("LSH_REDIS_URI");
		assertNotNull(uri, "LSH_REDIS_URI names no Redis server");
		LSHRedisDataMapper mapper = new LSHRedisDataMapper(uri, 5);
		// Images left from an earlier run are removed first, so the counts below start from zero.
		for (ImageInImageSpace img : mapper.getAllImagesFromImageTable()) {
			mapper.deleteImageFromImageTable(img);
		}
		IndexedImageDatabase db = new IndexedImageDatabase(mapper, 3, 1009, new LSHCeddExtractor());
		db.initHashTablesWithDefaultConfiguration();
		db.addAllFilesInDirectoryToIndex(TestImages.drawFolder(dir).getPath());
		ImageInImageSpace query = new ImageInImageSpace();
		query.initializeImageFromURL(new File(dir, "img0.jpg").getPath());

		ArrayList<LSHSearchResult> hits = db.findSimilarImagesWithDefaultConfiguration(query);
		// Only the query itself is found, at distance 0.
		assertEquals(1, hits.size());
		assertEquals(0.0, hits.get(0).distance);
		assertEquals(3, db.getNumberOfImages());

		db.deleteImageFromIndexByGUID(hits.get(0).image);
		assertEquals(0, db.findSimilarImagesWithDefaultConfiguration(query).size());
		assertEquals(2, db.getNumberOfImages());
		// A new mapper on the same database sees two images, so the count lives in Redis and not
		// in the first mapper's memory.
		assertEquals(2, new LSHRedisDataMapper(uri, 5).getTotalNumberOfImages());
	}
}
