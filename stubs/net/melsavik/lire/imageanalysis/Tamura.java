/*
 * Stand-in for the image-retrieval library's Tamura descriptor: 18 values, one byte each. The
 * document builder computes them with the served net.semanticmetadata.lire class.
 */
package net.melsavik.lire.imageanalysis;

public class Tamura {
  private byte[] histogram;

  public void setByteArrayRepresentation(byte[] bytes) {
    histogram = bytes;
  }

  public byte[] getByteArrayRepresentation() {
    return histogram;
  }
}
