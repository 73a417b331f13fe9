/*
 * Stand-in for the image-retrieval library's DocumentBuilderFactory: it hands out the one
 * document builder that this project uses.
 */
package net.melsavik.lire;

public class DocumentBuilderFactory {
  public static DocumentBuilder getFullDocumentBuilder() {
    return new DocumentBuilder();
  }
}
