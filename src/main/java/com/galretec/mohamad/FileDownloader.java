/*
 * Handles each request in one pass. It broadcasts the start, connects, checks the status and
 * content type, then copies the body in 64 KiB reads with a progress broadcast after each. Any
 * IOException on the way becomes a single ERROR broadcast, and the connection is closed in every
 * case.
 */
package com.galretec.mohamad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread, asking for ACCEPT_HEADER and refusing a
 * response typed as one of UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS, then
 * DOWNLOADED, or ERROR with ERROR_MESSAGE; every reply carries the extras it was given.
 */
public class FileDownloader extends IntentService {

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here and reused by every request.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Sent before connecting, so even a malformed URL, which throws MalformedURLException,
        // shows up as DOWNLOADING and then ERROR.
        broadcaster.sendBroadcast(reply(intent, "com.example.player.FileDownloader.broadcast.DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.player.extra.FROM_URI"))
                    .openConnection();
            String accept = intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status but 200 ends here, for example 206 or 404; a 404 with the reason Not
                // Found gives the message HTTP 404 Not Found.
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: audio/MPEG; charset=x becomes audio/mpeg, so list
            // entries must be lower case and have no parameters to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server gives no length, and then TOTAL_BYTES is -1 in every progress
            // broadcast.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(intent.getStringExtra("com.example.player.extra.TO_PATH"))) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                // read() blocks until at least one byte arrives or the stream ends, so the loop
                // ends only at -1.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One broadcast per read of up to 65,536 bytes, so a 1,048,576-byte body gives
                    // at least 16 progress broadcasts.
                    Intent progress = reply(intent, "com.example.player.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.example.player.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.example.player.extra.TOTAL_BYTES", totalBytes);
                    broadcaster.sendBroadcast(progress);
                }
            }
            broadcaster.sendBroadcast(reply(intent, "com.example.player.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            Intent error = reply(intent, "com.example.player.FileDownloader.broadcast.ERROR");
            // getMessage() can be null, so receivers may find no message.
            error.putExtra("com.example.player.extra.ERROR_MESSAGE", e.getMessage());
            broadcaster.sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent reply(Intent request, String action) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }
}
