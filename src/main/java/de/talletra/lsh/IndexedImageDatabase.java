package de.talletra.lsh;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class IndexedImageDatabase {

	/* Default input parameters for the indexing scheme. */
	private static final int DEFAULT_SENSITIVITY = 10;
	private static final double DEFAULT_QUANT_BIN_SIZE = 10d;
	private static final int DEFAULT_INT_WEIGHT_RANGE = 200;
	/**
	 * The default search keeps only images whose distance to the query lies between 0 and 1, both
	 * ends inclusive.
	 */
	private static final double DEFAULT_MIN_DISTANCE = 0.0d;
	private static final double DEFAULT_MAX_DISTANCE = 1.0d;

	/* Classes that may appear in a database file written by saveToFile(). */
	static final ObjectInputFilter DATABASE_FILE_FILTER =
			ObjectInputFilter.Config.createFilter("java.base/*;de.talletra.lsh.*;!*");


	/**
	 * Must be non-null before initBasicValues runs, because that method calls into it.
	 */
	private LSHDataMapper dataMapper = null;

	// The hashtables itself.
	private LSHTable[] hashTables;
	// Convinience variable indicating the size (length) of each hash table.
	private int hashTableSize = -1;
	// Range of random integer weights used.
	private int intWeightRange = -1;
	private LSHFeatureVectorExtractor extractor = null;


	/**
	 * Resets the extractor, table count and table size. Every table is left null until
	 * initHashTablesCustom or loadFromFile builds it.
	 */
	void initBasicValues(int myNumberOfHashTables, int myHashTableSize, LSHFeatureVectorExtractor myExtractor) {
		this.extractor = myExtractor;

		this.hashTables = new LSHTable[myNumberOfHashTables];
		// This must run before any initHashTable(i, ...) call, because it allocates the per-table
		// slots those calls fill.
		this.dataMapper.initHashTables(myNumberOfHashTables);
		for (int i = 0; i < hashTables.length; i++) {
			hashTables[i] = null;
		}
		this.hashTableSize = myHashTableSize;
	}


	/**
	 * Creates a IndexedImageDatabase object with 10 empty hash tables of 1009 bins and the CEDD extractor. Use initHashTablesWithDefaultConfiguration() or
	 * initHashTablesCustom()
	 * to initializes the hash tables and then call addToIndex() to add images to the database.
	 * @param myDataMapper is a valid LSHDataMapper object.
	 */
	public IndexedImageDatabase(LSHDataMapper myDataMapper) {
		this.dataMapper = myDataMapper;
		initBasicValues(10, 1009, new LSHCeddExtractor());
	}

	/**
	 * Creates the database with the given number of hash tables and hashtable size (number of bins).
	 * @param myDataMapper is a valid LSHDataMapper object.
	 * @param myNumberOfHashTables is the number of hash tables to use for the indexing scheme.
	 * @param myHashTableSize is the number of individual hash table bins.
	 * @param myExtractor a LSHFeatureVectorExtractor
	 * @throws LSHMathException
	 */
	public IndexedImageDatabase(LSHDataMapper myDataMapper, int myNumberOfHashTables, int myHashTableSize, LSHFeatureVectorExtractor myExtractor) throws LSHMathException {
		this.dataMapper = myDataMapper;
		// The table count, the table size and the extractor must all be valid before any storage
		// is touched.
		if (myNumberOfHashTables <= 0 || myHashTableSize <= 0 || myExtractor == null) {
			throw new LSHMathException();
		} else {
			initBasicValues(myNumberOfHashTables, myHashTableSize, myExtractor);
		}
	}

	/**
	 * Initializes all hashtables with default parameters. Call this method before adding any image to the database.
	 * @throws LSHMathException
	 * @throws LSHDataMapperException
	 */
	public void initHashTablesWithDefaultConfiguration() throws LSHMathException, LSHDataMapperException {
		// Every table gets the same bin size of 10. For example, three tables give {10, 10, 10}.
		double[] myQuantBinSizes = new double[hashTables.length];
		for (int i = 0; i < hashTables.length; i++) {
			myQuantBinSizes[i] = DEFAULT_QUANT_BIN_SIZE;
		}
		initHashTablesCustom(DEFAULT_SENSITIVITY, myQuantBinSizes, DEFAULT_INT_WEIGHT_RANGE);
	}

	/**
	 * Initialize the hash tables with the given parameters.
	 * @param mySensitivity The sensitivity of the locality sensitive hashing scheme (number of random projections per hash table).
	 * @param myQuantBinSizes. Array as many entries as there are hash tables.
	 * @param myIntWeightRange The range of random integers weights used by the indexing scheme.
	 * @throws LSHMathException
	 * @throws LSHDataMapperException
	 */
	public void initHashTablesCustom(int mySensitivity, double[] myQuantBinSizes, int myIntWeightRange) throws LSHMathException, LSHDataMapperException {
		// There must be exactly one bin size per hash table.
		if (myQuantBinSizes.length != hashTables.length) {
			throw new LSHMathException();
		}
		// This is kept only so that saveToFile can write it out.
		intWeightRange = myIntWeightRange;
		for (int i = 0; i < hashTables.length; i++) {
			// Each table draws its own random projections, so the tables bin images differently.
			// With LSHMemoryDataMapper a repeated call builds new, empty tables, and images
			// already indexed are not re-hashed into them.
			double[][] projectionMatrix = LSHMath.createWeightVectors(mySensitivity, extractor.featureVectorDimension());
			double[] errorCorrectionValues = LSHMath.createErrorCorrectionValues(mySensitivity, myQuantBinSizes[i]);
			int[] projectionWeights = LSHMath.createRandomIntegerWeights(mySensitivity, myIntWeightRange);
			dataMapper.initHashTable(i, hashTableSize, mySensitivity, extractor.featureVectorDimension(),
					projectionMatrix, errorCorrectionValues, projectionWeights);
			hashTables[i] = new LSHTable(dataMapper.getHashTableDataMapper(i), mySensitivity, extractor.featureVectorDimension(), projectionMatrix, errorCorrectionValues, myQuantBinSizes[i], projectionWeights, extractor);
		}
	}

	public int getNumberOfHashTables() {
		return this.hashTables.length;
	}
	
	public LSHTable getHashTable(int i) {
		return this.hashTables[i];
	}


	public LSHFeatureVectorExtractor getExtractor() {
		return extractor;
	}

	/**
	 * Returns all images that are currently in the indexing structure.
	 * @return ArrayList of ImageInImageSpace objects
	 */
	public ArrayList<ImageInImageSpace> getAllImages() {
		return dataMapper.getAllImagesFromImageTable();
	}

	/**
	 * Add the given ImageInImageSpace to the Index.
	 * Note: The index has to be initialized before adding images.
	 * @param newImg An ImageInImageSpace to be added.
	 * @throws LSHMathException
	 * @throws LSHDataMapperException 
	 */
	public void addToIndex(ImageInImageSpace newImg) throws LSHMathException, LSHDataMapperException {
		// Checked before any table is touched, so an image without a feature vector is never
		// half-indexed.
		if (extractor.getFeatureVector(newImg) == null) {
			throw new LSHMathException();
		}
		// saveToFile writes each image through its own extractor.
		newImg.setExtractor(extractor);
		for (int i = 0; i < hashTables.length; i++) {
			hashTables[i].addImage(newImg);
		}
		// Add the image to the list so we don't loose this reference!
		dataMapper.addImageToImageTable(newImg);
	}

	/**
	 * Loads the image from the given URL and add the from this image generated
	 * ImageInImageSpace from it to the database.
	 * @param url of the image.
	 * @return ImageInImageSpace that was added to the index if everything went fine.
	 * NULL if it was not possible to add the image.
	 */
	public ImageInImageSpace addToIndex(String url) {
		// Any exception, whether from loading the URL or from indexing, yields null instead of
		// propagating.
		ImageInImageSpace newImage = new ImageInImageSpace();
		try {
			newImage.initializeImageFromURL(url);
			addToIndex(newImage);
			return newImage;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Goes through the given directory and loads all JPEGs and ImageInImageSpace files that can be found.
	 * Note: You have to ensure manually that the index has been initialized before calling this method.
	 * @param directoryName
	 * @throws IOException
	 */
	public void addAllFilesInDirectoryToIndex(String directoryName) throws IOException {
		// The trailing slash is needed so that directoryName + child below forms a valid path.
		if (!directoryName.endsWith("/")) {
			directoryName += "/";
		}
		File directory = new File(directoryName);
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// The suffix match is case-sensitive, so ".JPG" is not picked up.
				return (name.endsWith(".jpg") || name.endsWith(".iis") || name.endsWith(".json"));
			}
		};
		// Returns null when the path is not a directory or cannot be read.
		String[] children = directory.list(filter);
		if (children == null) {
			throw new IOException();
		}

		for (int i = 0; i < children.length; i++) {
			// Files that fail to load come back as null and are skipped. The loop carries on with
			// the rest.
			this.addToIndex(directoryName + children[i]);
		}
	}

	/**
	 * Deletes a given image from the indexing scheme. It identifies the image by its GUID.
	 * @param imageToDelete ImageInImageSpace object that should be deleted (GUID is important).
	 */
	public void deleteImageFromIndexByGUID(ImageInImageSpace imageToDelete) {
		for (int i = 0; i < getNumberOfHashTables(); i++) {
			// Find the image with the corresponding index and delete it from there
			hashTables[i].deleteImageUseGUID(imageToDelete);
		}
		// delete it from the image list
		try {
			// Failures here are ignored. The image has already been removed from every hash table
			// at this point.
			this.dataMapper.deleteImageFromImageTable(imageToDelete);
		} catch (Exception e) {
			// Ignore
		}
	}

	/**
	 * Determines whether there is already an ImageInImageSpace with the same URL in the database.
	 * Can be used to speed up feeding new images to the database.
	 * @param image ImageInImageSpace that probably already is in the database.
	 * @return The result.
	 */
	public boolean containsImageWithSameURL(ImageInImageSpace image) {
		// Checking only the first table is enough, because addToIndex inserts every image into all
		// tables. An uninitialized database reports false.
		if (hashTables.length > 0 && hashTables[0] != null) {
			// Get the result from the first hashtable - we assume all hashtables contain all images
			try {
				return hashTables[0].containsImageWithSameURL(image);
			} catch (LSHMathException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Lets the querying class know the number of images that were added to the database
	 * @return The number of images that are currently in the index.
	 */
	public int getNumberOfImages() {
		return this.dataMapper.getTotalNumberOfImages();
	}

	/**
	 * Simple method for finding similar images to the given one with default parameters.
	 * Use this method if you don't have any specific parameters and just want good results.
	 * @param image ImageInImageSpace for which we search similar images.
	 * @return ArrayList of LSHSearchResult objects (a distance/image container) containing the results sorted by distance in increasing order.
	 */
	public ArrayList<LSHSearchResult> findSimilarImagesWithDefaultConfiguration(ImageInImageSpace image) {
		ArrayList<LSHSearchResult> results = new ArrayList<LSHSearchResult>();
		try {
			// Uses norm 2 and the default 0..1 distance window. The exception is swallowed, so on
			// failure the caller gets an empty list.
			results = findSimilarImages(image, new LSHEuclideanMetric(2), DEFAULT_MIN_DISTANCE, DEFAULT_MAX_DISTANCE);
		} catch (LSHMathException e) {
			// will not occur, default parameters
		}
		return results;
	}


	/**
	 * Searches for images that are near to the given image.
	 * @param image ImageInImageSpace for which we search similar images.
	 * @param metric An LSHMetric object to specify the metric for the distance. Use LSHEuclideanMetric for classical Euclidean metric.
	 * @param minDistance minimum distance images have to have to become included in the result set. Set to 0 to avoid this restriction.
	 * @param maxDistance maximum distance images have to have to become included in the result set. Set to MAX_DOUBLE to not have this restriction in place.
	 * @return ArrayList of LSHSearchResult objects (a distance/image container) containing the results sorted by distance in increasing order.
	 * @throws LSHMathException Thrown for negative distance bounds or if a calculation error happened.
	 */
	public ArrayList<LSHSearchResult> findSimilarImages(ImageInImageSpace image, LSHMetric metric, double minDistance, double maxDistance) throws LSHMathException {
		// Both bounds are inclusive. A minDistance above maxDistance simply yields no results.
		if (minDistance < 0 || maxDistance < 0) {
			throw new LSHMathException();
		}
		// Prepare result set
		ArrayList<LSHSearchResult> results = new ArrayList<LSHSearchResult>();
		ArrayList<ImageInImageSpace> resultsImages = new ArrayList<ImageInImageSpace>();

		// Calculate feature vector of the image for which we are looking for similar images
		if (extractor.getFeatureVector(image) == null)
			return results;

		// Candidates are the union of the matching bins across all tables. An image found in
		// several tables is scored only once.
		for (int i = 0; i < this.getNumberOfHashTables(); i++) {
			ArrayList<ImageInImageSpace> localResults = hashTables[i].getImageArrayListForImage(image);
			if (localResults == null) {
				continue;
			}
			// Go over all images in the resulting hash table entry list and calculate the global distance
			l1: for (int j = 0; j < localResults.size(); j++) {
				// resultsImages mirrors results and is checked with equals() by a linear scan.
				ImageInImageSpace localResult = localResults.get(j);
				// If we already have the current image in the results, jump out of the loop and proceed with the next one
				if (resultsImages.contains(localResult)) {
					continue l1;
				}
				// Calculate the distance with the given metric
				double distance = metric.calculateDistance(extractor.getFeatureVector(image), extractor.getFeatureVector(localResult));
				// Jump out of the loop if we're not in range
				if (distance < minDistance || distance > maxDistance) {
					continue l1;
				}
				// Add the hash table entry to the sorted result set list
				if (results.size() == 0) {
					results.add(new LSHSearchResult(distance, localResult));
					resultsImages.add(localResult);
				} else {
					// Insertion keeps results ascending. Because the comparison is strict, an
					// equal distance goes after the entries already present.
					for (int k = 0; k < results.size(); k++) {
						if (distance < results.get(k).distance) {
							// We found a better match!
							results.add(k, new LSHSearchResult(distance, localResult));
							resultsImages.add(localResult);
							// Continue with the next image from the hash table
							continue l1;
						} else {
							if (k == results.size() - 1) {
								// Largest distance so far, append at the end
								results.add(new LSHSearchResult(distance, localResult));
								resultsImages.add(localResult);
								// Continue with the next image from the hash table
								continue l1;
							}
						}
					}
				}
			}
		}
		// The list is empty when the query has no feature vector or when no candidate falls inside
		// the window.
		return results;
	}

	/**
	 * Write debug information to a given textfile. It includes information on the bin sizes of the different hash tables.
	 * @param w A FileWriter object to write debug information to.
	 * @throws IOException
	 */
	public void writeDebugInformationToFile(FileWriter w) throws IOException {
		w.write("Debug information for indexed image database:\n");

		// A null first table means initHashTablesCustom or loadFromFile has not run yet.
		if (hashTables[0] == null) {
			w.write("The database is not initialized. Giving up.\n");
			return;
		}

		for (int i = 0; i < getNumberOfHashTables(); i++) {
			w.write("Hashtable " + Integer.toString(i) + "\n");
			hashTables[i].writeDebugInformationToFile(w);
			w.write("\n");
		}
	}

	/**
	 * Saves all images that currently are in the database to the given file.
	 * It furthermore saves all important class parameters of this object to the file.
	 * These values can then be loaded again with loadFromFile() after a restart of the application
	 * @param fileName Path and filename of the file.
	 * @throws IOException If something went wrong during saving
	 */
	public void saveToFile(String fileName) throws IOException {
		// The write order here is the file format. loadFromFile reads the fields back in exactly
		// this sequence: image count, images, table count, table size, extractor description,
		// sensitivity, bin size, weight range, then per-table projections.
		ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(fileName));
		// Save number of images and images themselves first, so we can just load them again if loadFromFile() gets called
		os.writeObject(getNumberOfImages());
		ArrayList<ImageInImageSpace> imageTable = getAllImages();
		for (int i = 0; i < getNumberOfImages(); i++) {
			os.writeObject(imageTable.get(i));
		}
		// Now save all parameters of the database
		os.writeObject(getNumberOfHashTables());
		os.writeObject(hashTableSize);
		os.writeObject(extractor.getFeatureVectorDescription());
		// Only table 0's sensitivity and bin size are stored. On load, every table receives these
		// values.
		os.writeObject(this.hashTables[0].getSensitivity());
		os.writeObject(this.hashTables[0].getQuantBinSize());
		os.writeObject(this.intWeightRange);
		// Now save all parameters of the hash tables - they are different for every hash table!
		for (int i = 0; i < getNumberOfHashTables(); i++) {
			// The projections come from an unseeded Random and cannot be regenerated, so each
			// table's set must be stored.
			os.writeObject(hashTables[i].getProjectionMatrix());
			os.writeObject(hashTables[i].getErrorCorrectionValues());
			os.writeObject(hashTables[i].getProjectionWeights());
		}
		os.close();
	}

	/**
	 * Loads all images from the database from a given file.
	 * See saveToFile() for more information. The database has to be initialized with zero images before calling this method.
	 * @param fileName Path and name of the file to load from.
	 * @throws IOException If something went wrong
	 */
	public void loadFromFile(String fileName) throws IOException {
		try (ObjectInputStream is = new ObjectInputStream(new FileInputStream(fileName))) {
			// The filter must be set before the first readObject. It rejects any class outside
			// java.base and this package.
			is.setObjectInputFilter(DATABASE_FILE_FILTER);
			// Load in the images
			int numImages = (Integer) is.readObject();
			ArrayList<ImageInImageSpace> images = new ArrayList<ImageInImageSpace>();
			for (int i = 0; i < numImages; i++) {
				images.add((ImageInImageSpace) is.readObject());
			}
			// Load indexing & image parameters
			int myNumHashTables = (Integer) is.readObject();
			int myHashTableSize = (Integer) is.readObject();
			LSHFeatureVectorExtractor e = null;
			// The stored description selects the extractor. It must equal a value returned by
			// getFeatureVectorDescription.
			switch ((String) is.readObject()) {
				case "featureCEDD":
					e = new LSHCeddExtractor();
					break;
				case "featureGabor":
					e = new LSHGaborExtractor();
					break;
			}
			int mySensitivity = (Integer) is.readObject();
			double myBinSize = (Double) is.readObject();
			double[] myQuantBinSizes = new double[myNumHashTables];
			for (int i = 0; i < myNumHashTables; i++) {
				myQuantBinSizes[i] = myBinSize;
			}
			int myIntWeightRange = (Integer) is.readObject();
			// This runs only after the extractor is known, because initBasicValues stores it and
			// later lines call it.
			initBasicValues(myNumHashTables, myHashTableSize, e);
			this.intWeightRange = myIntWeightRange;
			// Load hash table's parameters and initialize them
			for (int i = 0; i < myNumHashTables; i++) {
				double[][] projectionMatrix = (double[][]) is.readObject();
				double[] errorCorrectionValues = (double[]) is.readObject();
				int[] projectionWeights = (int[]) is.readObject();
				dataMapper.initHashTable(i, this.hashTableSize, mySensitivity, extractor.featureVectorDimension(), projectionMatrix, errorCorrectionValues, projectionWeights);
				hashTables[i] = new LSHTable(dataMapper.getHashTableDataMapper(i), mySensitivity, extractor.featureVectorDimension(), projectionMatrix, errorCorrectionValues, myQuantBinSizes[i], projectionWeights, extractor);

			}
			// Now add all images to the newly restored database
			for (int i = 0; i < images.size(); i++) {
				// Re-adding each image hashes it with the restored projections, so it lands in the
				// same bins as before saving.
				this.addToIndex(images.get(i));
			}
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} catch (LSHMathException e) {
			throw new IOException(e);
		} catch (LSHDataMapperException e) {
			throw new IOException(e);
		} catch (Exception e) {
			// Only IOException and unchecked exceptions can reach this point, which lets the
			// method declare just IOException.
			throw e;
		}
	}
}
