package de.talletra.lsh;

import java.util.Random;

public class LSHMath {
	/**
	 * Equals LSHCeddExtractor's dimension of 144.
	 */
	public static int CEDD_NUMBER_OF_DIMENSIONS = 144; // Default number of required dimensions

	/** \brief RandomGenerator-Objekt für die Erzeugung zufälliger Zahlberreiche. */
	private static Random randomGenerator = new Random();

	/**
	 * Calculates the dot product/scalar product/inner product of two vector a and b. Both vectors have to have the same dimension.
	 * @param a Feature vector 1 as a table of arbitrary length.
	 * @param b Feature vector 2 as a table of the same length as vector 1.
	 * @return Scalar: the dot product.
	 * @throws LSHMathException Thrown when the two given vectors have different lengths.
	 */
	static public double dotProduct(double[] a, double[] b) throws LSHMathException  {
		// Mismatched lengths throw. For example, (1,2)·(3,4) gives 11.
		if (a.length != b.length)
			throw new LSHMathException();

		double retval = 0;

		for (int i = 0; i < a.length; i++) {
			retval += a[i]*b[i];
		}

		return retval;
	}

	/**
	 * Simple function for determining whether an integer is prime or not.
	 * @param n The integer to check.
	 * @return The result.
	 */
	static public boolean isPrime(int n) { 
		// Only odd divisors up to sqrt(n) are tried. Even numbers are settled by the final test,
		// and n below 2 returns false.
		for (int i = 3; i <= Math.sqrt(n); i+=2) { 
			if (n%i==0)
				return false; 
		} 
		return (((n==2) || (n>2) && ((n%2)!=0)));
	}

	/**
	 * Creates a weight vector for one random projection of numberOfDimensions length. Weights are noramlly distributed.
	 * @param numberOfDimensions The length of the weight vector.
	 * @return The vector as a table of dimension numberOfDimensions.
	 */
	static public double[] createWeightVector(int numberOfDimensions)  {
		double[] retval = new double[numberOfDimensions];

		for (int i = 0; i < retval.length; i++) {
			// Each weight is standard normal, with mean 0 and variance 1.
			retval[i] = randomGenerator.nextGaussian();
		}

		return retval;
	}

	/**
	 * Creates numVectors weight vectors for random projections of numberOfDimensions length. Weights are noramlly distributed.
	 * @param numVectors The number of weight vector to create.
	 * @param numberOfDimensions The length of the weight vectors.
	 * @return The vectors; numVectors rows of numberOfDimension length.
	 * @throws LSHMathException
	 */
	static public double[][] createWeightVectors(int numVectors, int numberOfDimensions) throws LSHMathException  {
		if (numVectors <= 0 || numberOfDimensions <= 0) {
			throw new LSHMathException();
		}

		double[][] retval = new double[numVectors][numberOfDimensions];

		for (int i = 0; i < numVectors; i++) {
			retval[i] = createWeightVector(numberOfDimensions);
		}

		return retval;
	}

	/**
	 * Creates an error correction value for one random projection.
	 * @param quantBinSize The bin size used for quantization.
	 * @return The value.
	 * @throws LSHMathException
	 */
	static public double createErrorCorrectionValue(double quantBinSize) throws LSHMathException {
		// Bins must have a positive size.
		if (quantBinSize <= 0) {
			throw new LSHMathException();
		}

		// The offset is uniform in [0, quantBinSize), which shifts the bin boundaries per
		// projection.
		return randomGenerator.nextDouble()*quantBinSize;
	}

	/**
	 * Creates error correction values for numVectors projections.
	 * @param numVectors The number of weight vectors to correct.
	 * @param quantBinSize The bin size used for quantization.
	 * @return An array of numVector error correction values.
	 * @throws LSHMathException
	 */
	static public double[] createErrorCorrectionValues(int numVectors, double quantBinSize) throws LSHMathException {
		if (quantBinSize <= 0 || numVectors <= 0) {
			throw new LSHMathException();
		}

		double[] retval 	= new double[numVectors];

		for (int i = 0; i < numVectors; i++) {
			retval[i] = createErrorCorrectionValue(quantBinSize);
		}

		return retval;
	}

