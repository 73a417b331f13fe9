/*
 * Stand-in for the image-retrieval library's ImageDuplicates, the result type of a duplicate
 * search. No searcher here finds duplicates.
 */
package net.melsavik.lire;

public interface ImageDuplicates {
}
