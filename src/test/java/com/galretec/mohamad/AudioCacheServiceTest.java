/*
 * Drives AudioCacheService under Robolectric through both its bound interface and intents sent
 * with startService, checking item updates, queries, eviction of files on disk, and saving,
 * loading and merging named cache files. The Start host binds the service and collects broadcasts
 * by action. Each test calls host.deliverStarts() after starting work and before checking its
 * results. Cache files are prepared with AudioCacheMap.save in the application's private file area
 * and then named through intent extras.
 */
package com.galretec.mohamad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * JUnit makes a new instance per test, so each test gets a fresh host and a service bound with
     * an empty intent; api is the service object itself.
     */
    private final Start host = new Start();
    private final AudioCacheService api = host.bindCache(new Intent());

    /**
     * Builds an explicit intent for AudioCacheService whose action is the shared prefix plus a
     * name such as "SAVE_CACHE".
     */
    private Intent action(String action) {
        return new Intent("com.example.player.AudioCache.action." + action, null, host.application,
                AudioCacheService.class);
    }

    /**
     * Writes a file holding one DOWNLOADED entry for key, in the format AudioCacheMap.load reads,
     * at the private path the service resolves by file name.
     */
    private void writeCacheFile(String filename, String key) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        map.save(host.application.getFileStreamPath(filename));
    }

    @Test
    public void setsItemsThroughTheBinderAndSetItem() {
        List<CacheItem.Status> heard = new ArrayList<>();
        api.setStatusListener((filename, status) -> heard.add(status));
        List<Intent> changes = host.listen("com.example.player.AudioCache.broadcast.STATUS_CHANGE");

        // Size and pinned updates send no notice, so the listener and the broadcasts see only two
        // status changes: QUEUED for a, then ERROR for b.
        api.setItemStatus("http://h/a.mp3", CacheItem.Status.QUEUED);
        api.setItemSize("http://h/a.mp3", 42);
        api.setItemPinned("http://h/a.mp3", true);
        // SET_ITEM passes the status by its enum name and sets b's size and status in one request.
        host.application.startService(action("SET_ITEM")
                .putExtra("com.example.player.extra.KEY", "http://h/b.mp3")
                .putExtra("com.example.player.extra.SIZE", 7)
                .putExtra("com.example.player.extra.STATUS", "ERROR"));
        host.deliverStarts();

        CacheItem a = api.getItem("http://h/a.mp3");
        assertEquals(CacheItem.Status.QUEUED, a.status);
        assertEquals(42, a.size);
        assertTrue(a.pinned);
        assertEquals(CacheItem.Status.ERROR, api.getItem("http://h/b.mp3").status);
        assertEquals(7, api.getItem("http://h/b.mp3").size);
        assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.ERROR), heard);
        assertEquals(2, changes.size());
        // Index 1 is b's broadcast, which names the item under FILE and the status by name.
        assertEquals("http://h/b.mp3", changes.get(1).getStringExtra("com.example.player.extra.FILE"));
        assertEquals("ERROR", changes.get(1).getStringExtra("com.example.player.extra.STATUS"));
    }

    @Test
    public void answersQueriesThroughTheBinder() {
        api.setItemStatus("http://h/q.mp3", CacheItem.Status.DOWNLOADED);

        // A DOWNLOADED item counts as both ready and on disk; an unknown key is neither.
        assertTrue(api.isReady("http://h/q.mp3"));
        assertFalse(api.isReady("http://h/other.mp3"));
        assertTrue(api.isOnDisk("http://h/q.mp3"));
        assertFalse(api.isOnDisk("http://h/other.mp3"));
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "audio").getPath(), api.getCurrentPath());
        assertEquals(new File(api.getCurrentPath(), "q.mp3").getPath(), api.getFilePath("http://h/q.mp3?x=1"));
        // A DOWNLOADED item yields an empty temp path.
        assertEquals("", api.getTempPath("http://h/q.mp3"));
    }

    @Test
    public void evictsTheLeastRecentlyUsedUnpinnedFileAndKeepsPinnedOnes() throws IOException {
        List<Intent> deleted = host.listen("com.example.player.AudioCache.broadcast.DELETED");
        // The directory is created so that the two real files can be written where getFilePath
        // points.
        new File(api.getCurrentPath()).mkdirs();
        File evicted = new File(api.getFilePath("http://h/evicted.mp3"));
        File pinned = new File(api.getFilePath("http://h/pinned.mp3"));
        Files.write(evicted.toPath(), new byte[1]);
        Files.write(pinned.toPath(), new byte[1]);
        api.setItemStatus("http://h/evicted.mp3", CacheItem.Status.DOWNLOADED);
        api.setItemStatus("http://h/pinned.mp3", CacheItem.Status.DOWNLOADED);
        api.setItemPinned("http://h/pinned.mp3", true);

        for (int i = 2; i <= AudioCacheService.getDefaultCapacity() + 1; i++) {
            api.setItemStatus("http://h/" + i, CacheItem.Status.READY);
        }
        // Delivered before the checks so that any work queued by the evictions runs.
        host.deliverStarts();

        assertFalse(evicted.exists());
        assertFalse(api.isReady("http://h/evicted.mp3"));
        assertFalse(api.isReady("http://h/2"));
        assertTrue(pinned.exists());
        assertTrue(api.isReady("http://h/pinned.mp3"));
        assertEquals(1, deleted.size());
        assertEquals("http://h/evicted.mp3", deleted.get(0).getStringExtra("com.example.player.extra.FROM_URI"));
    }

    @Test
    public void savesTheCurrentMapToItsFile() throws IOException {
        // Making saved.dat current starts a load, which is delivered before listening so that the
        // list below records only saves.
        api.setCurrentFile("saved.dat", true);
        host.deliverStarts();
        List<Intent> saved = host.listen("com.example.player.AudioCache.broadcast.SAVED");
        api.setItemStatus("http://h/s.mp3", CacheItem.Status.QUEUED);

        // The first ONLY_IF_CHANGED save writes because the QUEUED update changed the map; the
        // second finds no change and sends no SAVED broadcast, so the count stays 1.
        host.application.startService(action("SAVE_CACHE").putExtra("com.example.player.extra.ONLY_IF_CHANGED", true));
        host.deliverStarts();
        host.application.startService(action("SAVE_CACHE").putExtra("com.example.player.extra.ONLY_IF_CHANGED", true));
        host.deliverStarts();
        assertEquals(1, saved.size());
        // Without the flag the save runs anyway and adds a second broadcast naming the file.
        host.application.startService(action("SAVE_CACHE"));
        host.deliverStarts();

        assertEquals(2, saved.size());
        assertEquals("saved.dat", saved.get(1).getStringExtra("com.example.player.extra.FILENAME"));
        // A separate map reads the file back, proving the QUEUED item reached disk.
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.load(host.application.getFileStreamPath("saved.dat"));
        assertEquals(CacheItem.Status.QUEUED, read.getItem("http://h/s.mp3").status);
    }

    @Test
    public void loadsASavedFileMadeCurrentOrAskedFor() throws IOException {
        List<Intent> loaded = host.listen("com.example.player.AudioCache.broadcast.LOADED");
        writeCacheFile("loaded.dat", "http://h/first.mp3");

        // Making the file current loads it, so first.mp3 becomes known as on disk.
        api.setCurrentFile("loaded.dat", true);
        host.deliverStarts();
        assertTrue(api.isOnDisk("http://h/first.mp3"));

        // The file now holds only second.mp3, and LOAD_CACHE without a FILENAME reloads the
        // current file.
        writeCacheFile("loaded.dat", "http://h/second.mp3");
        host.application.startService(action("LOAD_CACHE"));
        host.deliverStarts();

        assertTrue(api.isOnDisk("http://h/second.mp3"));
        // first.mp3 is still present, so a load adds to the map rather than replacing it.
        assertTrue(api.isOnDisk("http://h/first.mp3"));
        // Two LOADED broadcasts: one from setCurrentFile and one from LOAD_CACHE.
        assertEquals(2, loaded.size());
        assertEquals("loaded.dat", loaded.get(1).getStringExtra("com.example.player.extra.FILENAME"));

        writeCacheFile("other.dat", "http://h/other.mp3");
        // A FILENAME extra loads that file instead of the current one, and the broadcast names it.
        host.application.startService(action("LOAD_CACHE").putExtra("com.example.player.extra.FILENAME", "other.dat"));
        host.deliverStarts();

        assertTrue(api.isOnDisk("http://h/other.mp3"));
        assertEquals("other.dat", loaded.get(2).getStringExtra("com.example.player.extra.FILENAME"));
    }

    @Test
    public void aMissingOrUnreadableCacheFileEndsInError() throws IOException {
        // Both result actions go into one list, so its size counts every outcome.
        List<Intent> results = host.listen("com.example.player.AudioCache.broadcast.LOADED",
                "com.example.player.AudioCache.broadcast.ERROR");
        // A line that is not in the cache format makes the file unreadable as a cache.
        try (FileOutputStream out = host.application.openFileOutput("unreadable.dat", Context.MODE_PRIVATE)) {
            out.write("not a cache line\n".getBytes(StandardCharsets.UTF_8));
        }

        // Neither the missing nor the unreadable file loads: each yields exactly one broadcast,
        // and every one is ERROR, never LOADED.
        api.setCurrentFile("missing.dat", true);
        host.deliverStarts();
        api.setCurrentFile("unreadable.dat", true);
        host.deliverStarts();

        assertEquals(2, results.size());
        for (Intent result : results) {
            assertEquals("com.example.player.AudioCache.broadcast.ERROR", result.getAction());
        }
    }

    @Test
    public void mergesAndDeletesATemporaryCacheFile() throws IOException {
        // main.dat is loaded before own.mp3 is added, so the merge below meets an entry it must
        // keep.
        api.setCurrentFile("main.dat", true);
        host.deliverStarts();
        api.setItemStatus("http://h/own.mp3", CacheItem.Status.DOWNLOADED);
        writeCacheFile("partial.dat", "http://h/merged.mp3");
        List<Intent> loaded = host.listen("com.example.player.AudioCache.broadcast.LOADED");

        // AudioCacheLoader is started directly; MERGE_AND_DELETE folds partial.dat into the
        // service's map and then deletes the file.
        host.application.startService(new Intent(host.application, AudioCacheLoader.class)
                .putExtra("com.example.player.extra.FILENAME", "partial.dat")
                .putExtra("com.example.player.extra.MERGE_AND_DELETE", true));
        host.deliverStarts();

        assertTrue(api.isOnDisk("http://h/own.mp3"));
        assertTrue(api.isOnDisk("http://h/merged.mp3"));
        assertFalse(host.application.getFileStreamPath("partial.dat").exists());
        // After deletion, the service's preferences hold true under "notfound_" plus the file
        // name.
        assertTrue(host.application.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_partial.dat", false));
        // The single LOADED broadcast names the merged temporary file, not main.dat.
        assertEquals(1, loaded.size());
        assertEquals("partial.dat", loaded.get(0).getStringExtra("com.example.player.extra.FILENAME"));
    }
}