	/**
	 * Projects the feature vector of an image randomly with the given weight vector and error correction value.
	 * featureVector and
	 * weightVector have to be of the same dimension, both have to be of length > 0.
	 * @param featureVector Feature vector of the image as a table of arbitrary length.
	 * @param weightVector Weight Vector of the projection w as a table of the same length as the feature vector.
	 * @param errorCorrectionValue Error correction value b for the projection.
	 * @param quantBinSize Quantization bin size for the projection.
	 * @return The projection onto the supplied parameters as an integer.
	 * @throws LSHMathException
	 */
	static public int projectRandom(double[] featureVector, double[] weightVector, double errorCorrectionValue, double quantBinSize) throws LSHMathException {
		// floor rather than truncation keeps bins of equal width across zero. For example, dot
		// 23.5, offset 4 and bin 10 give floor(2.75) = 2, while -0.5 gives -1, not 0.
		return (int)Math.floor((dotProduct(weightVector, featureVector) + errorCorrectionValue)/quantBinSize);
	}

	/**
	 * Project an image onto all of the given weight vectors. featureVector and
	 * both rows of weightVectors have to be of the same dimension, all have to have a length > 0.
	 * @param featureVector The feature vector of the image as a table of arbitrary length.
	 * @param weightVectors an array of weight vectors w, each of the same length as the feature vector.
	 * @param errorCorrectionValues an array of error correction values b, one per weight vector.
	 * @param quantBinSize Quantization bin size for the projection.
	 * @return the resulting projections onto the given parameters as an array of integers of the dimension equal to the amount of weight vectors.
	 * @throws LSHMathException
	 */
	static public int[] getProjectionsVector(double[] featureVector, double[][] weightVectors, double[] errorCorrectionValues, double quantBinSize) throws LSHMathException {
		// Empty inputs are rejected. Each weight vector must have exactly one error correction
		// value.
		if (featureVector.length == 0 || weightVectors.length == 0 || errorCorrectionValues.length == 0) {
			throw new LSHMathException();
		}

		if (weightVectors.length != errorCorrectionValues.length) {
			throw new LSHMathException();
		}

		int[] retval = new int[weightVectors.length];
		for (int i = 0; i < weightVectors.length; i++) {
			retval[i] = projectRandom(featureVector, weightVectors[i], errorCorrectionValues[i], quantBinSize);
		}

		return retval;
	}

	/**
	 * Creates a certain number of random integer weights for the hash table projections.
	 * @param numVectors The number of weights to create = the number of projections.
	 * @param range The weights are created in a range from -range to +range.
	 * @return An array of the random weights of dimension numVectors.
	 * @throws LSHMathException
	 */
	static public int[] createRandomIntegerWeights(int numVectors, int range) throws LSHMathException  {
		if (numVectors <= 0 || range <= 0) {
			throw new LSHMathException();
		}
		int[] retval = new int[numVectors];

		for (int i = 0; i < numVectors; i++) {
			// Only even offsets from -range upward are produced. For example, range 200 gives
			// -200, -198, and so on up to 198.
			retval[i] = -range + randomGenerator.nextInt(range)*2;
		}

		return retval;
	}

	/**
	 * Calculates the index of the hash table for the given projections vector, projection weights and hashTableSize.
	 * @param projectionsVector An array of values by which our hash function will depend on.
	 * @param projectionWeights An array of integers to create the hash code from the projectionsVector.
	 * @param hashTableSize The size of the hash table.
	 * @return The index.
	 * @throws LSHMathException Can occur if the input parameters have the wrong dimension.
	 */
	static public int getHashTableIndexFromProjectionsVector(int[] projectionsVector, int[] projectionWeights, int hashTableSize) throws LSHMathException  {
		if (projectionsVector.length != projectionWeights.length) {
			throw new LSHMathException();
		}
		if (hashTableSize <= 0) {
			throw new LSHMathException();
		}

		// The sum may wrap on overflow. The index still stays in range.
		int retval = 0;
		for (int i = 0; i < projectionsVector.length; i++) {
			retval += projectionsVector[i]*projectionWeights[i];
		}

		// Java's % keeps the dividend's sign, so abs maps the result into [0, hashTableSize). For
		// example, -7 with size 5 gives -2, which becomes 2.
		return Math.abs(retval % hashTableSize);
	}
}
