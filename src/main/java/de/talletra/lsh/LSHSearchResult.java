/*
 * Pairs one image with its distance from a query as public fields.
 */
package de.talletra.lsh;

public class LSHSearchResult {
	public ImageInImageSpace image = null;
	public double distance = -1;
	
	public LSHSearchResult(double myDistance, ImageInImageSpace myImage) {
		image = myImage;
		distance = myDistance;
	}
}
