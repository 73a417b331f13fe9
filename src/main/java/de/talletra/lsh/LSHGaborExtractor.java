/*
 * Reads each image's Gabor descriptor as a 60-element feature vector, tagged featureGabor for
 * saved database files.
 */
package de.talletra.lsh;

public class LSHGaborExtractor implements LSHFeatureVectorExtractor {
	@Override
	public double[] getFeatureVector(ImageInImageSpace img) {
		return img.getGaborDescriptorVectorDouble();
	}

	@Override
	public int featureVectorDimension() {
		return 60;
	}
	
	public String getFeatureVectorDescription() {
		return "featureGabor";
	}
	
}
