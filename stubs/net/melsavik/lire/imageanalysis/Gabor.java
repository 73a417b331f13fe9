/*
 * Stand-in for the image-retrieval library's Gabor descriptor: 60 values in the SerializationUtils
 * byte form. The document builder computes them with the served net.semanticmetadata.lire class.
 */
package net.melsavik.lire.imageanalysis;

public class Gabor {
  private double[] histogram;

  public void setByteArrayRepresentation(byte[] bytes) {
    histogram = net.semanticmetadata.lire.utils.SerializationUtils.toDoubleArray(bytes);
  }

  public double[] getDoubleHistogram() {
    return histogram;
  }
}
