package fm.lizhi.push.common.container;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Insertion-ordered map capped at maxSize, evicting the oldest key on push, with optional expiry
 * by put time. keyEntities mirrors the map's keys with their put times, and every mutation changes
 * both under the write lock. The lock is reentrant, so private helpers may lock again.
 */
public class MapQueue<K, V> {
    
    static class Entity<K> {
        public Entity(K key) {
            this.key = key;
            // Put time is fixed here; pushing the same key again adds a new Entity rather than
            // refreshing this one.
            this.putTime = System.currentTimeMillis();
        }
        K key;
        long putTime;
        
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("key", key).add("putTime", putTime).toString();
        }
    }
    
    private static final Logger logger = LoggerFactory.getLogger(MapQueue.class);
    
    private int maxSize;
    private long liveTimeMills;
    private long checkExpiredIntervalMills;
    private ScheduledExecutorService cleanWorker;
    
    private List<Entity<K>> keyEntities = new ArrayList<Entity<K>>();
    private Map<K, V> map = new LinkedHashMap<K, V>();
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    
    /**
     * default no size limit, no expired time limit and no clean work.
     */
    public MapQueue() {
        this(Integer.MAX_VALUE, 0, 0);
    }
    
    /**
     * @param maxSize limit max size [V]
     * @param liveTimeMills expired time milliseconds for cache [K] live, 0 means never expire
     * @param checkExpiredIntervalMills milliseconds to check and clean expired cache [K], 0 means no clean work
     */
    public MapQueue(int maxSize, long liveTimeMills, long checkExpiredIntervalMills) {
        // Only maxSize is checked. A negative interval makes scheduleWithFixedDelay throw here; a
        // negative live time expires every key at the first check.
        Preconditions.checkArgument(maxSize > 0, "maxSize should be > 0");
        this.maxSize = maxSize;
        this.liveTimeMills = liveTimeMills;
        this.checkExpiredIntervalMills = checkExpiredIntervalMills;
        startCleanWork();
    }
    
    private void cleanExpiredKeys() {
        try {
            lock.writeLock().lock();
            // These early returns still run the finally unlock. Live time 0 means keys never
            // expire, even with a worker running.
            if (checkExpiredIntervalMills == 0) return;
            if (liveTimeMills == 0) return;
            long current = System.currentTimeMillis();
            List<Entity<K>> expiredKeys = new ArrayList<Entity<K>>();
            for (Entity<K> keyEntity : keyEntities) {
                // Example: liveTimeMills 120000, putTime 1000, current 121000 gives 120000, so a
                // key expires exactly at the limit.
                if (current - keyEntity.putTime >= liveTimeMills) expiredKeys.add(keyEntity);
            }
            if (!expiredKeys.isEmpty()) {
                int keyEntitiesSize = keyEntities.size();
                int mapSize = map.size();
                // Values come back in the same order as expiredKeys, which the log below pairs by
                // index.
                List<V> removedValues = removeExpiredKeys(expiredKeys);
                if (logger.isInfoEnabled()) {
                    StringBuilder buf = new StringBuilder(expiredKeys.size() * 300);
                    for (int i = 0; i < expiredKeys.size(); i++) {
                        buf.append("K: ").append(expiredKeys.get(i)).append(", V: ").append(removedValues.get(i)).append("\r\n");
                    }
                    logger.info("remove expired keys, before[ keyEntitiesSize: {}, mapSize: {} ], current[ keyEntitiesSize: {}, mapSize: {} ],\r\n" + 
                            "-- remove count: {}\r\n" + 
                            "-- remove elements: \r\n{}", 
                            keyEntitiesSize, mapSize, keyEntities.size(), map.size(), 
                            expiredKeys.size(), buf.toString());
                }
            } else {
                logger.debug("no expired keys to remove");
            }
        } catch (Exception e) {
            // Caught so the scheduled task keeps running; an exception escaping run() would
            // suppress every later run.
            logger.error(new StringBuilder("fail to clean expired keys, errType: ")
                    .append(e.getClass().getSimpleName())
                    .append(", errMsg: ")
                    .append(e.getMessage()).toString());
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    public V get(K key) {
        try {
            lock.readLock().lock();
            return map.get(key);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 
     * @param key           reference key
     * @param included      if contains reference key
     * @param getBeforeKeys get before reference key if true else get after reference key
     * @return list of keys  (before or after reference key)
     */
    public List<K> getKeys(K key, boolean included, boolean getBeforeKeys) {
        try {
            lock.readLock().lock();
            // Works on a copy, so the returned list is not backed by the map. With keys [a,b,c,d]
            // and key c: before included [a,b,c], before excluded [a,b], after included [c,d],
            // after excluded [d].
            List<K> list = new ArrayList<K>(map.keySet());
            int index = list.indexOf(key);
            // A missing key yields an empty list, never null.
            if (index == -1) 
                return new ArrayList<K>(0);
            if (getBeforeKeys) {
                int toIndex = included ? index + 1 : index;
                return list.subList(0, toIndex);
            } else {
                int toIndex = included ? index : index + 1;
                return list.subList(toIndex, list.size());
            }
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * remove keys before|after the specify key.
     * 
     * @param key
     * @param included 
     * @param removeBeforeKeys 
     * @return
     */
    public List<K> removeKeys(K key, boolean included, boolean removeBeforeKeys) {
        try {
            // Held across the lookup and the removals so no push lands between them; taking the
            // read lock inside getKeys while holding this write lock is allowed.
            lock.writeLock().lock();
            List<K> removeKeys = null;
            if (removeBeforeKeys) {
                removeKeys = included ? getKeysBeforeIncluded(key) : getKeysBeforeExcepted(key);
            } else {
                removeKeys = included ? getKeysAfterIncluded(key) : getKeysAfterExcepted(key);
            }
            if (removeKeys != null && !removeKeys.isEmpty()) {
                for (K k : removeKeys) {
                    remove(k);
                }
                return removeKeys;
            }
            return new ArrayList<K>(0);
        } finally {
            lock.writeLock().unlock();
        }
        
    }
    
    /**
     * remove keys after the specify key.
     * 
     * @param key
     * @param included 
     * @return
     */
    public List<K> removeKeysAfter(K key, boolean included) {
        return removeKeys(key, included, false);
    }
    
    /**
     * remove keys after the specify key, not including the specify key.
     * 
     * @param keyExcepted
     * @return
     */
    public List<K> removeKeysAfterExcepted(K keyExcepted) {
        return removeKeysAfter(keyExcepted, false);
    }
    
    /**
     * remove keys after the specify key, including the specify key.
     * 
     * @param keyIncluded
     * @return
     */
    public List<K> removeKeysAfterIncluded(K keyIncluded) {
        return removeKeysAfter(keyIncluded, true);
    }

    /**
     * remove keys before the specify key.
     * 
     * @param key
     * @param included 
     * @return
     */
    public List<K> removeKeysBefore(K key, boolean included) {
        return removeKeys(key, included, true);
    }
    
    /**
     * remove keys before the specify key, not including the specify key.
     * 
     * @param keyExcepted
     * @return
     */
    public List<K> removeKeysBeforeExcepted(K keyExcepted) {
        return removeKeysBefore(keyExcepted, false);
    }

    /**
     * remove keys before the specify key, including the specify key.
     * 
     * @param keyIncluded
     * @return
     */
    public List<K> removeKeysBeforeIncluded(K keyIncluded) {
        return removeKeysBefore(keyIncluded, true);
    }

    /**
     * get keys after the specify key.
     * 
     * @param key
     * @param included 
     * @return
     */
    public List<K> getKeysAfter(K key, boolean included) {
        return getKeys(key, included, false);
    }
    
    /**
     * get keys after the specify key, not including the specify key.
     * 
     * @param keyExcepted
     * @return
     */
    public List<K> getKeysAfterExcepted(K keyExcepted) {
        return getKeysAfter(keyExcepted, false);
    }
    
    /**
     * get keys after the specify key, including the specify key.
     * 
     * @param keyIncluded
     * @return
     */
    public List<K> getKeysAfterIncluded(K keyIncluded) {
        return getKeysAfter(keyIncluded, true);
    }

    /**
     * get keys before the specify key.
     * 
     * @param key
     * @param included 
     * @return
     */
    public List<K> getKeysBefore(K key, boolean included) {
        return getKeys(key, included, true);
    }
    
    /**
     * get keys before the specify key, not including the specify key.
     * 
     * @param keyExcepted
     * @return
     */
    public List<K> getKeysBeforeExcepted(K keyExcepted) {
        return getKeysBefore(keyExcepted, false);
    }

    /**
     * get keys before the specify key, including the specify key.
     * 
     * @param keyIncluded
     * @return
     */
    public List<K> getKeysBeforeIncluded(K keyIncluded) {
        return getKeysBefore(keyIncluded, true);
    }

    public int getMaxSize() {
        return maxSize;
    }
    
    /**
     * get values after the specify key.
     * 
     * @param key
     * @param included
     * @return all values after the specify key
     */
    public List<V> getValuesAfter(K key, boolean included) {
        try {
            lock.readLock().lock();
            List<K> remainKeys = included ? getKeysAfterIncluded(key) : getKeysAfterExcepted(key);
            // Returns null, not an empty list, when the key is missing or nothing follows it.
            return remainKeys != null && !remainKeys.isEmpty() ? getValuesAfter(remainKeys) : null;
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * get values from keys.
     * 
     * @param keys
     * @return
     */
    public List<V> getValuesAfter(List<K> keys) {
        try {
            lock.readLock().lock();
            List<V> values = new ArrayList<V>();
            for (K k : keys) {
                // A key no longer present adds null, keeping values aligned with keys.
                values.add(map.get(k));
            }
            return values;
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * get values after the specify key, but not including the specify key.
     * 
     * @param keyExcepted
     * @return
     */
    public List<V> getValuesAfterExcepted(K keyExcepted) {
        return getValuesAfter(keyExcepted, false);
    }
    
    /**
     * get values after the specify key, and including the specify key.
     * 
     * @param keyIncluded
     * @return
     */
    public List<V> getValuesAfterIncluded(K keyIncluded) {
        return getValuesAfter(keyIncluded, true);
    }
    
    /**
     * remove all elements.
     */
    public void clear() {
        try {
            lock.writeLock().lock();
            int mapSize = map.size();
            int keyEntitiesSize = keyEntities.size();
            // Does not stop the clean worker; cleanAndShutdown does that.
            map.clear();
            keyEntities.clear();
            logger.info("clear all elements, before[ keyEntitiesSize: {}, mapSize: {} ], " + 
                    "current[ keyEntitiesSize: {}, mapSize: {}]", 
                    keyEntitiesSize, mapSize, keyEntities.size(), map.size());
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    public void cleanAndShutdown() {
        clear();
        stopCleanWork();
    }
    
    public void remove(K key) {
        try {
            lock.writeLock().lock();
            map.remove(key);
            // A missing key leaves both structures unchanged.
            removeEntityByKey(key);
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    private void removeEntityByKey(K key) {
        try {
            lock.writeLock().lock();
            Entity<K> removeEntity = null;
            // Only the first matching entity is removed; a key pushed twice keeps its second
            // entity, which later expires and removes whatever value the key then holds.
            for (Entity<K> k : keyEntities) {
                if (Objects.equals(k.key, key)) {
                    removeEntity = k;
                    break;
                }
            }
            if (removeEntity != null) keyEntities.remove(removeEntity);
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    private List<V> removeExpiredKeys(List<Entity<K>> expiredKeys) {
        try {
            lock.writeLock().lock();
            List<V> removedValues = new ArrayList<V>(expiredKeys.size());
            for (Entity<K> entity : expiredKeys) {
                removedValues.add(remove(entity));
            }
            return removedValues;
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    private V remove(Entity<K> entity) {
        try {
            lock.writeLock().lock();
            V v = map.remove(entity.key);
            // Entity does not override equals, so this removes this exact entity, not others with
            // the same key.
            keyEntities.remove(entity);
            return v;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void push(K k, V v) {
        try {
            lock.writeLock().lock();
            // Runs before the put and ignores whether k already exists, so a full queue drops its
            // oldest key even when k only replaces a value. Putting an existing key again keeps
            // its original LinkedHashMap position, and so its eviction order.
            removeOldestElement();
            map.put(k, v);
            keyEntities.add(new Entity<K>(k));
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void removeOldestElement() {
        try {
            lock.writeLock().lock();
            // Example: maxSize 3 with 3 keys gives 4 > 3, so one key goes before the fourth is
            // added.
            if (map.size() > 0 && map.size() + 1 > maxSize) {
                K oldestKey = map.keySet().iterator().next(); // first key in insertion order is the oldest
                if (oldestKey == null) 
                    logger.warn("key should not be null from map.");
                else {
                    logger.debug("map is full, size={}, remove the oldest key from map: {}", map.size(), oldestKey);
                    remove(oldestKey);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    public int size() {
        try {
            lock.readLock().lock();
            return map.size();
        } finally {
            lock.readLock().unlock();
        }
    }
    
    private void startCleanWork() {
        if (checkExpiredIntervalMills == 0) return;
        // The default thread factory makes a non-daemon thread, which keeps the JVM alive until
        // cleanAndShutdown.
        cleanWorker = Executors.newSingleThreadScheduledExecutor();
        // Fixed delay counts from the end of each run, so a slow cleanup pushes back the next one.
        cleanWorker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                cleanExpiredKeys();
            }
        }, checkExpiredIntervalMills, checkExpiredIntervalMills, TimeUnit.MILLISECONDS);
    }
    
    private void stopCleanWork() {
        // no worker is started when checkExpiredIntervalMills is 0
        if (cleanWorker == null) return;
        // Lets a running cleanup finish but schedules no more; the queue stays usable without
        // expiry.
        cleanWorker.shutdown();
        logger.info("clean worker is stoped.");
    }
    
    public static void main(String[] args) throws Exception {
        // test case 1
        MapQueue<String, String> mapQueue = new MapQueue<String, String>(100, 2 * 60 * 1000, 1 * 60 * 1000);
        mapQueue.push("a", "a1");
        mapQueue.push("b", "b1");
        mapQueue.push("c", "c1");
        mapQueue.push("d", "d1");
        // Keys live 2 minutes and are checked every minute, so they go at the second or third
        // check; the sleep leaves time for that log.
        Thread.sleep(5 * 60 * 1000);
    }
}
