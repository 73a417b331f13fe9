/*
 * Stand-in for the image-retrieval library's CEDD descriptor: 144 values, one byte each. The
 * document builder computes them with the served net.semanticmetadata.lire class.
 */
package net.melsavik.lire.imageanalysis;

public class CEDD {
  private byte[] histogram;

  public void setByteArrayRepresentation(byte[] bytes) {
    histogram = bytes;
  }

  public byte[] getByteArrayRepresentation() {
    return histogram;
  }

  public double[] getDoubleHistogram() {
    double[] values = new double[histogram.length];
    for (int i = 0; i < histogram.length; i++)
      values[i] = histogram[i];
    return values;
  }
}
