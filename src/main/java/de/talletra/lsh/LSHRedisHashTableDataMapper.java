package de.talletra.lsh;

import java.util.ArrayList;
import java.util.UUID;

import redis.clients.jedis.Jedis;

/**
 * Each bin is a Redis list of UUIDs under "table:<table>:<position>"; the images themselves stay in
 * the data mapper's image table. The set "table:<table>:bins" names the bins ever used.
 */
public class LSHRedisHashTableDataMapper implements LSHHashTableDataMapper {
    static final String KEY_PREFIX = "table:";

    private final LSHRedisDataMapper dataMapper;
    private final Jedis jedis;
    private final String tableKey;
    private final int hashTableSize;

    LSHRedisHashTableDataMapper(LSHRedisDataMapper myDataMapper, Jedis myJedis, int hashtable, int myHashTableSize) {
        dataMapper = myDataMapper;
        jedis = myJedis;
        tableKey = KEY_PREFIX + hashtable + ":";
        hashTableSize = myHashTableSize;
    }

    @Override
    public int getHashTableSize() {
        return hashTableSize;
    }

    /**
     * Positions passed in are hash table indices, from 0 to the hash table size minus one.
     */
    @Override
    public ArrayList<ImageInImageSpace> getAllImagesAtPositionInHashTable(int position) {
        if (!jedis.sismember(tableKey + "bins", Integer.toString(position))) {
            return null;
        }
        ArrayList<ImageInImageSpace> retval = new ArrayList<ImageInImageSpace>();
        for (String uuid : jedis.lrange(tableKey + position, 0, -1)) {
            retval.add(dataMapper.getImageFromImageListByUUID(UUID.fromString(uuid)));
        }
        return retval;
    }

    @Override
    public void addImageToHashTable(int position, ImageInImageSpace imageToAdd) {
        jedis.sadd(tableKey + "bins", Integer.toString(position));
        jedis.rpush(tableKey + position, imageToAdd.getUUID().toString());
        jedis.incr(tableKey + "entries");
    }

    @Override
    public void deleteImageFromHashTableByUUID(int position, UUID uuid) {
        // Removes only the first entry with that UUID, as the memory mapper does.
        if (jedis.lrem(tableKey + position, 1, uuid.toString()) > 0) {
            jedis.decr(tableKey + "entries");
        }
    }

    @Override
    public int getNumberOfEntries() {
        String entries = jedis.get(tableKey + "entries");
        return entries == null ? 0 : Integer.parseInt(entries);
    }
}
