/*
 * Runs on the IntentService worker thread, one request at a time. It fills a fresh map from the
 * app file named by FILENAME and registers that map with AudioCacheService only when the whole
 * file parsed. Every request is answered with exactly one local broadcast that names the file.
 */
package com.galretec.mohamad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map that {@link AudioCacheService} then holds for it,
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        String action = "com.example.player.AudioCacheLoader.broadcast.LOADED";
        try {
            // The map has no delete listener, so no one is told of files that the eviction inside
            // load() removes.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            cacheMap.load(getFileStreamPath(filename));
            AudioCacheService.putCacheMap(filename, cacheMap);
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so its catch has to come first to tell a
            // missing file from a bad one.
            action = "com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.example.player.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.player.extra.FILENAME", filename);
        // The flag is only passed back; nothing here merges or deletes.
        reply.putExtra("com.example.player.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
