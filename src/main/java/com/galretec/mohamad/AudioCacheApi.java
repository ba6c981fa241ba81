/*
 * Declares the calls a bound client makes on the audio cache. A client can change an item's size,
 * status or pinned flag by key, start or delete downloads, and ask for the file, temp and current
 * paths. Status changes come back through a single StatusListener.
 */
package com.galretec.mohamad;

import android.app.PendingIntent;

/**
 * What a client bound to {@link AudioCacheService} may call.
 */
public interface AudioCacheApi {

    /** Told of every status change of an item in the current cache map. */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    void setItemSize(String key, int size);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemPinned(String key, boolean pinned);

    boolean deleteCache(String fromUri);

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean forceRedownload, boolean startPlayback, PendingIntent playbackIntent);

    boolean isOnDisk(String filename);

    String getFilePath(String filename);

    String getTempPath(String filename);

    String getCurrentPath();
}
