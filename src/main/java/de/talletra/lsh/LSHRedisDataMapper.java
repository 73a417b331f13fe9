/*
 * Keeps images in one Redis hash, keyed by the bytes of each image's UUID string and holding its
 * Java-serialized form, and hands out one hash-table mapper per LSH table that shares this
 * mapper's Jedis connection. initHashTables must run before initHashTable, since it allocates the
 * array the latter fills. The table mappers turn their stored UUIDs back into images through
 * getImageFromImageListByUUID.
 */
package de.talletra.lsh;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import redis.clients.jedis.Jedis;

public class LSHRedisDataMapper implements LSHDataMapper {
    private Jedis jedis = null;
    private LSHRedisHashTableDataMapper[] hashTableDataMappers = null;
    /* The image table: a Redis hash from each image's UUID to its serialized form. */
    private static final byte[] IMAGES = "images".getBytes();

    public LSHRedisDataMapper(String connection, int database) {
        jedis = new Jedis(connection);
        // Every later key lives in this numbered database, so mappers on different numbers do not
        // see each other's images.
        jedis.select(database);

    }

    @Override
    public Boolean isInitialized() {
        return false;
    }

    @Override
    public void addImageToImageTable(ImageInImageSpace newImage) throws LSHDataMapperException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bytes);
            os.writeObject(newImage);
            // Closing flushes the object stream; reading the buffer before this could give
            // incomplete bytes.
            os.close();
            // hset overwrites, so adding an image whose UUID is already stored replaces it rather
            // than adding a second entry.
            jedis.hset(IMAGES, newImage.getUUID().toString().getBytes(), bytes.toByteArray());
        } catch (IOException e) {
            throw new LSHDataMapperException();
        }
    }

    @Override
    public void initHashTables(int numHashTables) {
        // Drops every bin of earlier tables in this database; the images stay.
        for (String key : jedis.keys(LSHRedisHashTableDataMapper.KEY_PREFIX + "*")) {
            jedis.del(key);
        }
        // Slots stay null until initHashTable fills them, and getHashTableDataMapper returns null
        // for any slot not yet filled.
        hashTableDataMappers = new LSHRedisHashTableDataMapper[numHashTables];
    }

    @Override
    public void initHashTable(int hashtable, int myHashTableSize, int mySensitivity, double myQuantBinSize, double[][] myProjectionMatrix, double[] myErrorCorrectionValues, int[] myProjectionWeights) throws LSHDataMapperException {
        hashTableDataMappers[hashtable] = new LSHRedisHashTableDataMapper(this, jedis, hashtable, myHashTableSize);
    }

    @Override
    public LSHHashTableDataMapper getHashTableDataMapper(int hashtable) {
        return hashTableDataMappers[hashtable];
    }

    @Override
    public void deleteImageFromImageTable(ImageInImageSpace imageToDelete) throws LSHDataMapperException {
        jedis.hdel(IMAGES, imageToDelete.getUUID().toString().getBytes());
    }

    @Override
    public int getTotalNumberOfImages() {
        // Redis returns the count as a long; the cast narrows it to int.
        return (int) jedis.hlen(IMAGES);
    }

    @Override
    public ArrayList<ImageInImageSpace> getAllImagesFromImageTable() {
        ArrayList<ImageInImageSpace> retval = new ArrayList<ImageInImageSpace>();
        for (byte[] serializedImage : jedis.hvals(IMAGES)) {
            retval.add(toImage(serializedImage));
        }
        return retval;
    }

    @Override
    public ImageInImageSpace getImageFromImageListByUUID(UUID uuid) {
        byte[] serializedImage = jedis.hget(IMAGES, uuid.toString().getBytes());
        // An unknown UUID gives null rather than an exception.
        return serializedImage == null ? null : toImage(serializedImage);
    }

    private static ImageInImageSpace toImage(byte[] serializedImage) {
        try {
            ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(serializedImage));
            // An image in Redis has the form it has in a database file.
            is.setObjectInputFilter(IndexedImageDatabase.DATABASE_FILE_FILTER);
            return (ImageInImageSpace) is.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Read failures become unchecked, since these methods declare no checked exception.
            throw new IllegalStateException("Cannot read an image from Redis", e);
        }
    }
}
