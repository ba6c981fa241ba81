/*
 * On its worker thread, writes the map that AudioCacheService holds for the named file into the
 * app file of that name, as the map is when the request is handled. It runs as a foreground
 * service for its whole life and answers each request with one local broadcast.
 */
package com.galretec.mohamad;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that {@link AudioCacheService} holds for FILENAME to that file, and
 * broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheSaver extends IntentService {

    /** Apart from the download progress notification, which AudioCacheService removes. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Runs a service in the foreground, as one started with startForegroundService() must. */
    static void runInForeground(Service service) {
        // AudioCacheUpdater calls this too, so both services show a notification with id 2 on the
        // audio_cache channel.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate(), so the service is in the foreground before any intent reaches
        // onHandleIntent().
        runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = "com.example.player.AudioCacheSaver.broadcast.ERROR";
        // With no map held for the file, nothing is written and ERROR is sent.
        if (cacheMap != null) {
            try {
                cacheMap.save(getFileStreamPath(filename));
                action = "com.example.player.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.player.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
