/*
 * Stand-in for the image-retrieval library's ImageSearchHits: the hits of a search, best first.
 */
package net.melsavik.lire;

import org.apache.lucene.document.Document;

public interface ImageSearchHits {
  int length();

  /** The hit's distance divided by the largest distance among the hits: the lower, the nearer. */
  float score(int position);

  Document doc(int position);
}
