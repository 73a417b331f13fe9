/*
 * Reads each image's CEDD descriptor as its feature vector, sized by
 * LSHMath.CEDD_NUMBER_OF_DIMENSIONS.
 */
package de.talletra.lsh;

public class LSHCeddExtractor implements LSHFeatureVectorExtractor {
	@Override
	public double[] getFeatureVector(ImageInImageSpace img) {
		return img.getCeddDescriptorVectorDouble();
	}

	@Override
	public int featureVectorDimension() {
		return LSHMath.CEDD_NUMBER_OF_DIMENSIONS;
	}
	
	/**
	 * loadFromFile matches this exact tag to recreate the extractor.
	 */
	public String getFeatureVectorDescription() {
		return "featureCEDD";
	}
	
}
