/*
 * Distance between two feature vectors, used by findSimilarImages to filter and rank results.
 */
package de.talletra.lsh;

public interface LSHMetric {
	double calculateDistance(double[] vector1, double[] vector2) throws LSHMathException;
}
