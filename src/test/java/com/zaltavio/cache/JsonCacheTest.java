/*
 * Checks JsonCache's two tiers: the memory tier, sized to 2 entries here, evicts the least
 * recently accessed key, while an enabled disk tier keeps every entry so that a second cache on
 * the same application can read it back.
 */
package com.zaltavio.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonCacheTest {

    @Test
    public void memoryDropsTheLeastRecentlyUsedAndDiskKeepsAll() {
        JsonCache cache = new JsonCache(2, 5, 1);
        cache.put("a", "{\"a\":1}".getBytes());
        cache.put("b", "{}".getBytes());
        // Reading a marks it as recently used, so when c arrives, b is the oldest entry and is the
        // one evicted.
        cache.getJSONString("a");
        cache.put("c", "{}".getBytes());
        assertTrue(cache.containsKey("a"));
        assertFalse(cache.containsKey("b"));

        JsonCache disk = new JsonCache(2, 5, 1);
        disk.enableDiskCache(RuntimeEnvironment.getApplication(), 1);
        disk.put("a", "{\"a\":1}".getBytes());
        disk.put("b", "{}".getBytes());
        disk.put("c", "{}".getBytes());
        // A fresh instance starts with nothing in memory, and a was already pushed out of the
        // 2-entry memory tier by b and c, so its value can only come from disk.
        JsonCache reopened = new JsonCache(2, 5, 1);
        reopened.enableDiskCache(RuntimeEnvironment.getApplication(), 1);
        assertEquals("{\"a\":1}", reopened.getJSONString("a"));
    }
}
