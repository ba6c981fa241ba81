/*
 * Holds the playlist last passed in by a load or an expansion in one volatile field, which
 * PlaylistManager writes from its worker thread.
 */
package com.galretec.mohamad;

/**
 * Stand-in for the app's player service, which is not part of this code: it only keeps the
 * playlist that the playlist manager hands it as the player's current one.
 */
public class AudioService {

    static volatile Playlist currentPlaylist;

    static void playlistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void playlistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
