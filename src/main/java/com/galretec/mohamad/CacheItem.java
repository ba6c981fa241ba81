/*
 * A mutable record of one cache entry whose fields AudioCacheMap reads and writes under its own
 * lock.
 */
package com.galretec.mohamad;

/**
 * One cached URI: its status, size, pinned flag and temp path.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int size;
    /** A pinned item is never evicted from its map. */
    public boolean pinned;
    /**
     * Empty rather than null, so save() writes an empty field.
     */
    public String tempPath = "";

    /** The item that lookups on a destroyed service return. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
