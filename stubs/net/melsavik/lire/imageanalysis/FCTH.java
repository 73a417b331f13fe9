/*
 * Stand-in for the image-retrieval library's FCTH descriptor: it holds the bytes that the
 * document builder computed with the served net.semanticmetadata.lire class.
 */
package net.melsavik.lire.imageanalysis;

public class FCTH {
  private byte[] histogram;

  public void setByteArrayRepresentation(byte[] bytes) {
    histogram = bytes;
  }
}
