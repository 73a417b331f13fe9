/*
 * Stand-in for the image-retrieval library's AbstractImageSearcher, the base class of its image
 * searchers. Its one subclass here declares every method that it needs.
 */
package net.melsavik.lire;

public abstract class AbstractImageSearcher {
}
