/*
 * Exercises AudioCacheService's download and delete work end to end against a small HTTP server on
 * the loopback address, with Start driving the service as Android would. Each test starts work
 * either with an action intent passed to startService or through the bound service's methods. It
 * then calls host.deliverStarts() so that queued starts, worker threads and local broadcasts all
 * finish before anything is asserted. Results are checked three ways: the bytes at the cache path,
 * the status and pinned flag the service reports, and the order of local broadcasts collected by
 * host.listen.
 */
package com.galretec.mohamad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private final Start host = new Start();
    /**
     * Fields initialise in textual order, so binding happens after Start's constructor has reset
     * the local broadcast manager. Later startService calls reach this same service instance.
     */
    private final AudioCacheService api = host.bindCache(new Intent());
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server, and
     * stopServer closes it afterwards.
     */
    private final HttpServer server = serve();

    /** Serves 100,000 bytes of audio for every path but /missing.mp3 (404) and *.html (text/html). */
    private static HttpServer serve() {
        try {
            // Port 0 asks the system for a free port, and backlog 0 takes the default. url() reads
            // the real port back from the bound address.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Content depends only on the path, so a test can recompute the expected bytes
                // with body(path).
                byte[] body = body(path);
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
                // The 404 response still carries a full body. The error the service reports must
                // therefore come from the status, as refusesAMissingFileAPageAndAnEmptyUri
                // asserts.
                exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
                // Closing the body stream ends the exchange. The length sent above tells the
                // client exactly how many bytes to read.
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            return server;
        } catch (IOException e) {
            // Wrapped as unchecked so that serve() can run inside a field initialiser.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] body(String path) {
        byte[] body = new byte[100_000];
        // The cast keeps only the lowest byte of the path's hash. Every body is therefore 100,000
        // copies of one byte, and different paths usually give different contents.
        Arrays.fill(body, (byte) path.hashCode());
        return body;
    }

    private String url(String path) {
        // getHostString gives the loopback address as a literal, joined with the port chosen at
        // bind time.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /** The path the URI is cached at, emptied of what an earlier run left. */
    private File cleared(String uri) {
        File file = new File(api.getFilePath(uri));
        // The delete result is ignored, since on a fresh run there is usually nothing to delete.
        file.delete();
        return file;
    }

    /**
     * Builds an explicit intent for AudioCacheService with the prefixed action and the URI in the
     * FROM_URI extra, the same shape Start.start() uses.
     */
    private Intent action(String action, String uri) {
        return new Intent("com.example.player.AudioCache.action." + action, null, host.application,
                AudioCacheService.class).putExtra("com.example.player.extra.FROM_URI", uri);
    }

    @After
    public void stopServer() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws IOException {
        api.setCurrentFile("downloads.dat", true);
        // Settles any work from choosing the cache file before listen starts collecting, so the
        // list below holds only the two downloads.
        host.deliverStarts();
        String first = url("/first.mp3");
        String second = url("/second.mp3");
        // Both targets are emptied first, so the byte comparisons can pass only if this run wrote
        // them.
        File firstFile = cleared(first);
        File secondFile = cleared(second);
        // With two downloads, the expected order is DOWNLOADING, DOWNLOADED, SAVED, and then the
        // same three again.
        List<Intent> broadcasts = host.listen("com.example.player.AudioCache.broadcast.DOWNLOADING",
                "com.example.player.AudioCache.broadcast.DOWNLOADED", "com.example.player.AudioCache.broadcast.SAVED");
        List<String> progressTexts = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered after the service's receiver, so it sees the notification that the service posted
        IntentFilter progress = new IntentFilter("com.example.player.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The text is recorded once per progress broadcast, so the list holds every text
                // the notification showed while bytes arrived.
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progressTexts.add(shown.extras.getString(Notification.EXTRA_TEXT));
            }
        }, progress);
        // Only this intent's action is checked later. The test expects the service to send it once
        // the first download is done.
        PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("test.PLAY"), 0);

        // The first download goes through an action intent with autoplay, and the second through
        // the bound method, so both entry points are covered.
        host.application.startService(action("DOWNLOAD", first)
                .putExtra("com.example.player.extra.AUTOPLAY", true)
                .putExtra("com.example.player.extra.AUTOPLAY_INTENT", play));
        host.deliverStarts();
        // True means the request was accepted. The work itself runs in the deliverStarts call that
        // follows.
        assertTrue(api.download(second));
        host.deliverStarts();

        assertArrayEquals(body("/first.mp3"), Files.readAllBytes(firstFile.toPath()));
        assertArrayEquals(body("/second.mp3"), Files.readAllBytes(secondFile.toPath()));
        for (String uri : new String[] {first, second}) {
            assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(uri).status);
            // Both downloads are expected to end pinned.
            assertTrue(api.getItem(uri).pinned);
        }
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips the shared prefix so the order reads as short names.
            actions.add(broadcast.getAction().replace("com.example.player.AudioCache.broadcast.", ""));
        }
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED", "DOWNLOADING", "DOWNLOADED", "SAVED"), actions);
        // Only requires the file name to have appeared at least once among the progress texts.
        assertTrue(progressTexts.contains("first.mp3"));
        // Index 0 works because the cache's own broadcasts are local and never reach the
        // application's global broadcast list.
        assertEquals("test.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
        // A map loaded fresh from the file shows the second download was written to disk, not only
        // held in memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(host.application.getFileStreamPath("downloads.dat"));
        assertTrue(saved.isOnDisk(second));
    }

    @Test
    public void aCachedFileIsNotDownloadedAgainUnlessOverwritten() throws IOException {
        String uri = url("/cached.mp3");
        File file = cleared(uri);
        // The cache folder may not exist on a fresh run, and Files.write needs the parent folder.
        new File(api.getCurrentPath()).mkdirs();
        // A single byte differs from any server body, so it reveals whether the file was
        // rewritten.
        Files.write(file.toPath(), new byte[] {1});
        // Marking the item DOWNLOADED is what makes the service treat the URI as already cached.
        api.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        List<Intent> cached = host.listen("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");

        assertTrue(api.download(uri));
        host.deliverStarts();
        assertEquals(1, cached.size());
        // No fetch happened: ALREADY_IN_CACHE fired once and the single byte survived.
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(file.toPath()));

        // With OVERWRITE the same URI is fetched again. No second ALREADY_IN_CACHE arrives, and
        // the file now holds the server body.
        host.application.startService(action("DOWNLOAD", uri).putExtra("com.example.player.extra.OVERWRITE", true));
        host.deliverStarts();
        assertEquals(1, cached.size());
        assertArrayEquals(body("/cached.mp3"), Files.readAllBytes(file.toPath()));
        // After the overwrite, the service is expected to have left the foreground.
        assertTrue(shadowOf(api).isForegroundStopped());
    }

    @Test
    public void refusesAMissingFileAPageAndAnEmptyUri() {
        List<Intent> errors = host.listen("com.example.player.AudioCache.broadcast.ERROR");

        // Both requests are accepted at first. Their failures show up only when the work runs.
        assertTrue(api.download(url("/missing.mp3")));
        assertTrue(api.download(url("/page.html")));
        host.deliverStarts();

        assertEquals(CacheItem.Status.ERROR, api.getItem(url("/missing.mp3")).status);
        assertEquals(CacheItem.Status.ERROR, api.getItem(url("/page.html")).status);
        // Errors arrive in request order, so index 0 is the 404 and index 1 is the HTML page.
        assertEquals("HTTP 404 Not Found", errors.get(0).getStringExtra("com.example.player.extra.ERROR_MESSAGE"));
        assertEquals("Unacceptable content type text/html", errors.get(1).getStringExtra("com.example.player.extra.ERROR_MESSAGE"));
        // An empty URI is refused at once, with nothing queued.
        assertFalse(api.download(""));
    }

    @Test
    public void deletesACachedFileOrReportsWhyNot() throws IOException {
        String uri = url("/deleted.mp3");
        File file = cleared(uri);
        new File(api.getCurrentPath()).mkdirs();
        // A one-byte file, marked downloaded and pinned, is the ordinary case to delete.
        Files.write(file.toPath(), new byte[1]);
        api.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        api.setItemPinned(uri, true);
        // A folder that holds a file can't be deleted as a file
        String stuck = url("/stuck.mp3");
        // cleared gives the cache path, and mkdirs then turns that path into a folder.
        File folder = cleared(stuck);
        folder.mkdirs();
        Files.write(new File(folder, "inside").toPath(), new byte[1]);
        api.setItemStatus(stuck, CacheItem.Status.DOWNLOADED);
        List<Intent> results = host.listen("com.example.player.AudioCache.broadcast.DELETED",
                "com.example.player.AudioCache.broadcast.ERROR");

        // The two deletes use the intent and the bound method in turn, and their broadcasts arrive
        // in that order.
        host.application.startService(action("DELETE", uri));
        host.deliverStarts();
        assertTrue(api.deleteCache(stuck));
        host.deliverStarts();

        assertFalse(file.exists());
        // A deleted item returns to READY and loses its pin. It stays in the map, because getItem
        // still finds it.
        assertEquals(CacheItem.Status.READY, api.getItem(uri).status);
        assertFalse(api.getItem(uri).pinned);
        assertEquals("com.example.player.AudioCache.broadcast.DELETED", results.get(0).getAction());
        assertEquals(uri, results.get(0).getStringExtra("com.example.player.extra.FROM_URI"));
        assertEquals("com.example.player.AudioCache.broadcast.ERROR", results.get(1).getAction());
        // The message is the app's unable_to_delete_file string with the folder path filled in.
        assertEquals(host.application.getString(R.string.unable_to_delete_file, folder.getPath()),
                results.get(1).getStringExtra("com.example.player.extra.ERROR_MESSAGE"));
        assertTrue(folder.exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        String uri = url("/elsewhere.mp3");
        cleared(uri);
        api.setCurrentFile("before.dat", true);
        host.deliverStarts();
        List<Intent> downloaded = host.listen("com.example.player.AudioCache.broadcast.DOWNLOADED");

        // The download is requested while before.dat is current, and the cache file is switched
        // before the work runs.
        assertTrue(api.download(uri));
        api.setCurrentFile("after.dat", true);
        host.deliverStarts();

        assertEquals(1, downloaded.size());
        assertEquals(uri, downloaded.get(0).getStringExtra("com.example.player.extra.FROM_URI"));
        // The map now in use has no entry for the URI.
        assertNull(api.getItem(uri));
        AudioCacheMap before = new AudioCacheMap(10, null);
        before.load(host.application.getFileStreamPath("before.dat"));
        // The result went to the file that was current when the download was requested, and it is
        // pinned there.
        assertTrue(before.isOnDisk(uri));
        assertTrue(before.getItem(uri).pinned);
    }
}
