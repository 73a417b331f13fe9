package de.talletra.lsh;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class LSHTable {
	LSHHashTableDataMapper	dataMapper = null;
	
	private LSHFeatureVectorExtractor extractor = null;
	
	/** The sensitivity m of the LSH table. */
	private int			sensitivity			= -1;
	/** The number of dimensions of the feature vector. */
	private int			numDimensions		= -1;
	/** The projection matrix as an 2-dimensional double array (first index is for the projection vectors, second for the dimensions of the feature vector). */
	private double[][]	projectionMatrix	= null;
	/** The error correction values as a simple double array (must be of the same size as the number of projection vectors). */
	private double[]	errorCorrectionValues	= null;
	/** The uniform quantization bin size as a double value. */
	private double		quantBinSize		= -1;
	/** The projection weights for the calculation of the index in the hash table. */
	private int[]    projectionWeights   = null;

	/**
	 * The constructor for a LSH.
	 * 
	 * @param myDataMapper The data mapper for the hash table.
	 * @param mySensitivity The sensitivity (projection vector number) of the LSH table.
	 * @param myNumDimensions The number of dimensions of the feature vector.
	 * @param myProjectionMatrix The projection matrix.
	 * @param myErrorCorrectionValues The error correction values.
	 * @param myQuantBinSize The uniform quantization bin size.
	 * @param myProjectionWeights The projection weights for the calculation of the hash table index.
	 * @param myExtractor The feature vector extractor.
	 * @throws LSHMathException When one of the input parameters is not valid or one of the sizes does not match.
	 */
	public LSHTable(LSHHashTableDataMapper myDataMapper, int mySensitivity, int myNumDimensions, double[][] myProjectionMatrix, double[] myErrorCorrectionValues, double myQuantBinSize, int[] myProjectionWeights, LSHFeatureVectorExtractor myExtractor) throws LSHMathException {
		this.dataMapper = myDataMapper;
		
		// The prime check runs before any other validation, so a non-prime size throws even when
		// every other argument is valid. A null data mapper fails here too.
		if(!LSHMath.isPrime(myDataMapper.getHashTableSize())) { throw new LSHMathException(); }
		
		this.extractor = myExtractor;
		
		// The checks run in order: non-positive scalars throw LSHMathException, then null arrays
		// throw NullPointerException, then size mismatches throw LSHMathException. A null array
		// combined with a zero sensitivity therefore reports LSHMathException.
		if (mySensitivity > 0 &&
			myNumDimensions > 0 &&
			myQuantBinSize > 0.) {
			if (myProjectionMatrix != null &&
				myErrorCorrectionValues != null &&
				myProjectionWeights != null) {
				// The matrix needs at least one row, and its row count must equal the number of
				// error correction values and of weights. Only row 0 is compared to numDimensions.
				if (myProjectionMatrix.length >= 1 &&
					myProjectionMatrix.length == myErrorCorrectionValues.length &&
					myProjectionMatrix.length == myProjectionWeights.length &&
					myProjectionMatrix[0].length == myNumDimensions) {
					this.sensitivity = mySensitivity;
					this.numDimensions = myNumDimensions;
					// The arrays are stored by reference. Changing them later changes the index
					// computed for an image, so images already added may no longer be found in
					// their bucket.
					this.projectionMatrix = myProjectionMatrix;
					this.errorCorrectionValues = myErrorCorrectionValues;
					this.quantBinSize = myQuantBinSize;
					this.projectionWeights = myProjectionWeights;
				} else {
					throw new LSHMathException();
				}
			} else {
				throw new NullPointerException();
			}
		} else {
			throw new LSHMathException();
		}
	}
	
	/**
	 * A simple get method for the size of the hash table. 
	 * 
	 * @return The hash table size.
	 */
	public int getHashTableSize() {
		return dataMapper.getHashTableSize();
	}

	/**
	 * A simple get method for the sensitivity of the LSH table.
	 * 
	 * @return The sensitivity of the table.
	 */
	public int getSensitivity() {
		return sensitivity;
	}

	/**
	 * A simple get method for the number of dimensions of the table.
	 * 
	 * @return The number of dimensions of the table.
	 */
	public int getNumDimensions() {
		return numDimensions;
	}

	/**
	 * A simple get method for the projection matrix of the LSH table.
	 * 
	 * Be aware that the returned object is not a deep copy and therefore you should not modify the values of the returned array.
	 * 
	 * @return The projection matrix of the table.
	 */
	public double[][] getProjectionMatrix() {
		return projectionMatrix;
	}
	
	/**
	 * A simple get method for the error correction values of the LSH table.
	 * 
	 * Be aware that the returned object is not a deep copy and therefore you should not modify the values of the returned array.
	 * 
	 * @return The error correction values of the table.
	 */
	public double[] getErrorCorrectionValues() {
		return errorCorrectionValues;
	}

	/**
	 * A simple get method for the quantization bin size of the LSH table.
	 * 
	 * @return The quantization bin size of the table.
	 */
	public double getQuantBinSize() {
		return quantBinSize;
	}
	
	/**
	 * A simple get method for the projection weights of the table. 
	 * 
	 * @return The projection weights of the LSH table.
	 */
	public int[] getProjectionWeights() {
		return projectionWeights;
	}

	/**
	 * Adds an image to the LSHTable.
	 * 
	 * @param newImage The image to be added.
	 * @throws LSHMathException When something goes wrong during the projection calculation.
	 */
	public void addImage(ImageInImageSpace newImage) throws LSHMathException, NullPointerException {
		if(newImage == null) {
			throw new NullPointerException();
		}
		
		// Calculating the projection vector.
		int[] projectionsVector = LSHMath.getProjectionsVector(extractor.getFeatureVector(newImage), projectionMatrix, errorCorrectionValues, quantBinSize);
		
		// Calculating the hash table index.
		int hashTableIndex = LSHMath.getHashTableIndexFromProjectionsVector(projectionsVector, projectionWeights, getHashTableSize());
		
		// Adding the image to the hash table.
		dataMapper.addImageToHashTable(hashTableIndex, newImage);
	}
	
	/**
	 * Returns the total number of entries in the LSH table.
	 */
	public int getNumberOfEntries() {
		// Counting all images in the table.
        return dataMapper.getNumberOfEntries();
	}
	
	/**
	 * This method checks if the given image's URL is in the table. This is done by looking only at the entry in the hash table that shares the same hash table index as the query image. Only if there is an image with the same URL in that entry the method returns true.
	 * 
	 * @throws LSHMathException
	 */
	public boolean containsImageWithSameURL(ImageInImageSpace imageToFind) throws LSHMathException, NullPointerException {
		if(imageToFind == null) {
			throw new NullPointerException();
		}
		
		// Generating the hash table index of the image.
		int[] projectionsVector = LSHMath.getProjectionsVector(extractor.getFeatureVector(imageToFind), projectionMatrix, errorCorrectionValues, quantBinSize);
		int hashTableIndex = LSHMath.getHashTableIndexFromProjectionsVector(projectionsVector, projectionWeights, getHashTableSize());
		
		// Getting the ArrayList from the hash table.
		ArrayList<ImageInImageSpace> localResults = dataMapper.getAllImagesAtPositionInHashTable(hashTableIndex);
		
		// If the ArrayList holds nothing this image is not in the hash table.
		if(localResults == null) {
			return false;
		}
		
		// If the ArrayList is not empty, this method has to iterate through the results.
		for(int i = 0; i < localResults.size(); i++) {
			// Matching is by URL alone, so two distinct images sharing a URL count as the same
			// image.
			if(localResults.get(i).getURL().equals(imageToFind.getURL())) {
				return true;
			}
		}
		
		// Not a single image's URL was the one of the query image.
		return false;
	}
	
	/**
	 * Returns the ArrayList that shares the same index in the hash table as the given image, or null if the according ArrayList has not been initialized yet.
	 * 
	 * @throws LSHMathException
	 */
	public ArrayList<ImageInImageSpace> getImageArrayListForImage(ImageInImageSpace imageToFind) throws LSHMathException, NullPointerException {
		if(imageToFind == null) {
			throw new NullPointerException();
		}

		// Generating the hash table index of the image.
		int[] projectionsVector = LSHMath.getProjectionsVector(extractor.getFeatureVector(imageToFind), projectionMatrix, errorCorrectionValues, quantBinSize);
		int hashTableIndex = LSHMath.getHashTableIndexFromProjectionsVector(projectionsVector, projectionWeights, getHashTableSize());

		return dataMapper.getAllImagesAtPositionInHashTable(hashTableIndex);
	}
	
	public ArrayList<ImageInImageSpace> getImageArrayListForPosition(int position) throws LSHMathException {
		// Valid positions run from 0 to the hash table size minus one; anything else throws
		// LSHMathException.
		if(position >= 0 && position < getHashTableSize()) {
			return dataMapper.getAllImagesAtPositionInHashTable(position);
		} else {
			throw new LSHMathException();
		}
	}

	
	/**
	 * Method for deleting an ImageInSpace from the LSH hash table.

	 * This mehtod is using the getUUID() method of the ImageInImageSpace object and removes the image from the hash table.
	 * 
	 * @param imageToDelete The image to be deleted.
	 */
	public void deleteImageUseGUID(ImageInImageSpace imageToDelete) {
		if(imageToDelete == null) {
			throw new NullPointerException();
		}
		try {
			int[] projectionVector = LSHMath.getProjectionsVector(extractor.getFeatureVector(imageToDelete), projectionMatrix, errorCorrectionValues, quantBinSize);
			int hashTableIndex = LSHMath.getHashTableIndexFromProjectionsVector(projectionVector, projectionWeights, getHashTableSize());
			// Removal happens only in the bucket computed from the current feature vector. If the
			// vector differs from when the image was added, nothing is removed.
			dataMapper.deleteImageFromHashTableByUUID(hashTableIndex, imageToDelete.getUUID());
		} catch (LSHMathException e) {
			// If the index cannot be calculated, the image was never added and there is nothing to remove.
		}
	}
	
	public void writeDebugInformationToFile(FileWriter writer) throws IOException {

		writer.write("HASH TABLE (length " + Integer.toString(getHashTableSize()) + ", " + Integer.toString(getNumberOfEntries()) + " entries.\n");
		for(int i = 0; i < getHashTableSize(); i++) {
			writer.write("Entry " + Integer.toString(i) + ": ");
			// A null list prints "NO ENTRIES" while an empty list prints "0 ENTRIES", which keeps
			// never-filled positions apart from emptied ones.
			ArrayList<ImageInImageSpace> entriesAtPosition = dataMapper.getAllImagesAtPositionInHashTable(i);
			if(entriesAtPosition == null) {
				writer.write("NO ENTRIES\n");
			} else {
				writer.write(Integer.toString(entriesAtPosition.size()) + " ENTRIES\n");
				for(int j = 0; j < entriesAtPosition.size(); j++) {
					writer.write("  - " + entriesAtPosition.get(j).getURL() + "\n");
				}
			}
		}
	}
}
