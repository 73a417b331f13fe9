/*
 * Stand-in for the image-retrieval library's SerializationUtils: the byte form of a double
 * vector, handed on to the served net.semanticmetadata.lire class.
 */
package net.melsavik.lire.utils;

public class SerializationUtils {
  public static byte[] toByteArray(double[] values) {
    return net.semanticmetadata.lire.utils.SerializationUtils.toByteArray(values);
  }
}
