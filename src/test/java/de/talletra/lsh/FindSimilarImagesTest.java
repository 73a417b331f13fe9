/*
 * Drives the command-line entry point end to end: each test calls main with the words a user would
 * type and checks what it prints or writes to disk. The run helper swaps System.out for an
 * in-memory stream during the call, so every assertion works on captured text. Most tests first
 * draw three JPEGs into a fresh temporary folder with TestImages. Commands depend on each other
 * only within one test, as when --create writes a database file that a later --search reads back.
 */
package de.talletra.lsh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each command through main, as a user does, and reads what it prints.
 */
class FindSimilarImagesTest {
	/**
	 * JUnit gives each test its own empty directory here and deletes it afterwards, so files
	 * written by one test never reach another.
	 */
	@TempDir
	File dir;

	/**
	 * Captures everything main prints during one call. The stream flushes on every write, and the
	 * finally block puts the real System.out back even when main throws, so one failing command
	 * cannot leave later tests printing into this buffer.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			FindSimilarImages.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void helpPrintsTheUsageForNoArgumentAndForAnyUnknownWord() {
		// The empty array means no arguments at all; --what is a word main does not know and must
		// also fall back to the usage text.
		for (String[] args : new String[][] { {}, { "--help" }, { "-h" }, { "--what" } }) {
			assertTrue(run(args).contains("Usage FindSimilarImages"));
		}
	}

	@Test
	void metaWritesOneIisFilePerJpegThatLoadsBackWithTheSameVector() throws Exception {
		File images = TestImages.drawFolder(new File(dir, "images"));
		File meta = new File(dir, "meta");
		meta.mkdir();

		run("--meta", images.getPath(), meta.getPath(), "CEDD");

		// The last argument names the descriptor; one .iis file per drawn image is expected, three
		// in all.
		assertEquals(3, meta.list().length);
		ImageInImageSpace jpeg = new ImageInImageSpace();
		jpeg.initializeImageFromURL(new File(images, "img1.jpg").getPath());
		ImageInImageSpace iis = new ImageInImageSpace();
		iis.initializeImageFromURL(new File(meta, "img1.jpg.iis").getPath());
		// Reading the .iis file must give back the very CEDD vector computed from the JPEG, value
		// for value.
		assertArrayEquals(jpeg.getCeddDescriptorVectorDouble(), iis.getCeddDescriptorVectorDouble());
	}

	@Test
	void statListsEachImageAsSimilarToItself() throws Exception {
		File images = TestImages.drawFolder(new File(dir, "images"));

		run("--stat", images.getPath(), "4,10.0,5,1009,200,30.0", "Gabor");

		// The report of --stat is not checked on standard output but in hashing_info.txt, written
		// inside the image folder itself.
		String info = Files.readString(new File(images, "hashing_info.txt").toPath());
		for (int i = 0; i < 3; i++) {
			// Only the image itself lies at distance 0.
			assertTrue(info.contains(images.getPath() + "/img" + i + ".jpg with distance 0.0"), info);
		}
	}

	@Test
	void createThenSearchTheFileFindsTheQueryButNotAFarImage() throws Exception {
		File images = TestImages.drawFolder(new File(dir, "images"));
		String database = new File(dir, "images.db").getPath();

		run("--create", images.getPath(), database, "4,10.0,5,1009,200", "CEDD");
		// Only the database file and the query are passed here, so the hashing settings and
		// descriptor must come back from the saved file.
		String printed = run("--search", database, images.getPath() + "/img0.jpg");

		// Exactly one hit is expected: the query itself at distance 0.0.
		assertTrue(printed.contains("Found 1similar images:"), printed);
		assertTrue(printed.contains(images.getPath() + "/img0.jpg with distance 0.0"), printed);
		// A search on a database file must not end in the Not implemented. message.
		assertFalse(printed.contains("Not implemented."), printed);
	}

	@Test
	void searchAFolderListsTheQueryFirst() throws Exception {
		File images = TestImages.drawFolder(new File(dir, "images"));

		// With a folder instead of a database file, the settings and the descriptor are given on
		// the command line.
		String printed = run("--search", images.getPath(), images.getPath() + "/img2.jpg", "4,10.0,5,1009,200,1000.0", "CEDD");

		// The query is the only image at distance 0.0, so it must be the first line right after
		// the header.
		assertTrue(printed.contains("similar images:\n" + images.getPath() + "/img2.jpg with distance 0.0"), printed);
	}

	@Test
	void mistakesPrintTheirMessage() throws Exception {
		File images = TestImages.drawFolder(new File(dir, "images"));
		// Descriptor names are case-sensitive: cedd is rejected where CEDD works.
		assertTrue(run("--stat", images.getPath(), "4,10.0,5,1009,200,30.0", "cedd").contains("Unknown extractor type: cedd"));
		assertTrue(run("--create", dir.getPath() + "/none", "x.db", "4,10.0,5,1009,200", "CEDD").contains("does not exist."));
		// All three numbers are well-formed, so the count alone is what fails.
		assertTrue(run("--search", images.getPath(), images.getPath() + "/img0.jpg", "4,10.0,5", "CEDD").contains("Wrong number of LSH parameters"));
		// A malformed number stops the command right after its message.
		String wrongFormat = "The LSH parameters have the wrong format (see help screen).\nElapsed time";
		// Each of the three commands must report a bad number in the same words, whether it sits
		// in the fifth or the sixth slot.
		assertTrue(run("--stat", images.getPath(), "4,10.0,5,1009,200,x", "CEDD").contains(wrongFormat));
		assertTrue(run("--create", images.getPath(), dir.getPath() + "/x.db", "4,10.0,5,1009,x", "CEDD").contains(wrongFormat));
		assertTrue(run("--search", images.getPath(), images.getPath() + "/img0.jpg", "4,10.0,5,1009,200,x", "CEDD").contains(wrongFormat));
		// A database file that does not exist is not caught up front: the load fails inside
		// loadFromFile, and main prints the exception together with a stack frame naming that
		// method.
		String printed = run("--search", dir.getPath() + "/missing.db", images.getPath() + "/img0.jpg");
		assertTrue(printed.contains("An exception has been raised: ") && printed.contains("at de.talletra.lsh.IndexedImageDatabase.loadFromFile"), printed);
	}
}
