/*
 * Handles one action on its worker thread: it marks a key downloaded and pinned in a cache file
 * that may not be loaded. It uses the map AudioCacheService already holds when there is one, so
 * that the map and the file agree. It runs in the foreground like AudioCacheSaver and answers with
 * a copy of the request's extras.
 */
package com.galretec.mohamad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that belongs to another cache file than the current one: on SET_DOWNLOADED,
 * item KEY becomes DOWNLOADED and pinned in the cache file AUDIO_CACHE_FILENAME, which is saved.
 * Broadcasts SAVED, or ERROR, with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Other actions are dropped with no broadcast.
            return;
        }
        String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.player.extra.KEY");
        String action = "com.example.player.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The map held for the file, else the file, else a new map
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            File file = getFileStreamPath(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                if (file.exists()) {
                    cacheMap.load(file);
                }
            }
            // Pinning first means no later eviction of this map can drop the item, new or not.
            // setStatus() then tells the held map's status listener, if it has one.
            cacheMap.setPinned(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is rewritten even when the map is the one AudioCacheService holds.
            cacheMap.save(file);
            action = "com.example.player.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
