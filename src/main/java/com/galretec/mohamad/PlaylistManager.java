/*
 * Runs playlist loads, expansions and saves one at a time on the IntentService worker thread,
 * keeping the result in a static field that outlives the service. Each step writes a
 * PlaylistStatus both to a field and to SharedPreferences, so any component can learn the state
 * through readStatus() or the is-helpers. Each request ends with one local broadcast, or two when
 * an expansion is saved. A cancel is handled on the main thread in onStartCommand(): it sets a
 * flag, marks the current FileHandler or Builder cancelled and stops the service, and the worker
 * thread checks those marks between steps.
 */
package com.galretec.mohamad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
    This is a utility service to save and load playlists from files, and
    to expand playlists after loading. It broadcasts a "completed" message when finished so
    that listeners can get the loaded playlist from the static field in this class.
 */
public class PlaylistManager extends IntentService {
    /**
     * Set in onCreate(), which runs before any intent reaches onHandleIntent(), so every broadcast
     * below can use it; local broadcasts reach only receivers in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance. Set only after a successful load or
     * expansion, and read by listeners through getSharedPlaylist() once they get the broadcast.
     */
    private static Playlist sharedPlaylist;
    /**
     * Written on the worker thread and read in onDestroy() on the main thread. Every change goes
     * through setStatus(), so the stored preference always matches this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand() while onHandleIntent() may be running on the
     * worker thread. Nothing here ever resets it, so it stays set for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so that a cancel on the main thread sees the loader or expander the worker thread
     * created last.
     */
    private volatile Playlist.FileHandler playlistLoader;
    /**
     * Replaced by each expansion and never cleared, so the LOAD branch also counts a cancelled
     * expander left from an earlier expansion as a cancel.
     */
    private volatile Playlist.Builder playlistExpander;

    // Actions the service handles
    private static final String ACTION_LOAD =
            "com.galretec.mohamad.Audioplayer_1614511719_e6f6a85822.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.galretec.mohamad.Audioplayer_1614511719_e6f6a85822.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.galretec.mohamad.Audioplayer_1614511719_e6f6a85822.PlaylistManager.action.SAVE";
    /**
     * Matched in onStartCommand() on the main thread; onHandleIntent() does nothing for it.
     */
    private static final String ACTION_CANCEL =
            "com.galretec.mohamad.Audioplayer_1614511719_e6f6a85822.PlaylistManager.action.CANCEL";

    // Parameters for intent extras
    private static final String EXTRA_FILENAME = "com.galretec.mohamad.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra(), so the value must be put as a long; an int extra is not converted,
     * and the one-day default is used instead.
     */
    private static final String EXTRA_MAX_AGE_IN_MILLISECONDS =
            "com.galretec.mohamad.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four ids name string-array resources and are read with a default of 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.galretec.mohamad.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.galretec.mohamad.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.galretec.mohamad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.galretec.mohamad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.galretec.mohamad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name(), so a receiver turns it back with PlaylistStatus.valueOf().
     */
    private static final String EXTRA_STATUS = "com.galretec.mohamad.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galretec.mohamad.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast actions - loaded, not loaded, saved, expanded or error
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.galretec.mohamad.Audioplayer_1614511719_e6f6a85822.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.galretec.mohamad.Audioplayer_1614511719_e6f6a85822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.galretec.mohamad.Audioplayer_1614511719_e6f6a85822.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.galretec.mohamad.Audioplayer_1614511719_e6f6a85822.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            "com.galretec.mohamad.Audioplayer_1614511719_e6f6a85822.PlaylistManager.broadcast.ERROR";

