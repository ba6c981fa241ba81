/*
 * Checks PlaylistManager's save, load, expand and cancel work, and the status it keeps in shared
 * preferences. Each test sets the shared playlist and starts the service with one of its
 * create*Intent factories through run(). It then inspects the local broadcasts Start records for
 * every known action, the files in the app's private storage, and readStatus. A failed request is
 * expected to end in BROADCAST_ERROR or BROADCAST_PLAYLIST_NOT_LOADED, with the PlaylistStatus
 * name in the STATUS extra.
 */
package com.galretec.mohamad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra key under which failure broadcasts carry the PlaylistStatus name.
     */
    private static final String STATUS = "com.galretec.mohamad.PlaylistManager.extra.STATUS";

    private final Start host = new Start();
    private final Application application = host.application;
    /**
     * Registered as the test instance is built, so every broadcast from the test's first start
     * onward is recorded in order.
     */
    private final List<Intent> broadcasts = host.listen(Start.BROADCASTS);

    /**
     * One track, with all four per-track arrays of length one, plus a title and artwork, so a load
     * can be checked field by field.
     */
    private static Playlist playlist(String title) {
        Playlist.Builder builder = new Playlist.Builder("mix", "album");
        builder.title = title;
        builder.artwork = "cover.png";
        return builder.setTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"},
                new String[] {"audio"}).build();
    }

    /**
     * Runs the start to completion, including any worker-thread work and the broadcasts it sends.
     */
    private void run(Intent intent) {
        application.startService(intent);
        host.deliverStarts();
    }

    /**
     * Looks only at the latest broadcast. A null status skips the STATUS check, as success
     * broadcasts need.
     */
    private void assertLast(String action, PlaylistStatus status) {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(action, last.getAction());
        if (status != null) {
            assertEquals(status.name(), last.getStringExtra(STATUS));
        }
    }

    @Test
    public void savesTheSharedPlaylist() {
        PlaylistManager.setSharedPlaylist(playlist("Mix"));
        run(PlaylistManager.createSaveIntent(application, "saved.playlist"));
        assertLast(PlaylistManager.BROADCAST_PLAYLIST_SAVED, null);
        assertTrue(application.getFileStreamPath("saved.playlist").exists());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(application));

        // An empty file name and then a null shared playlist both fail with ERROR_SAVING, for
        // three broadcasts in all.
        run(PlaylistManager.createSaveIntent(application, ""));
        assertLast(PlaylistManager.BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING);
        PlaylistManager.setSharedPlaylist(null);
        run(PlaylistManager.createSaveIntent(application, "none.playlist"));
        assertLast(PlaylistManager.BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING);
        assertEquals(3, broadcasts.size());
    }

    @Test
    public void loadsASavedPlaylistUnlessMissingUnnamedOrStale() throws InterruptedException {
        PlaylistManager.setSharedPlaylist(playlist("Mix"));
        run(PlaylistManager.createSaveIntent(application, "loaded.playlist"));
        // Clearing the shared playlist first proves that what follows was read from the file.
        PlaylistManager.setSharedPlaylist(null);

        run(PlaylistManager.createLoadIntent(application, "loaded.playlist"));
        assertLast(PlaylistManager.BROADCAST_PLAYLIST_LOADED, null);
        // Index 1 is the load broadcast, after the save at index 0. It names the playlist by the
        // id given to the Builder.
        assertEquals("mix", broadcasts.get(1).getStringExtra("com.galretec.mohamad.PlaylistManager.extra.PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getSharedPlaylist();
        assertEquals("Mix", loaded.title);
        assertEquals("album", loaded.kind);
        assertEquals("cover.png", loaded.artwork);
        // subtitle was never set on the Builder, so it must read back as null.
        assertNull(loaded.subtitle);
        assertArrayEquals(new String[] {"a.mp3"}, loaded.files);
        assertArrayEquals(new String[] {"A"}, loaded.titles);
        assertArrayEquals(new String[] {"First"}, loaded.descriptions);
        assertArrayEquals(new String[] {"audio"}, loaded.trackTypes);
        // A load also hands the very same object to AudioService.
        assertSame(loaded, AudioService.currentPlaylist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(application));

        run(PlaylistManager.createLoadIntent(application, "absent.playlist"));
        assertLast(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND);
        run(PlaylistManager.createLoadIntent(application, ""));
        assertLast(PlaylistManager.BROADCAST_ERROR, PlaylistStatus.ERROR_LOADING);
        // Sleeping 5 ms puts the file's age past the 1 ms limit below, so the load is refused as
        // STALE.
        Thread.sleep(5);
        run(PlaylistManager.createLoadIntent(application, "loaded.playlist")
                .putExtra("com.galretec.mohamad.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
        assertLast(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);
    }

    @Test
    public void aFileThatMakesNoSenseIsNotLoaded() throws IOException {
        try (FileOutputStream out = application.openFileOutput("nonsense.playlist", Context.MODE_PRIVATE)) {
            // A file with a non-numeric track count is reported as not loaded with status LOADING,
            // not as an error.
            out.write("tracks=many\n".getBytes("UTF-8"));
        }
        run(PlaylistManager.createLoadIntent(application, "nonsense.playlist"));
        assertLast(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.LOADING);
    }

    @Test
    public void expandsTheSharedPlaylistWithTheAppsArraysAndSavesIt() {
        // An old playlist with only a title, so expansion must keep that title while filling the
        // tracks from resources.
        Playlist.Builder old = new Playlist.Builder("mix", "album");
        old.title = "Old";
        PlaylistManager.setSharedPlaylist(old.build());

        run(PlaylistManager.createExpandIntent(application, R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types,
                "expanded.playlist", true));

        // Expansion broadcasts first, and this run also saves, so the last broadcast is
        // PLAYLIST_SAVED.
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertLast(PlaylistManager.BROADCAST_PLAYLIST_SAVED, null);
        Playlist expanded = PlaylistManager.getSharedPlaylist();
        assertEquals("Old", expanded.title);
        assertArrayEquals(application.getResources().getStringArray(R.array.playlist_files), expanded.files);
        assertArrayEquals(application.getResources().getStringArray(R.array.playlist_track_types), expanded.trackTypes);
        assertSame(expanded, AudioService.currentPlaylist);
        assertTrue(application.getFileStreamPath("expanded.playlist").exists());

        // With no shared playlist, expansion fails with ERROR_EXPANDING.
        PlaylistManager.setSharedPlaylist(null);
        run(PlaylistManager.createExpandIntent(application, R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, "", false));
        assertLast(PlaylistManager.BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void tracksOfDifferentCountsBuildNoPlaylist() {
        // Per-track arrays of unequal length (2, 2, 1, 2) make build() return null.
        assertNull(new Playlist.Builder("mix", "album")
                .setTracks(new String[2], new String[2], new String[1], new String[2]).build());
    }

    @Test
    public void cancelStopsTheServiceAndEndsTheWorkItStillHandles() {
        PlaylistManager.setSharedPlaylist(playlist("Mix"));
        run(PlaylistManager.createSaveIntent(application, "cancel.playlist"));
        PlaylistManager manager =
                host.service(PlaylistManager.class);
        // The service's worker looper, read by reflection, is paused so the next starts queue up
        // without running.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();

        // Calls onStartCommand directly with ids 1 to 3, bypassing deliverStarts, so load, expand
        // and cancel reach the service while the worker is paused.
        manager.onStartCommand(PlaylistManager.createLoadIntent(application, "cancel.playlist"), 0, 1);
        manager.onStartCommand(PlaylistManager.createExpandIntent(application,
                R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                R.array.playlist_track_types, "cancel.playlist", true), 0, 2);
        manager.onStartCommand(PlaylistManager.createCancelIntent(application), 0, 3);
        // The cancel takes effect before the worker resumes: the service has already stopped
        // itself.
        assertTrue(shadowOf(manager).isStoppedBySelf());
        shadowOf(worker).unPause();
        // Resuming lets the queued load and expand run, and each ends with a cancelled status
        // instead of doing its work.
        host.deliverStarts();

        List<String> statuses = new ArrayList<>();
        // Skips the save broadcast at index 0.
        for (Intent broadcast : broadcasts.subList(1, broadcasts.size())) {
            assertEquals(PlaylistManager.BROADCAST_ERROR, broadcast.getAction());
            statuses.add(broadcast.getStringExtra(STATUS));
        }
        assertEquals(List.of("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses);
        // The stored status is the one written by the last cancelled job.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING,
                PlaylistManager.readStatus(application));
    }

    @Test
    public void reportsTheStoredStatus() {
        PlaylistStatus[] stored = {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED};
        // Each row matches the status at the same index in stored. Its columns are isExpanding,
        // isLoadingOrExpanding and isSavingOrExpanding; for example, EXPANDING makes all three
        // true and SAVED makes all three false.
        boolean[][] expected = {{false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // Writes the status straight into the preferences that readStatus reads, under key
            // STATUS. commit is synchronous, so the value is in place before the checks.
            application.getSharedPreferences("com.galretec.mohamad.Audioplayer_1614511719_e6f6a85822.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", stored[i].name()).commit();
            assertEquals(stored[i], PlaylistManager.readStatus(application));
            assertEquals(expected[i][0], PlaylistManager.isExpanding(application));
            assertEquals(expected[i][1], PlaylistManager.isLoadingOrExpanding(application));
            assertEquals(expected[i][2], PlaylistManager.isSavingOrExpanding(application));
        }
    }
}
