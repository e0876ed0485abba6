/*
 * Runs queued download requests one at a time. onHandleIntent checks for a pending cancel or a
 * file already there, connects, rejects non-2xx answers and listed MIME types, and hands the body
 * to copy, which writes it to disk. Every outcome goes out as a local broadcast built by
 * buildBroadcast. A CANCEL intent is seen twice: onStartCommand adds its URI to cancelledUris at
 * once, which stops a running copy and any queued download of that URI. onHandleIntent then
 * removes the URI when the CANCEL itself reaches the front of the queue.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time on the worker thread, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each echoing the request's
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. The CANCEL action is
 * handled on the main thread in onStartCommand, so it reaches the download that runs.
 */
public class FileDownloader extends IntentService {

    // URIs whose downloads stop, until the CANCEL intent itself comes up on the worker thread
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name given here is used for the IntentService worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once here, before onStartCommand or onHandleIntent can run, so every send below has
        // a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while the worker may be inside copy, so the URI
        // is added now rather than when the queue reaches the intent. The set is synchronized
        // because both threads touch it.
        if (null != intent && "com.obmerel.nagamatbasimalkarbalay.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI");
            if (null != fromUri) {
                cancelledUris.add(fromUri);
            }
        }
        // The CANCEL intent is still queued behind the downloads it cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request and is dropped without a broadcast.
        if (null == intent) {
            return;
        }
        String fromUri = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI");

        // every download of the URI queued before the cancel has stopped: later ones run again
        if ("com.obmerel.nagamatbasimalkarbalay.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUris.remove(fromUri);
            return;
        }
        // A download of the URI that was still queued when the cancel came never connects and
        // reports CANCELLED.
        if (cancelledUris.contains(fromUri)) {
            broadcastManager.sendBroadcast(buildBroadcast("CANCELLED", intent));
            return;
        }

        // TO_PATH must be present, since new File(null) throws a NullPointerException.
        File file = new File(intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.TO_PATH"));
        // without OVERWRITE, a file already there is the download
        if (!intent.getBooleanExtra("com.obmerel.nagamatbasimalkarbalay.extra.OVERWRITE", false) && file.exists()) {
            broadcastManager.sendBroadcast(buildBroadcast("DOWNLOADED", intent));
            return;
        }

        // DOWNLOADING goes out before connecting, so listeners learn the request has left the
        // queue even if the connection then fails.
        broadcastManager.sendBroadcast(buildBroadcast("DOWNLOADING", intent));

        String errorMessage = null;
        boolean completed = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A connect or read timeout surfaces as an IOException and so ends as ERROR with its
            // message.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String acceptHeader = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.ACCEPT_HEADER");
            if (null != acceptHeader) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            // getResponseCode sends the request and reads the status; the content type comes from
            // the same response.
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.obmerel.nagamatbasimalkarbalay.extra.UNACCEPTABLE_MIME_TYPES");
            if (responseCode < 200 || responseCode >= 300) {
                errorMessage = getString(R.string.audio_cache_http_error, responseCode, connection.getResponseMessage());
            } else if (null != contentType && null != unacceptableMimeTypes
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                errorMessage = getString(R.string.audio_cache_unacceptable_type, contentType);
            } else {
                completed = copy(connection, file, intent);
            }
        } catch (IOException e) {
            // An IOException may carry no message, so toString supplies at least the class name
            // for ERROR_MESSAGE.
            errorMessage = null != e.getMessage() ? e.getMessage() : e.toString();
        } finally {
            if (null != connection) {
                // Disconnecting in finally releases the connection on success, error and
                // cancellation alike.
                connection.disconnect();
            }
        }

        // copy returns false only for a cancel, which sets no message, so a download not completed
        // and with no message means CANCELLED. An exception inside copy sets a message and ends as
        // ERROR.
        if (completed) {
            broadcastManager.sendBroadcast(buildBroadcast("DOWNLOADED", intent));
        } else if (null == errorMessage) {
            broadcastManager.sendBroadcast(buildBroadcast("CANCELLED", intent));
        } else {
            Intent errorIntent = buildBroadcast("ERROR", intent);
            errorIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.ERROR_MESSAGE", errorMessage);
            broadcastManager.sendBroadcast(errorIntent);
        }
    }

    /**
     * Writes the response body to the file, broadcasting PROGRESS at most twice a second. Returns
     * false when the download is cancelled. A file left unfinished is deleted.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent intent) throws IOException {
        // The URI is read again for the cancel check inside the loop.
        String fromUri = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI");
        // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1 in
        // PROGRESS.
        long totalBytes = connection.getContentLength();
        long progressBytes = 0;
        // Starting at 0 makes the first chunk always send PROGRESS.
        long lastProgressTime = 0;

        boolean completed = false;
        InputStream in = connection.getInputStream();
        // FileOutputStream replaces any file at the path, which is what OVERWRITE asks for.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                // Checked before each write, so a cancel takes effect within one read. Returning
                // here still runs the finally, which deletes the partial file.
                if (cancelledUris.contains(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, n);
                progressBytes += n;

                long now = System.currentTimeMillis();
                // Sends PROGRESS at most once per 500 ms. With chunks at T, T+200 and T+600, the
                // first and third broadcast, and the third reports the bytes of all three chunks.
                if (now - lastProgressTime >= 500) {
                    lastProgressTime = now;
                    Intent progressIntent = buildBroadcast("PROGRESS", intent);
                    progressIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.PROGRESS_BYTES", progressBytes);
                    progressIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.TOTAL_BYTES", totalBytes);
                    broadcastManager.sendBroadcast(progressIntent);
                }
            }
            // Reached only when the loop ends, so an exception or the cancel return leaves
            // completed false.
            completed = true;
        } finally {
            in.close();
            out.close();
            if (!completed) {
                // Removes the partial file after an IOException as well as after a cancel. The
                // next request then finds no file, so, without OVERWRITE, it won't take a partial
                // file as done.
                file.delete();
            }
        }
        // Only a full copy gets here; the cancel path already returned false inside the loop.
        return true;
    }

    private Intent buildBroadcast(String name, Intent intent) {
        // Null when the request has no AUTOPLAY_INTENT, and the broadcast then carries null.
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY_INTENT");

        // The action is the outcome name appended to the broadcast prefix, such as
        // ...broadcast.DOWNLOADED. Because CATEGORY_DEFAULT is added, a receiver's IntentFilter
        // must list that category to match.
        Intent broadcastIntent = new Intent("com.obmerel.nagamatbasimalkarbalay.FileDownloader.broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI", intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI"));
        broadcastIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.TO_PATH", intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.TO_PATH"));
        broadcastIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUDIO_CACHE_FILENAME", intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUDIO_CACHE_FILENAME"));
        // Requests without AUTOPLAY echo false.
        broadcastIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY", intent.getBooleanExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY", false));
        broadcastIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY_INTENT", autoplayIntent);
        return broadcastIntent;
    }
}
