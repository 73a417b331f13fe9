/*
 * Stand-in for the image-retrieval library's SimpleImageSearchHits: the hits in the order that
 * the searcher gives them, their distances scaled by the largest one.
 */
package net.melsavik.lire.impl;

import java.util.ArrayList;
import java.util.Collection;

import net.melsavik.lire.ImageSearchHits;

import org.apache.lucene.document.Document;

public class SimpleImageSearchHits implements ImageSearchHits {
  private final ArrayList<SimpleResult> results;
  private final float maxDistance;

  public SimpleImageSearchHits(Collection<SimpleResult> results, float maxDistance) {
    this.results = new ArrayList<SimpleResult>(results);
    this.maxDistance = maxDistance;
  }

  public int length() {
    return results.size();
  }

  public float score(int position) {
    return results.get(position).distance / maxDistance;
  }

  public Document doc(int position) {
    return results.get(position).document;
  }
}
