/*
 * Runs the app's services under Robolectric and plays the Android host's part for them. It keeps
 * one ServiceController per service class and passes each recorded startService to onStartCommand
 * with a rising start id. It also idles the main looper, IntentService worker loopers and queued
 * AsyncTasks until nothing is left. Tests build a Start, call listen before starting work, start
 * services, and then call deliverStarts before asserting. start() is a complete run of its own,
 * driven by system properties, that prints every broadcast it saw together with its extras.
 */
package com.galretec.mohamad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app with Robolectric standing in for Android, its host, and does the host's part:
 * Android creates the services from the manifest and runs each startService(), while Robolectric
 * only records a start, so this delivers every start until none is left. The tests deliver starts
 * through the same loop. Run as
 * {@code mvn -q test -Dtest=Start -Durls=URL[,URL...] -Dcache=cache.dat -Dplaylist=playlist.dat}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Every local broadcast action of the cache and playlist services. listen(BROADCASTS) records
     * them all in arrival order.
     */
    static final String[] BROADCASTS = {
            "com.example.player.AudioCache.broadcast.STATUS_CHANGE",
            "com.example.player.AudioCache.broadcast.DOWNLOADING",
            "com.example.player.AudioCache.broadcast.DOWNLOADED",
            "com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE",
            "com.example.player.AudioCache.broadcast.SAVED",
            "com.example.player.AudioCache.broadcast.LOADED",
            "com.example.player.AudioCache.broadcast.DELETED",
            "com.example.player.AudioCache.broadcast.CANCELLED",
            "com.example.player.AudioCache.broadcast.ERROR",
            PlaylistManager.BROADCAST_PLAYLIST_LOADED,
            PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
            PlaylistManager.BROADCAST_PLAYLIST_SAVED,
            PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
            PlaylistManager.BROADCAST_ERROR,
    };

    final Application application = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class, so each service has at most one live instance. An entry is removed once its
     * service has stopped itself and been destroyed.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * AsyncTasks queue here instead of running on their own threads, until runAll in
     * deliverStarts.
     */
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();
    /**
     * Shared by all services, so each delivered start gets the next id.
     */
    private int startId;

    public Start() {
        // Each run is a new process: no local broadcast receiver of an earlier one is left.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTasks run in deliverStarts(), like worker threads.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
    }

    @Test
    public void start() {
        // Listening begins before the first start, so no broadcast is missed.
        List<Intent> broadcasts = listen(BROADCASTS);
        Intent start = new Intent("com.example.player.AudioCache.action.START", null, application,
                AudioCacheService.class);
        application.startService(start);
        deliverStarts();
        // Binding after START reuses the instance created for that start.
        AudioCacheService cache = bindCache(start);

        cache.setCurrentFile(System.getProperty("cache", "cache.dat"), true);
        // An empty urls property splits into one empty string, which the isEmpty check skips.
        for (String url : System.getProperty("urls", "").split(",")) {
            if (!url.isEmpty()) {
                application.startService(new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                        application, AudioCacheService.class).putExtra("com.example.player.extra.FROM_URI", url));
            }
        }
        // Starts are delivered in the order they were recorded, so SAVE_CACHE runs after every
        // download request above.
        application.startService(new Intent("com.example.player.AudioCache.action.SAVE_CACHE", null,
                application, AudioCacheService.class));

        String playlist = System.getProperty("playlist", "playlist.dat");
        // Expansion needs a shared playlist, so an empty one is set here to be filled from the
        // app's arrays.
        PlaylistManager.setSharedPlaylist(
                new Playlist.Builder("playlist", "audio").build());
        application.startService(PlaylistManager.createExpandIntent(
                application, R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                R.array.playlist_track_types, playlist, true));
        // Queued after the expand that uses the same file name, so the load reads back what
        // expansion saved.
        application.startService(
                PlaylistManager.createLoadIntent(application, playlist));
        deliverStarts();

        for (Intent broadcast : broadcasts) {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            // getExtras returns null for an intent without extras, so an empty key list is used
            // instead.
            for (String key : extras != null ? extras.keySet() : new ArrayList<String>()) {
                line.append(' ').append(key).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
    }

    /** The running instance of a service, created as Android creates it for its first start. */
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            // Only created here: onCreate runs once, and starts arrive later through
            // onStartCommand.
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
        }
        return serviceClass.cast(controller.get());
    }

    /** Binds AudioCacheService as a client does, and returns what the binder hands out. */
    @SuppressWarnings("unchecked")
    AudioCacheService bindCache(Intent intent) {
        return ((ServiceBinder<AudioCacheService>) service(AudioCacheService.class).onBind(intent)).getService();
    }

    /**
     * Delivers every recorded service start, and runs worker threads, AsyncTasks and local
     * broadcasts, until none is left. A service that stopped itself is destroyed once idle.
     */
    void deliverStarts() {
        while (true) {
            for (ServiceController<? extends Service> controller : running.values()) {
                if (controller.get() instanceof IntentService) {
                    // idle() returns once the worker looper has handled everything queued on it.
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Another pass is needed if an AsyncTask ran or the main looper still has messages,
            // since either can post more work or start services.
            if (backgroundTasks.runAll() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) {
                continue;
            }
            // Only reached when all work is idle, so a service that stopped itself is destroyed
            // only after its queued work has run.
            running.values().removeIf(controller -> {
                boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
                if (stopped) {
                    controller.destroy();
                }
                return stopped;
            });
            // Starts are taken one at a time, and the loop repeats after each, so one start's work
            // settles before the next is delivered.
            Intent next = shadowOf(application).getNextStartedService();
            if (next == null) {
                return;
            }
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                // service() creates the instance on its first start, and flags are always 0.
                service(serviceClass).onStartCommand(next, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Collects the local broadcasts of these actions as they arrive. */
    List<Intent> listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Filled on the main looper as broadcasts are delivered, so the list is complete only
        // after deliverStarts.
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
