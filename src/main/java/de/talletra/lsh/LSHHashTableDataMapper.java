/*
 * Bucket storage for one hash table: image lists per position, added by position and removed by
 * UUID.
 */
package de.talletra.lsh;

import java.util.ArrayList;
import java.util.UUID;

public interface LSHHashTableDataMapper {
	int getHashTableSize();
	
	ArrayList<ImageInImageSpace> getAllImagesAtPositionInHashTable(int position);
	
	void addImageToHashTable(int position, ImageInImageSpace imageToAdd);
	
	void deleteImageFromHashTableByUUID(int position, UUID uuid);
	
	int getNumberOfEntries();
}
