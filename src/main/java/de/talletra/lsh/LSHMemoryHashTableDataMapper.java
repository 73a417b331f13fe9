/*
 * Holds one hash table as an array of image lists. Each list is created on the first add at its
 * position, and entries are counted across all positions.
 */
package de.talletra.lsh;

import java.util.ArrayList;
import java.util.UUID;

public class LSHMemoryHashTableDataMapper implements LSHHashTableDataMapper {
	private ArrayList<ImageInImageSpace>[] hashTable = null;
	private int numberOfEntries = 0;

	LSHMemoryHashTableDataMapper(int myHashTableSize) {
		hashTable = new ArrayList[myHashTableSize];
		for (int i = 0; i < myHashTableSize; i++) {
			hashTable[i] = null;
		}
	}

	public int getHashTableSize() {
		return hashTable.length;
	}

	/**
	 * Returns null for a position never filled; otherwise returns the stored list itself, not a
	 * copy.
	 */
	public ArrayList<ImageInImageSpace> getAllImagesAtPositionInHashTable(int position) {
		return hashTable[position];
	}
	
	/**
	 * A position outside 0 to size minus one throws ArrayIndexOutOfBoundsException.
	 */
	public void addImageToHashTable(int position, ImageInImageSpace imageToAdd) {
		if (hashTable[position] == null)  {
			hashTable[position] = new ArrayList<ImageInImageSpace>();
		}
		hashTable[position].add(imageToAdd);
		numberOfEntries++;
	}
	
	/**
	 * Removes only the first image with a matching UUID; the list stays allocated even when it
	 * becomes empty.
	 */
	public void deleteImageFromHashTableByUUID(int position, UUID uuid) {
		// If there aren't any images at this position, return
		if (hashTable[position] == null)
			return;
		
		for (int i = 0; i < hashTable[position].size(); i++) {
			if (hashTable[position].get(i).getUUID().equals(uuid)) {
				hashTable[position].remove(i);
				numberOfEntries--;
				return;
			}
		}
	}
	
	public int getNumberOfEntries() {
		return this.numberOfEntries;
	}

}
