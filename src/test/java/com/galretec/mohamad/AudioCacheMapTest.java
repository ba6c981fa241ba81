/*
 * Checks that AudioCacheMap keeps a bounded number of items by evicting the least recently used
 * unpinned one, and that merging copies only the keys the map lacks.
 */
package com.galretec.mohamad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void dropsTheLeastRecentlyUsedUnpinnedItemPastCapacity() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("b", CacheItem.Status.READY);
        // Reading a makes b the least recently used, so adding c past capacity 2 drops b.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.READY);
        assertTrue(map.isReady("a"));
        assertFalse(map.isReady("b"));

        map.setPinned("a", true);
        map.getItem("c");
        // Each add goes past capacity 2, and pinned a is skipped: d evicts c, which was read
        // before d was added, and then e evicts d.
        map.setStatus("d", CacheItem.Status.READY);
        map.setStatus("e", CacheItem.Status.READY);
        assertTrue(map.isReady("a"));
        assertFalse(map.isReady("c"));
        assertFalse(map.isReady("d"));
        assertTrue(map.isReady("e"));
    }

    @Test
    public void mergeFromTakesOnlyTheItemsItLacks() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setSizeAndStatus("a", 5, CacheItem.Status.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("a", CacheItem.Status.ERROR);
        other.setStatus("b", CacheItem.Status.QUEUED);

        // a keeps DOWNLOADED and size 5 because it already exists, so other's ERROR is ignored and
        // only b is copied.
        map.mergeFrom(other);

        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("a").status);
        assertEquals(5, map.getItem("a").size);
        assertEquals(CacheItem.Status.QUEUED, map.getItem("b").status);
    }
}
