/*
 * Checks VisualWordsImageSearcher on a small in-memory Lucene index of three documents whose words
 * field holds space-separated visual words. The query shares w1, w2 and w3 with three, only w1
 * with one and nothing with none. The hits must therefore come back with three first, then one,
 * and leave none out.
 */
package net.melsavik.lire.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.melsavik.lire.ImageSearchHits;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.Test;

class VisualWordsImageSearcherTest {
  private static Document document(String id, String words) {
    Document doc = new Document();
    doc.add(new Field("id", id, Field.Store.YES, Field.Index.NOT_ANALYZED));
    doc.add(new Field("words", words, Field.Store.YES, Field.Index.ANALYZED));
    return doc;
  }

  @Test
  void ranksTheDocumentSharingMostWordsFirstAndLeavesOutOneSharingNone() throws Exception {
    RAMDirectory dir = new RAMDirectory();
    // The whitespace analyzer keeps each word such as w1 as a single term, so only exact words
    // match.
    IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_36, new WhitespaceAnalyzer(Version.LUCENE_36)));
    writer.addDocument(document("one", "w1 w9 w8"));
    writer.addDocument(document("three", "w1 w2 w3 w7"));
    writer.addDocument(document("none", "w4 w5 w6"));
    writer.close();
    IndexReader reader = IndexReader.open(dir);

    // The searcher reads the words field; the repeated w1 in the query is still the only word one
    // has in common with it.
    ImageSearchHits hits = new VisualWordsImageSearcher(10, "words").search(document("query", "w1 w2 w3 w1"), reader);

    assertEquals(2, hits.length());
    assertEquals("three", hits.doc(0).get("id"));
    assertEquals("one", hits.doc(1).get("id"));
    reader.close();
  }
}
