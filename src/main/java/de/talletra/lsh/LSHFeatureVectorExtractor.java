/*
 * Maps images to fixed-length vectors and names the kind for saving.
 */
package de.talletra.lsh;

public interface LSHFeatureVectorExtractor {
	double[] getFeatureVector(ImageInImageSpace img);
	int featureVectorDimension();
	String getFeatureVectorDescription();
}
