/*
 * Stand-in for the image-retrieval library's SimpleResult: one hit, a document and its distance.
 */
package net.melsavik.lire.impl;

import org.apache.lucene.document.Document;

public class SimpleResult {
  final float distance;
  final Document document;

  public SimpleResult(float distance, Document document) {
    this.distance = distance;
    this.document = document;
  }
}
