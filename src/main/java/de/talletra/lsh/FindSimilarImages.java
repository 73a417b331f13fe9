/*
 * Command-line front end that dispatches on the first argument to one of four jobs over a
 * directory of images: writing per-image metadata files, writing hashing and similarity
 * statistics, building and saving an indexed database, or searching a saved database or a freshly
 * indexed directory. main checks argument counts and brackets each job with startMeasureTime and
 * printElapsedTime, which share the static startTime. The statistics, create and directory-search
 * jobs normalise the directory path, check it exists, choose an extractor by name, parse
 * comma-separated LSH parameters, and index the directory in an in-memory IndexedImageDatabase
 * before querying or saving. Every job method catches and prints its exceptions instead of
 * rethrowing them.
 */
package de.talletra.lsh;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class FindSimilarImages {
	/**
	 * The value -1 means no measurement is running; startMeasureTime sets it and printElapsedTime
	 * reads it and then clears it.
	 */
	static long startTime = -1;
	
	static void startMeasureTime()
	{
		startTime = System.currentTimeMillis();
	}
	
	static void printElapsedTime()
	{
		if (startTime == -1) {
			System.out.println("Time has not been measured.");
		}
		else
		{
			long stopTime = System.currentTimeMillis();
			System.out.print("Elapsed time: ");
			System.out.print(stopTime - startTime);
			System.out.println(" milliseconds...");
			// Clearing it means a second printElapsedTime with no new startMeasureTime prints the
			// not-measured message instead of a growing total.
			startTime = -1;
		}
	}
	
	static void printVersion()
	{
		System.out.println("FindSimilarImages Test Tool, version 1.");
	}
	
	static void printUsageInstructions() {
		System.out.println("Usage FindSimilarImages [instruction] [parameter1] [parameter2] [parameter3]");
		System.out.println("Instructions:");
		System.out.println("--help/-help/-h: Print this message.");
		System.out.println("--testgui/-testgui/-t: Launch GUI for conducting LSH parameter tests.");
		System.out.println("--meta/-meta/-m: Generate metadata from a directory of real images.");
		System.out.println("   parameter1 (req): A full file path to a directory including .jpg images.");
		System.out.println("   parameter2 (req): A full file path for the directory which will include the .iis files.");
		System.out.println("   parameter3 (req): The feature vector to be calculated (CEDD, Gabor).");
		System.out.println("--stat/-stat/-s: Generate LSH statistics for a collection of images.");
		System.out.println("   parameter1 (req): A full file path to a directory including .jpg or .iis images.");
		System.out.println("   parameter2 (req): k (integer), w (double), L (integer), s (integer), M (integer), d (double).");
		System.out.println("   parameter3 (req): The feature vector to be used (CEDD, Gabor).");
		System.out.println("--create/-create/-c: Create a new indexed image database.");
		System.out.println("   parameter1 (req): A full file path to a directory including .jpg images.");
		System.out.println("   parameter2 (req): A full file name for the database file.");
		System.out.println("   parameter3 (req): k (integer), w (double), L (integer), s (integer), M (integer).");
		System.out.println("   parameter4 (req): The feature vector to be used (CEDD, Gabor).");
		System.out.println("--search/-search: Search an existing image database for nearest neighbours.");
		System.out.println("   parameter1 (req): The full file name of the database file, or a directory name.");
		System.out.println("   parameter2 (req): The full file name of the image.");
		System.out.println("   parameter3 (if param2 is directory): k (integer), w (double), L (integer), s (integer), M (integer), d (double).");
		System.out.println("   parameter4 (if param2 is directory): The feature vector to be used (CEDD, Gabor).");
	}
	
	static void printNotImplementedMessage()
	{
		System.out.println("Not implemented.");
	}

	static void printExceptionInformation(Exception e)
	{
		System.out.println("An exception has been raised: " + e.getMessage());
		e.printStackTrace(System.out);
	}
	
	static void directoryDoesNotExistErrorMessage(String directoryName) {
		System.out.println("Directory " + directoryName + " does not exist.");
	}

	static void fileDoesNotExistErrorMessage(String fileName) {
		System.out.println("File " + fileName + " does not exist.");
	}
	
	static void unknownExtractorErrorMessage(String extractorName)
	{
		System.out.println("Unknown extractor type: " + extractorName);
	}

	/**
	 * Callers join file names straight onto the result, so it must end with a slash: "imgs"
	 * becomes "imgs/", while "imgs/" is returned unchanged.
	 */
	static String fixDirectoryNameIfNecessary(String directoryName) {
		if (directoryName.endsWith("/"))
			return directoryName;
		else
			return directoryName.concat("/");
	}
	
	/**
	 * The match is exact and case-sensitive, so "cedd" or "Tamura" yields null, which every caller
	 * checks before printing the unknown-extractor message; each call returns a new extractor
	 * instance.
	 */
	static LSHFeatureVectorExtractor determineMethod(String methodString)
	{
		LSHFeatureVectorExtractor retval = null;
		switch (methodString) 
		{
			case ("CEDD"):
			{
				retval = new LSHCeddExtractor();
				break;
			}
			case ("Gabor"):
			{
				retval = new LSHGaborExtractor();
				break;
			}
		}
		return retval;
	}
	
	public static void generateMetadataFromDirectory(String realImageDirectoryName, String metaDataDirectoryName, String method)
	{
		try {
			// convert the paths to real directories
			realImageDirectoryName = fixDirectoryNameIfNecessary(realImageDirectoryName);
			File realImageDirectory = new File(realImageDirectoryName);
			if (!realImageDirectory.exists())
			{
				directoryDoesNotExistErrorMessage(realImageDirectoryName);
				return;
			}
			
			metaDataDirectoryName = fixDirectoryNameIfNecessary(metaDataDirectoryName);
			File iisFileDirectory = new File(metaDataDirectoryName);
			if (!iisFileDirectory.exists())
			{
				directoryDoesNotExistErrorMessage(metaDataDirectoryName);
				return;
			}

			// Only names ending in lowercase ".jpg" pass, so ".JPG" and ".jpeg" files are skipped.
			FilenameFilter filter = new FilenameFilter() {
		        public boolean accept(File dir, String name) {
		            return name.endsWith(".jpg");
		        }
		    };

		    // The extractor is chosen once and the same instance is handed to every image in the
		    // loop below.
		    LSHFeatureVectorExtractor extractor = determineMethod(method);
		    if (extractor == null)
		    {
				unknownExtractorErrorMessage(method);
				return;
		    }
		    
		    String[] children = realImageDirectory.list(filter);
		    for (int i = 0; i < children.length; i++) {
		    	System.out.println("Processing file " + Integer.toString(i+1) + "/" + Integer.toString(children.length) + ": " + children[i]);
		    	ImageInImageSpace img = new ImageInImageSpace();
		    	// The extractor must be set before saving, because saveImageMetaDataToFile throws
		    	// IOException without one; since the try block surrounds the whole loop, one
		    	// failing image stops all the files after it.
		    	img.setExtractor(extractor);
				img.initializeImageFromURL(realImageDirectoryName + children[i]);
				// The output keeps the full source name, so "a.jpg" becomes "a.jpg.iis" inside the
				// metadata directory.
				img.saveImageMetaDataToFile(metaDataDirectoryName + children[i].concat(".iis"));
		    }
		} catch (Exception e) {
			printExceptionInformation(e);
		}
	}

	public static void generateStatisticsForDirectory(String directoryName, String indexingParameters, String method)
	{
		try {
			// convert the paths to real directories
			directoryName = fixDirectoryNameIfNecessary(directoryName);
			File realImageDirectory = new File(directoryName);
			if (!realImageDirectory.exists())
			{
				directoryDoesNotExistErrorMessage(directoryName);
				return;
			}

		    LSHFeatureVectorExtractor extractor = determineMethod(method);
		    if (extractor == null)
		    {
				unknownExtractorErrorMessage(method);
				return;
		    }

			// parse indexing parameters
			String[] parametersAsStrings = indexingParameters.split(",");
			// Exactly six fields are expected, e.g. "10,4.0,5,1009,3,0.5" gives k=10, w=4.0, L=5,
			// s=1009, R=3, d=0.5; split drops trailing empty fields, so "1,2,3,4,5," counts as
			// five.
			if (parametersAsStrings.length != 6)
			{
				System.out.println("Wrong number of LSH parameters (see help screen).");
				return;
			}
			// The -1 starting values only satisfy definite assignment, because the catch below
			// returns before any of them is used unparsed.
			int k = -1;
			double w = -1;
			int L = -1;
			int s = -1;
			int R = -1;
			double d = -1;
			try {
				// Integer.parseInt rejects surrounding spaces while Double.parseDouble ignores
				// them, so "10, 4.0, 5" gets past w but fails on L.
				k = Integer.parseInt(parametersAsStrings[0]);
				w = Double.parseDouble(parametersAsStrings[1]);
				L = Integer.parseInt(parametersAsStrings[2]);
				s = Integer.parseInt(parametersAsStrings[3]);
				// The fifth field, called M in the usage text, ends up as the last argument of
				// initHashTablesCustom.
				R = Integer.parseInt(parametersAsStrings[4]);
				d = Double.parseDouble(parametersAsStrings[5]);
			}
			catch (NumberFormatException e) {
				System.out.println("The LSH parameters have the wrong format (see help screen).");				
				return;
			}

			// init a database
			IndexedImageDatabase db = new IndexedImageDatabase(new LSHMemoryDataMapper(), L, s, extractor);

			// define the hash table configuration
			double[] qBinSizes = new double[L];
			// Each of the L entries gets the same width w, so every table is given the same bin
			// size; with L=0 the array is empty.
			for (int i = 0; i < L; i++) {
				qBinSizes[i] = w;
			}

			// init the database with the given parameters
			db.initHashTablesCustom(k, qBinSizes, R);

			// create the database
			db.addAllFilesInDirectoryToIndex(directoryName);
			
			// open file for output
			FileWriter fstream = new FileWriter(directoryName + "hashing_info.txt");
			// The hashing information comes first, followed by the similarity section; the output
			// file ends in ".txt", so the filter below does not pick it up on later runs.
			db.writeDebugInformationToFile(fstream);
			fstream.write("SIMILARITY INFORMATION:");
			
			// for all images, find similar images within d
			File directory = new File(directoryName);
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Both ".jpg" and ".iis" files pass, so an image and its metadata file, e.g.
					// "a.jpg" and "a.jpg.iis", are each queried on their own.
					return name.endsWith(".jpg") || name.endsWith(".iis");
				}
			};
			String[] children = directory.list(filter);
			for (int i = 0; i < children.length; i++) {
				System.out.println("Processing file " + Integer.toString(i + 1) + "/" + Integer.toString(children.length) + ": " + children[i]);
				ImageInImageSpace img = new ImageInImageSpace();
				img.initializeImageFromURL(directoryName + children[i]);
				// Every listed file is read into a new query object and searched against the
				// database just built, with d from the sixth parameter as the last argument.
				ArrayList<LSHSearchResult> results = db.findSimilarImages(img, new LSHEuclideanMetric(2), 0, d);
				// A heading is written even when the result list is empty, so each queried file
				// shows up in the output.
				fstream.write("\n" + children[i] + " is similar to " + Integer.toString(results.size()) + "images: \n");
				for (int j = 0; j < results.size(); j++) {
					fstream.write(results.get(j).image.getURL() + " with distance " + Double.toString(results.get(j).distance) + "\n");
				}
			}
			fstream.close();
		} catch (Exception e) {
			printExceptionInformation(e);
		}
	}
	
	public static void createIndexedImageDatabaseFromDirectory(String imageDirectoryName, String dataBaseFileName, String indexingParameters, String method)
	{
		try {
			// convert the image directory path to real path
			imageDirectoryName = fixDirectoryNameIfNecessary(imageDirectoryName);
			File realImageDirectory = new File(imageDirectoryName);
			if (!realImageDirectory.exists())
			{
				directoryDoesNotExistErrorMessage(imageDirectoryName);
				return;
			}
			
		    LSHFeatureVectorExtractor extractor = determineMethod(method);
		    if (extractor == null)
		    {
				unknownExtractorErrorMessage(method);
				return;
		    }

			// parse indexing parameters
			String[] parametersAsStrings = indexingParameters.split(",");
			// Only five fields are expected here, since building a database performs no similarity
			// search and needs no d.
			if (parametersAsStrings.length != 5)
			{
				System.out.println("Wrong number of LSH parameters (see help screen).");
				return;
			}
			int k = -1;
			double w = -1;
			int L = -1;
			int s = -1;
			int R = -1;
			System.out.println("Creating database from directory " + imageDirectoryName + " in " + dataBaseFileName);

			IndexedImageDatabase newDatabase = new IndexedImageDatabase(new LSHMemoryDataMapper(), 10, 1009, new LSHCeddExtractor());
			newDatabase.initHashTablesWithDefaultConfiguration();
			newDatabase.addAllFilesInDirectoryToIndex(imageDirectoryName);
			
			try {
				k = Integer.parseInt(parametersAsStrings[0]);
				w = Double.parseDouble(parametersAsStrings[1]);
				L = Integer.parseInt(parametersAsStrings[2]);
				s = Integer.parseInt(parametersAsStrings[3]);
				R = Integer.parseInt(parametersAsStrings[4]);
			}
			catch (NumberFormatException e) {
				System.out.println("The LSH parameters have the wrong format (see help screen).");				
				return;
			}
			
			// This database is the one built from the parsed parameters and the chosen extractor,
			// and it is the one saved below.
			IndexedImageDatabase db = new IndexedImageDatabase(new LSHMemoryDataMapper(), L, s, extractor);

			// define the hash table configuration
			double[] qBinSizes = new double[L];
			for (int i = 0; i < L; i++) {
				qBinSizes[i] = w;
			}
			
			// init the database with the given parameters
			db.initHashTablesCustom(k, qBinSizes, R);
			
			// create the database
			db.addAllFilesInDirectoryToIndex(imageDirectoryName);

			// Unlike the image directory, the database file name is neither normalised nor checked
			// before writing.
			db.saveToFile(dataBaseFileName);
			return;
		} catch (Exception e) {
			printExceptionInformation(e);
		}
	}
	
	public static void searchSimilarImagesInExistingDatabase(String dataBaseFileName, String imageFileName)
	{
		try {
			// This constructor gets no table parameters or extractor; the loaded file fills the
			// database before the query is run with the default search configuration.
			IndexedImageDatabase db = new IndexedImageDatabase(new LSHMemoryDataMapper());
			db.loadFromFile(dataBaseFileName);
			ImageInImageSpace searchImage = new ImageInImageSpace();
			// The query may be a local path or an http, https or ftp URL, and its existence is not
			// checked first, so a missing file shows up as a printed exception.
			searchImage.initializeImageFromURL(imageFileName);
			printSearchResults(db.findSimilarImagesWithDefaultConfiguration(searchImage));
			return;
		} catch (Exception e) {
			printExceptionInformation(e);
		}
	}

	public static void searchSimilarImagesInExistingDirectory(String directoryName, String imageFileName, String indexingParameters, String method)
	{
		try {
			// convert the image directory path to real path
			directoryName = fixDirectoryNameIfNecessary(directoryName);
			File realImageDirectory = new File(directoryName);
			if (!realImageDirectory.exists())
			{
				directoryDoesNotExistErrorMessage(directoryName);
				return;
			}

			// check that the searched image exists in the file system
			File searchImageFile = new File(imageFileName);
			// The query file is checked before indexing, so a bad path fails before the whole
			// directory has been processed.
			if (!searchImageFile.exists())
			{
				fileDoesNotExistErrorMessage(imageFileName);
				return;
			}

			// determine which type of method to use
		    LSHFeatureVectorExtractor extractor = determineMethod(method);
		    if (extractor == null)
		    {
				unknownExtractorErrorMessage(method);
				return;
		    }
			
			// parse indexing parameters
			String[] parametersAsStrings = indexingParameters.split(",");
			if (parametersAsStrings.length != 6)
			{
				System.out.println("Wrong number of LSH parameters (see help screen).");
				return;
			}
			int k = -1;
			double w = -1;
			int L = -1;
			int s = -1;
			int R = -1;
			double d = -1;
			try {
				k = Integer.parseInt(parametersAsStrings[0]);
				w = Double.parseDouble(parametersAsStrings[1]);
				L = Integer.parseInt(parametersAsStrings[2]);
				s = Integer.parseInt(parametersAsStrings[3]);
				R = Integer.parseInt(parametersAsStrings[4]);
				d = Double.parseDouble(parametersAsStrings[5]);
			}
			catch (NumberFormatException e) {
				System.out.println("The LSH parameters have the wrong format (see help screen).");				
				return;
			}
			
			// init a database
			IndexedImageDatabase db = new IndexedImageDatabase(new LSHMemoryDataMapper(), L, s, extractor);

			// define the hash table configuration
			double[] qBinSizes = new double[L];
			for (int i = 0; i < L; i++) {
				qBinSizes[i] = w;
			}
			
			// init the database with the given parameters
			db.initHashTablesCustom(k, qBinSizes, R);
			
			// create the database
			db.addAllFilesInDirectoryToIndex(directoryName);

			// search for similar images in the database
			ImageInImageSpace searchImage = new ImageInImageSpace();
			searchImage.initializeImageFromURL(imageFileName);
			// The same Euclidean metric and distance limit d are used as in the statistics job.
			printSearchResults(db.findSimilarImages(searchImage, new LSHEuclideanMetric(2), 0, d));
			return;
		} catch (Exception e) {
			printExceptionInformation(e);
		}
	}
	
	static void printSearchResults(ArrayList<LSHSearchResult> results)
	{
		// The count is printed even when it is zero.
		System.out.println("Found " + Integer.toString(results.size()) + "similar images:");
		for (int j = 0; j < results.size(); j++) {
			// println plus the trailing "\n" leaves a blank line after each result.
			System.out.println(results.get(j).image.getURL() + " with distance " + Double.toString(results.get(j).distance) + "\n");
		}
	}

	/**
	 * Each branch compares the full argument count including the instruction itself; e.g. "-m src
	 * dst CEDD" is four arguments.
	 */
	public static void main(String[] args) {
		printVersion();
		if (args.length == 0)
		{
			printUsageInstructions();
			return;
		}
		switch (args[0])
		{
		    case ("--meta") :
		    case ("-meta") :
		    case ("-m") :
			{
				// Four means the instruction plus its three parameters.
				if (args.length != 4) 
				{
					printUsageInstructions();
				}
				else
				{
					startMeasureTime();
					generateMetadataFromDirectory(args[1], args[2], args[3]);
					printElapsedTime();
				}
				break;
			}
		    case ("--stat") :
		    case ("-stat") :
		    case ("-s") :
			{
				if (args.length != 4) 
				{
					printUsageInstructions();
				}
				else
				{
					startMeasureTime();
					generateStatisticsForDirectory(args[1], args[2], args[3]);
					printElapsedTime();
				}
				break;
			}
			case ("--create") :
			case ("-create") :
			case ("-c") :
			{
				// Five means the instruction plus its four parameters.
				if (args.length != 5) 
				{
					printUsageInstructions();
				}
				else
				{
					startMeasureTime();
					createIndexedImageDatabaseFromDirectory(args[1], args[2], args[3], args[4]);
					printElapsedTime();
				}
				break;
			}
			case ("--search") :
			case ("-search") :
			{
				// Timing starts before the argument count is checked, so it also covers a call
				// that ends up only printing usage.
				startMeasureTime();
				// Three arguments search a saved database file, and five index the given directory
				// first and then search it.
				if (args.length == 3) 
				{
					searchSimilarImagesInExistingDatabase(args[1], args[2]);
					printElapsedTime();
				}
				else if (args.length == 5) 
				{
					searchSimilarImagesInExistingDirectory(args[1], args[2], args[3], args[4]);
					printElapsedTime();
				}
				else
				{
					printUsageInstructions();
				}
				break;
			}
			case ("--testgui") :
			case ("-testgui") :
			case ("-t") :
			{
				// Any arguments after this instruction are ignored.
				printNotImplementedMessage();
				break;
			}
			case ("--help") : 
			case ("-help") :
			case ("-h") :
			// Any unrecognised first argument also reaches this shared branch and prints usage.
			default:
			{
				printUsageInstructions();
			}
		}
    }

}
