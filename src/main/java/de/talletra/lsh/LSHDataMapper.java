/*
 * Storage contract behind IndexedImageDatabase: one image table keyed by UUID, plus bucket storage
 * for each hash table.
 */
package de.talletra.lsh;

import java.util.ArrayList;
import java.util.UUID;

public interface LSHDataMapper {

	Boolean isInitialized();

	void addImageToImageTable(ImageInImageSpace newImage) throws LSHDataMapperException;

	void initHashTables(int numHashTables);

	/**
	 * IndexedImageDatabase calls initHashTables first, then this for each index, then reads the
	 * result through getHashTableDataMapper.
	 */
	void initHashTable(int hashtable, int myHashTableSize, int mySensitivity, double myQuantBinSize, double[][] myProjectionMatrix, double[] myErrorCorrectionValues, int[] myProjectionWeights) throws LSHDataMapperException;

	LSHHashTableDataMapper getHashTableDataMapper(int hashtable);

	void deleteImageFromImageTable(ImageInImageSpace imageToDelete) throws LSHDataMapperException;

	int getTotalNumberOfImages();

	ArrayList<ImageInImageSpace> getAllImagesFromImageTable();

	ImageInImageSpace getImageFromImageListByUUID(UUID uuid);
}
