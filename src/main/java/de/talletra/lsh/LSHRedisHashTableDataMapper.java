package de.talletra.lsh;

import java.util.ArrayList;
import java.util.UUID;

public class LSHRedisHashTableDataMapper implements LSHHashTableDataMapper {
    @Override
    public int getHashTableSize() {
        return -1;
    }

    /**
     * Positions passed in are hash table indices, from 0 to the hash table size minus one.
     */
    @Override
    public ArrayList<ImageInImageSpace> getAllImagesAtPositionInHashTable(int position) {
        return null;
    }

    @Override
    public void addImageToHashTable(int position, ImageInImageSpace imageToAdd) {

    }

    @Override
    public void deleteImageFromHashTableByUUID(int position, UUID uuid) {

    }

    @Override
    public int getNumberOfEntries() {
        return -1;
    }
}
