/*
 * Searches a Lucene index by visual words. The whitespace-separated words in the first value of
 * the configured field of the query document become one boolean query. The top hits come back with
 * distances derived from their scores. Scoring uses the Similarity passed in, or Lucene's
 * DefaultSimilarity under the two-argument constructor.
 */
package net.melsavik.lire.impl;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.StringTokenizer;

import net.melsavik.lire.AbstractImageSearcher;
import net.melsavik.lire.ImageDuplicates;
import net.melsavik.lire.ImageSearchHits;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.FieldInvertState;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DefaultSimilarity;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class VisualWordsImageSearcher extends AbstractImageSearcher {
  private int numMaxHits;
  private String fieldName;
  /**
   * This default stays in place under the two-argument constructor, which does not set it.
   */
  private Similarity similarity = new DefaultSimilarity();

  public VisualWordsImageSearcher(int numMaxHits, Similarity sim, String fieldName) {
    this.similarity = sim;
    this.numMaxHits = numMaxHits;
    this.fieldName = fieldName;

  }

  public VisualWordsImageSearcher(int numMaxHits, String visualWordFieldName) {
    this.numMaxHits = numMaxHits;
    this.fieldName = visualWordFieldName;
  }

  public ImageSearchHits search(BufferedImage image, IndexReader reader) throws IOException {
    throw new UnsupportedOperationException("Not implemented!");
  }

  public ImageSearchHits search(Document doc, IndexReader reader) throws IOException {

    IndexSearcher searcher = new IndexSearcher(reader);
    searcher.setSimilarity(similarity);
    // The query document must hold at least one value in this field, and only the first one is
    // used.
    Query query = createQuery(doc.getValues(fieldName)[0]);
    TopDocs docs = searcher.search(query, numMaxHits);
    // maxDistance starts at 0, so with no hits the result holds an empty list and a maximum of 0.
    float tmpDistance = 0;
    float maxDistance = 0;
    // TopDocs lists hits by descending score, so this list runs from smallest to largest distance.
    LinkedList<SimpleResult> resList = new LinkedList<SimpleResult>();
    for (int i = 0; i < docs.scoreDocs.length; i++) {
      // The distance is the inverse of the score.
      tmpDistance = 1f / docs.scoreDocs[i].score;
      // For scores 2.0 and 0.5 the distances are 0.5 and 2.0, and maxDistance ends at 2.0.
      maxDistance = Math.max(tmpDistance, maxDistance);
      resList.add(new SimpleResult(tmpDistance, reader.document(docs.scoreDocs[i].doc)));
    }
    return new SimpleImageSearchHits(resList, maxDistance);
  }

  private static class TfIdfSimilarity extends Similarity {

    @Override
    public float computeNorm(String string, FieldInvertState fis) {
      return 0f;
    }

    @Override
    public float queryNorm(float f) {
      return 1f;
    }

    @Override
    public float sloppyFreq(int i) {
      return 0f;
    }

    @Override
    public float tf(float freq) {
      return freq;
    }

    @Override
    public float idf(int docFreq, int numDocs) {
      return (float) Math.log((double) numDocs / (double) docFreq);

    }

    @Override
    public float coord(int i, int i1) {
      return 1f;
    }
  }

  private Query createQuery(String query) {
    // StringTokenizer splits on whitespace by default: spaces, tabs, newlines, carriage returns
    // and form feeds.
    StringTokenizer st = new StringTokenizer(query);
    BooleanQuery result = new BooleanQuery();
    // Each distinct word gets one clause, so repeated words in the query text add no extra weight.
    // More distinct words than BooleanQuery's clause limit, 1024 by default, throws
    // TooManyClauses.
    HashSet<String> tmpWords = new HashSet<String>();

    String tmpWord = null;
    while (st.hasMoreTokens()) {
      tmpWord = st.nextToken();
      if (!tmpWords.contains(tmpWord)) {
        // With only SHOULD clauses, a document matches if it holds any one of the words.
        result.add(new BooleanClause(new TermQuery(new Term(fieldName, tmpWord)), BooleanClause.Occur.SHOULD));
        tmpWords.add(tmpWord);
      }
    }
    return result;
  }

  public ImageDuplicates findDuplicates(IndexReader reader) throws IOException {
    throw new UnsupportedOperationException("Not implemented!");
  }
}