    // We save status in the SharedPreferences with the key name "STATUS"
    private static final String APP_PREFS = "com.galretec.mohamad.Audioplayer_1614511719_e6f6a85822.PlaylistManager";
    private static final String PREFS_NAME_PREFIX = "com.galretec.mohamad.Audioplayer_1614511719_e6f6a85822.PlaylistManager.";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The name given to super() names the worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    // Helper method to get an intent to send to the service to load a playlist.
    // See onHandleIntent(), below.
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component sends this intent to this service only.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero means any age is accepted. Without this extra, onHandleIntent() falls back to one
        // day.
        loadIntent.putExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 0L);
        return loadIntent;
    }

    // Helper method to get an intent to send to the service to expand the shared playlist with the
    // tracks of the given string array resources, saving it to the given file if asked to.
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                     int trackTypesResId, String filename, boolean saveAfterExpanding) {
        // The filename is used only when saveAfterExpanding is true.
        Intent expandIntent = new Intent(ACTION_EXPAND, null, context, PlaylistManager.class);
        expandIntent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        expandIntent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        expandIntent.putExtra(EXTRA_FILENAME, filename);
        expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return expandIntent;
    }

    // Helper method to get an intent to send to the service to save the shared playlist.
    static Intent createSaveIntent(Context context, String filename) {
        Intent saveIntent = new Intent(ACTION_SAVE, null, context, PlaylistManager.class);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        return saveIntent;
    }

    // Helper method to get an intent to send to the service to cancel its work and stop it.
    static Intent createCancelIntent(Context context) {
        // Carries no extras; onStartCommand() acts on it as soon as it arrives.
        return new Intent(ACTION_CANCEL, null, context, PlaylistManager.class);
    }

    // Load a Playlist from the given file if it is not older than the specified max age
    // (zero or negative means any age is OK). Returns the new playlist, or null
    // if it couldn't be loaded, including if it was too old.
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist newPlaylist = null;
        // A new handler for each load, stored in the field so that a cancel on the main thread
        // reaches this one.
        this.playlistLoader = new Playlist.FileHandler();
        try {
            // Note the time before loading to compute the file's age.
            long newestTimestamp = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            // A cancelled or failed load returns null and leaves the status as the caller set
            // it.
            if (!this.playlistLoader.isCancelled() &&
                    (this.playlistLoader.state != Playlist.FileHandler.State.FAILED)) {
                // Example: a file saved 5,000 ms before the load started has an age of 5,000. A
                // timestamp later than the start, after a clock change, gives a negative age,
                // which counts as STALE when a max age is set.
                long ageInMilliseconds = newestTimestamp - this.playlistLoader.timestamp;
                // Example: with a max age of 86,400,000 ms (one day), a file saved 90,000,000
                // ms earlier is STALE and null is returned.
                if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    newPlaylist = new Playlist(this.playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent() broadcasts PLAYLIST_LOADED.
                    AudioService.playlistLoaded(newPlaylist);
                }
            }
        } catch (FileNotFoundException fileNotFoundException) {
            // Only the status records the missing file here; onHandleIntent() then broadcasts
            // PLAYLIST_NOT_LOADED with it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    // Read the status from the shared preferences
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // UNKNOWN when nothing was ever stored in APP_PREFS. A stored name that matches no
        // PlaylistStatus constant makes valueOf() throw IllegalArgumentException, so renaming a
        // constant affects values already stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_STATUS)) {
            String s = sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    // Returns this class's preferences name prefix
    public static String getPreferencesName() {
        // This prefix ends in a dot and is not APP_PREFS, the name under which saveStatus() and
        // readStatus() keep the status.
        return PREFS_NAME_PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist) {
        // Sets the playlist that a later EXPAND or SAVE request works on.
        sharedPlaylist = playlist;
    }

    // Save the given Playlist to the given filename, broadcasting success or an error.
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedToFile = false;
        // A null playlist or a null or empty filename falls through to ERROR_SAVING. The error
        // broadcast then carries the filename as given, possibly null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set again here because EXPAND reaches this method without passing through
            // the SAVE branch.
            setStatus(PlaylistStatus.SAVING);
            // The saving handler goes into playlistLoader, where onDestroy() leaves it alone while
            // the status is SAVING. FileHandler.save() does not look at state, so marking this
            // handler cancelled has no effect on the write.
            this.playlistLoader = new Playlist.FileHandler(playlist);
            try {
                this.playlistLoader.save(this, filename);
                // Reached only if save() returned without throwing.
                savedToFile = true;

                // Broadcast that the playlist has been saved
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!savedToFile) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step, so that readStatus() and broadcastError()
     * report the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Called only on the worker thread, so the field and the preference change in the same
        // order as the steps.
        status = newStatus;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Carries only the filename, not the playlist id.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Save the status to shared preferences with a given key
    private void saveStatus(String key, PlaylistStatus status) {
        // The key is always PREFS_STATUS in this class.
        SharedPreferences sp = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus() sees the new value as soon as
                // this returns.
                editor.commit();
            }
        }
    }

    // Broadcast an error with the current status and, if given, the filename and playlist ID.
    private void broadcastError(String filename, String playlistId) {
        // Uses the status field as it is at the call, so every caller sets the failure status
        // first. A null filename or id is left out rather than sent as an extra.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Get access to the current playlist (i.e. the one in the service at the moment)
    static Playlist getSharedPlaylist() {
        // Null until a load or expansion succeeds or setSharedPlaylist() sets it; it keeps its
        // value after this service stops.
        return sharedPlaylist;
    }

    // Methods to read the status from the shared prefs rather than get the member variable
    static boolean isExpanding(ContextWrapper wrapper) {
        // These read the stored preference, so they need no reference to the service and report
        // the last status set, even after the service has stopped.
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts here and in isSavingOrExpanding(), since an expansion may end by
        // saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Warn any ongoing loading thread that we need to stop now
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
            // While the status is SAVING, playlistLoader holds the handler savePlaylist() made and
            // is skipped. Otherwise only a handler still PENDING or RUNNING is marked, and
            // FINISHED, FAILED and CANCELLED stay as they are.
            if (this.playlistLoader.state == Playlist.FileHandler.State.PENDING ||
                    this.playlistLoader.state == Playlist.FileHandler.State.RUNNING) {
                this.playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
            }
        }

        // Warn any ongoing expansion thread that we need to stop now
        if (this.playlistExpander != null &&
                (this.playlistExpander.state == Playlist.Builder.State.PENDING ||
                        this.playlistExpander.state == Playlist.Builder.State.RUNNING)) {
            // cancel() locks the builder, so the mark cannot be lost to a concurrent moveTo().
            this.playlistExpander.cancel();
        }
        // IntentService's onDestroy() quits the worker looper, but a request already inside
        // onHandleIntent() runs on until it next checks the cancel marks.
        super.onDestroy();
    }

    // Called on the service's worker thread with an action and params:
    // - ACTION_LOAD loads the playlist from the given file and makes it the shared playlist.
    // - ACTION_EXPAND expands the shared playlist with the tracks from the given resource arrays,
    //                 and saves it to the given file if requested.
    // - ACTION_SAVE saves the shared playlist to the given file.
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped with no status change or broadcast.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work, so readStatus() reports LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);
                Playlist newPlaylist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 86,400,000 ms, one day.
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The error carries ERROR_LOADING, plus the filename only when it is not null.
                    broadcastError(filename, null);
                    return;
                } else {
                    // loadPlaylist() has already set the status that the broadcasts below report.
                    newPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Any one of the three cancel signals skips the broadcasts below and ends in
                    // CANCELLED_LOADING.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (newPlaylist != null) { // success, broadcast loaded and set us up to expand
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            // An IntentFilter matches only when it lists every category of the
                            // intent, so receivers of these broadcasts must add CATEGORY_DEFAULT
                            // to their filters.
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers can read it through
                            // getSharedPlaylist().
                            sharedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // The id lets receivers check which playlist getSharedPlaylist() now
                            // holds.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        } else { // broadcast failure to load
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
                            // still LOADING if the loader failed without an exception.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    }
                }
                // Reached only when a cancel was seen.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                // By now loadPlaylist() may already have passed a loaded playlist to AudioService;
                // only sharedPlaylist and the success broadcast are skipped.
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored first, so isExpanding() and the other checks report the expansion while
                // it runs.
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist shared when this request is handled, set by an earlier load or
                // expansion or by setSharedPlaylist().
                Playlist playlist = getSharedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a filename nor an id is known here, so the error carries only
                    // ERROR_EXPANDING.
                    broadcastError(null, null);
                } else {
                    // Kept for the error broadcasts below.
                    String playlistId = playlist.id;
                    // A missing extra yields id 0, which getStringArray() rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean shouldSaveAfterExpanding = false;
                    // A null filename passes this test. savePlaylist() then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        shouldSaveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    // Checked before any resource is read, so a cancel that arrived earlier skips
                    // the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The error names the playlist id but no filename.
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the id and kind, and the copied title,
                            // description, subtitle and artwork, so only the tracks change.
                            this.playlistExpander = new Playlist.Builder(playlist.id, playlist.kind);
                            // The new playlist's tracks are only these resource arrays; the shared
                            // playlist's own tracks are not carried over.
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            this.playlistExpander.title = playlist.title;
                            this.playlistExpander.description = playlist.description;
                            this.playlistExpander.subtitle = playlist.subtitle;
                            this.playlistExpander.artwork = playlist.artwork;
                            // build() returns null when the four arrays differ in length, for
                            // example 12 files with 11 titles, and that leads to ERROR_EXPANDING
                            // below.
                            expandedPlaylist = this.playlistExpander.setTracks(filesArray, titlesArray,
                                    descriptionsArray, trackTypesArray).build();
                        }
                    }

                    // Checked after build(). A cancel discards the result, even one that was built
                    // successfully.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // EXPANDED is stored before AudioService is told and the broadcast is
                        // sent; a save that follows replaces it with SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(expandedPlaylist);

                        // success, broadcast expanded so GUI can get() it from PlaylistManager
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sending, so receivers of PLAYLIST_EXPANDED get the
                        // expanded playlist.
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Saving happens after the EXPANDED broadcast, so listeners get that first
                        // and then SAVED or ERROR.
                        if (shouldSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    } else {
                        // Reached when getResources() returned null or build() rejected the
                        // arrays.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A missing extra gives null, which savePlaylist() rejects; savePlaylist() then
                // sets SAVING again and ends in SAVED or ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is shared at this moment. A null playlist ends in ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    // A cancel request sets the cancel flag, stops any running load or expansion
    // and stops the service.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed straight to the superclass.
        if (intent != null) {
            // onStartCommand() runs on the main thread, so a cancel takes effect at once instead
            // of waiting in the queue behind the work it is meant to stop.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Both the LOAD and EXPAND branches read this flag on the worker thread.
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    // Set directly rather than through moveTo(). FileHandler.load() checks it once
                    // per track, and loadPlaylist() checks it after load() returns.
                    this.playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    // Builder.cancel() is synchronized, and the EXPAND branch checks isCancelled()
                    // after build().
                    this.playlistExpander.cancel();
                }
                // stopSelf() with no start id stops the service even while other intents are still
                // queued.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
