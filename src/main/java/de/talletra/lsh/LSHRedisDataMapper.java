package de.talletra.lsh;

import java.util.ArrayList;
import java.util.UUID;

import redis.clients.jedis.Jedis;

/**
 * Keeps one Jedis connection, opened in the constructor and used for the lifetime of the mapper.
 */
public class LSHRedisDataMapper implements LSHDataMapper {
    private Jedis jedis = null;

    public LSHRedisDataMapper(String connection, int database) {
        jedis = new Jedis(connection);
        // SELECT applies to this connection only, so every later command on jedis runs against the
        // chosen database number.
        jedis.select(database);

    }

    @Override
    public Boolean isInitialized() {
        return false;
    }

    @Override
    public void addImageToImageTable(ImageInImageSpace newImage) throws LSHDataMapperException {

    }

    @Override
    public void initHashTables(int numHashTables) {

    }

    @Override
    public void initHashTable(int hashtable, int myHashTableSize, int mySensitivity, double myQuantBinSize, double[][] myProjectionMatrix, double[] myErrorCorrectionValues, int[] myProjectionWeights) throws LSHDataMapperException {

    }

    @Override
    public LSHHashTableDataMapper getHashTableDataMapper(int hashtable) {
        return null;
    }

    @Override
    public void deleteImageFromImageTable(ImageInImageSpace imageToDelete) throws LSHDataMapperException {

    }

    @Override
    public int getTotalNumberOfImages() {
        return -1;
    }

    @Override
    public ArrayList<ImageInImageSpace> getAllImagesFromImageTable() {
        return null;
    }

    @Override
    public ImageInImageSpace getImageFromImageListByUUID(UUID uuid) {
        return null;
    }
}
