/*
 * Keeps the images in a HashMap keyed by UUID, plus one in-memory bucket store per hash table.
 * initHashTables must run before initHashTable, which sizes a table's buckets from myHashTableSize
 * and ignores the other parameters. LSHTable then reads and writes that store through
 * getHashTableDataMapper.
 */
package de.talletra.lsh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class LSHMemoryDataMapper implements LSHDataMapper {
	private HashMap<UUID, ImageInImageSpace> imageMap = null;
	private LSHHashTableDataMapper[] hashTableDataMappers = null;
	
	public LSHMemoryDataMapper() {
		imageMap = new HashMap<UUID, ImageInImageSpace>();
	}
	
	public Boolean isInitialized() {
		return false;
	}
	
	/**
	 * An image whose UUID is already present replaces the earlier entry, so the count does not
	 * grow.
	 */
	public void addImageToImageTable(ImageInImageSpace newImage) throws LSHDataMapperException {
		imageMap.put(newImage.getUUID(), newImage);
	}
	
	public void initHashTables(int numHashTables) {
		// Replaces the whole array, so every bucket indexed before is dropped.
		hashTableDataMappers = new LSHMemoryHashTableDataMapper[numHashTables];
	}
	
	public void initHashTable(int hashtable, int myHashTableSize, int mySensitivity, double myQuantBinSize, double[][] myProjectionMatrix, double[] myErrorCorrectionValues, int[] myProjectionWeights) throws LSHDataMapperException {
		hashTableDataMappers[hashtable] = new LSHMemoryHashTableDataMapper(myHashTableSize);
	}
	
	public LSHHashTableDataMapper getHashTableDataMapper(int hashtable) {
		return hashTableDataMappers[hashtable];
	}
	
	public void deleteImageFromImageTable(ImageInImageSpace imageToDelete) throws LSHDataMapperException {
		// Removing a UUID that is not present changes nothing.
		imageMap.remove(imageToDelete.getUUID());
	}
	
	public int getTotalNumberOfImages() {
		return imageMap.size();
	}

	public ArrayList<ImageInImageSpace> getAllImagesFromImageTable() {
		// Builds a fresh list in HashMap iteration order, whose size matches
		// getTotalNumberOfImages.
		Set keySet = imageMap.keySet();
		ArrayList<ImageInImageSpace> retval = new ArrayList<ImageInImageSpace>();
		Iterator iter = keySet.iterator();
		while (iter.hasNext()) {
			retval.add(imageMap.get(iter.next()));
		}
		return retval;
	}
	
	public ImageInImageSpace getImageFromImageListByUUID(UUID uuid) {
		return imageMap.get(uuid);
	}
}
