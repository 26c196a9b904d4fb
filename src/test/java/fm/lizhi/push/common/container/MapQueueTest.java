/*
 * Exercises MapQueue, a bounded, ordered key-value queue. It drops its oldest entries past
 * capacity and answers key or value slices before or after a given key. A second test lets the
 * queue's own cleaner drop an entry once it is older than the configured window.
 */
package fm.lizhi.push.common.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MapQueueTest {

    @Test
    public void keepsTheNewestEntriesInOrder() {
        // Capacity 4: pushing a..e evicts "a", leaving b=2, c=3, d=4, e=5.
        MapQueue<String, Integer> queue = new MapQueue<String, Integer>(4, 0, 0);
        String[] keys = {"a", "b", "c", "d", "e"};
        for (int i = 0; i < keys.length; i++) {
            queue.push(keys[i], i + 1);
        }
        assertEquals(4, queue.size());
        assertNull(queue.get("a"));
        assertEquals(Integer.valueOf(2), queue.get("b"));

        // "Excepted" leaves the given key out and "Included" keeps it: before "d" gives [b, c] or
        // [b, c, d].
        assertEquals(Arrays.asList("b", "c"), queue.getKeysBeforeExcepted("d"));
        assertEquals(Arrays.asList("b", "c", "d"), queue.getKeysBeforeIncluded("d"));
        assertEquals(Arrays.asList("d", "e"), queue.getKeysAfterExcepted("c"));
        assertEquals(Arrays.asList("c", "d", "e"), queue.getKeysAfterIncluded("c"));
        // An unknown key answers an empty key list here, but null from getValuesAfterExcepted
        // below.
        assertTrue(queue.getKeysBefore("x", true).isEmpty());
        assertEquals(Arrays.asList(4, 5), queue.getValuesAfterIncluded("d"));
        assertNull(queue.getValuesAfterExcepted("x"));

        // Removing keys before "c" takes b, and removing from "d" onward takes d and e, so only
        // c=3 stays.
        assertEquals(Arrays.asList("b"), queue.removeKeysBeforeExcepted("c"));
        assertEquals(Arrays.asList("d", "e"), queue.removeKeysAfterIncluded("d"));
        assertEquals(1, queue.size());
        assertEquals(Integer.valueOf(3), queue.get("c"));

        queue.cleanAndShutdown();
        assertEquals(0, queue.size());
    }

    @Test
    public void cleanWorkerRemovesExpiredEntries() throws Exception {
        // "new" is pushed 600 ms after "old", so only "old" crosses the 1000 ms window. The loop
        // waits up to about one second for the cleaner to drop it.
        MapQueue<String, Integer> queue = new MapQueue<String, Integer>(10, 1000, 50);
        queue.push("old", 1);
        Thread.sleep(600);
        queue.push("new", 2);
        for (int i = 0; i < 100 && queue.get("old") != null; i++) {
            Thread.sleep(10);
        }
        assertNull(queue.get("old"));
        assertEquals(Integer.valueOf(2), queue.get("new"));
        queue.cleanAndShutdown();
    }
}
