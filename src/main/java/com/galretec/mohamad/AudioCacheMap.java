/*
 * Keeps one cache file's items in an access-ordered LinkedHashMap, so every lookup through get()
 * moves the item to the most recently used end. Every access to the items happens under the map's
 * own lock. The setters create a missing item through item(), which evicts at once, and load() and
 * mergeFrom() evict after adding. Status changes go to statusListener and deletions of evicted
 * downloaded files go to deleteListener, both on the thread that made the change.
 */
package com.galretec.mohamad;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one cache file by key (the URI), least recently used first. Past its capacity the
 * least recently used item that is not pinned is dropped, and a file that it has on disk deleted.
 * <p>
 * Saved as text, a line an item: status, size, pinned, temp path and key, split by tabs.
 */
public class AudioCacheMap {

    /** Told when the map deletes a cached file. */
    public interface DeleteListener {
        void onDeleted(String name, String path, boolean success);
    }

    /**
     * With capacity 0, adding an item through item() keeps only that new item and any pinned ones.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    /** In access order, so the first entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener listener) {
        this.capacity = capacity;
        this.deleteListener = listener;
    }

    /**
     * get() counts as an access and moves the item to the most recently used end; isReady() uses
     * containsKey(), which does not.
     */
    public synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    /** True when the map holds an item for the key. */
    public synchronized boolean isReady(String key) {
        return items.containsKey(key);
    }

    /** True when the item is marked DOWNLOADED; callers check the file itself. */
    public synchronized boolean isOnDisk(String key) {
        CacheItem item = items.get(key);
        return item != null && item.status == CacheItem.Status.DOWNLOADED;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            // item() creates a missing item and may evict, so setting a status on an unknown key
            // adds that key as most recently used.
            item(key).status = status;
        }
        // The listener is read into a local and called after the lock is released, so its code
        // does not run while other threads are kept out of the map.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    /** The folder of the cached files; Android points java.io.tmpdir at the app's cache folder. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** The directory plus the URI's last path segment. */
    public String getFilePath(String key) {
        // Only the last path segment is used: a key whose path ends in /show/ep1.mp3 gives
        // <directory>/ep1.mp3, so keys that differ only before that segment share one path.
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getPath();
    }

    public String createTempPath(String key) {
        // Only derives the name, from ep1.mp3 to ep1.mp3.tmp; the item records it only after
        // setTempPath() is called.
        return getFilePath(key) + ".tmp";
    }

    public synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        // Gives an empty string, not null, for an unknown key, the same as a new item's default.
        return item != null ? item.tempPath : "";
    }

    /** Takes in copies of the other map's items that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock and merged under this one, so the two
        // locks are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    CacheItem from = entry.getValue();
                    // A new CacheItem rather than the other map's object, so later changes in one
                    // map do not show in the other.
                    CacheItem item = new CacheItem();
                    item.status = from.status;
                    item.size = from.size;
                    item.pinned = from.pinned;
                    item.tempPath = from.tempPath;
                    // New keys go to the most recently used end, so the eviction below drops this
                    // map's own older unpinned items before the merged ones.
                    items.put(entry.getKey(), item);
                }
            }
            evict(null);
        }
    }

    public synchronized void save(File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Written in access order, least recently used first, so load() rebuilds the same
                // order; status prints its enum name and pinned prints true or false.
                writer.write(item.status + "\t" + item.size + "\t" + item.pinned + "\t" + item.tempPath
                        + "\t" + entry.getKey() + "\n");
            }
        }
    }

    /**
     * Reads the items that save() wrote: FileNotFoundException when there is no file, IOException
     * when a line makes no sense.
     */
    public synchronized void load(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 5 keeps any tab inside the key in the last field. An empty temp
                // path still leaves five fields, for example DOWNLOADED, 1024, true, an empty
                // field and the key.
                String[] fields = line.split("\t", 5);
                if (fields.length < 5) {
                    throw new IOException("Not a cache line: " + line);
                }
                CacheItem item = new CacheItem();
                try {
                    item.status = CacheItem.Status.valueOf(fields[0]);
                    item.size = Integer.parseInt(fields[1]);
                } catch (IllegalArgumentException e) {
                    // NumberFormatException from parseInt is an IllegalArgumentException too, so a
                    // bad status name and a bad size both end here.
                    throw new IOException("Not a cache line: " + line, e);
                }
                // parseBoolean gives false for anything but true, ignoring case, so this field
                // never fails a line.
                item.pinned = Boolean.parseBoolean(fields[2]);
                item.tempPath = fields[3];
                // An item already held under the same key is replaced, and lines read before a bad
                // one stay in the map.
                items.put(fields[4], item);
            }
        }
        // Eviction runs once after the whole file. A file longer than the capacity therefore loses
        // its first unpinned lines and may delete their downloaded files.
        evict(null);
    }

    /** The item for the key, added if it is new. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new key is passed as keep, so the item just created is never the one evicted.
            evict(key);
        }
        return item;
    }

    /** Drops the least recently used unpinned items, other than the one to keep, past capacity. */
    private void evict(String keep) {
        // Example with capacity 2 holding A pinned, B and C, then item(D): the size is 4, A is
        // skipped, B and C are removed, and A and D are left.
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Stops at capacity or when the iterator runs out; if every other item is pinned, the map
        // stays above capacity.
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            String key = eldest.getKey();
            if (eldest.getValue().pinned || key.equals(keep)) {
                continue;
            }
            iterator.remove();
            // Only DOWNLOADED items have their file removed, and the listener hears only of files
            // that existed, with the result of delete().
            if (eldest.getValue().status == CacheItem.Status.DOWNLOADED) {
                File file = new File(getFilePath(key));
                DeleteListener listener = deleteListener;
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (listener != null) {
                        listener.onDeleted(key, file.getPath(), deleted);
                    }
                }
            }
        }
    }
}
