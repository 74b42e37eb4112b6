/*
 * Runs download requests one at a time on the IntentService worker thread, each fetching a uri
 * over HTTP into a target file and reporting through local broadcasts that carry the request's
 * extras back. Cancels skip the queue: onStartCommand runs on the main thread before an intent is
 * queued and records a cancel time per uri in a concurrent map. The worker reads that map before
 * it connects and after every buffer read. A request stamped at or before that time is dropped,
 * and a request stamped later still downloads. A failed or cancelled download deletes its target
 * file.
 */
package com.solrefen.offline.henzproduction;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri per intent, in the order they arrive, to the path given with it. CANCEL is
 * handled in onStartCommand, so it reaches a download that is queued or already running: every
 * download of that uri requested before the cancel ends as CANCELLED. Each download reports
 * DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR as local broadcasts.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.solrefen.offline.henzproduction.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";

    /**
     * Applies to connecting and separately to each blocking read, so a stalled transfer fails
     * after 30 seconds without data instead of holding the single worker thread, which would stall
     * every queued request.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Progress broadcasts go out at most once per half second while bytes arrive, plus one final
     * broadcast when the transfer completes.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the latest cancel of each uri; downloads requested up to then are dropped.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, which runs before any intent is delivered, so every broadcast can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                // With no timestamp extra the cancel counts as of now and covers every request for
                // this uri sent so far. A later cancel replaces the earlier time.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent is passed on and queued like any other, so the service still stops
        // itself after it; onHandleIntent then skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: with a cancel recorded at 1000, a request stamped 999 or 1000 is cancelled and one
     * stamped 1001 runs. A uri that was never cancelled has no entry and is never cancelled.
     */
    private boolean isCancelled(final String uri, final long timestamp) {
        final Long cancelTime = cancelTimes.get(uri);
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A missing timestamp reads as 0, which is at or before any recorded cancel, so any cancel
        // of that uri drops such a request.
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(uri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent, null);
            return;
        }
        final File file = new File(path);
        // With EXTRA_OVERWRITE true an existing file is fetched again, and the FileOutputStream
        // below truncates it.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            // the file is there already and must be kept
            broadcast(BROADCAST_DOWNLOADED, intent, null);
            return;
        }
        // Sent before connecting, so listeners see DOWNLOADING even when the connection then
        // fails.
        broadcast(BROADCAST_DOWNLOADING, intent, null);
        HttpURLConnection connection = null;
        boolean cancelled = false;
        String error = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Timeouts and unreachable hosts surface here as
            // IOException and end as ERROR.
            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only 2xx codes count as success. Any 3xx code that reaches this point, and every
            // error code, ends as ERROR with the status line in the message.
            if ((code < HttpURLConnection.HTTP_OK) || (code >= 300)) {
                error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri;
            } else if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                // The content type is compared without its parameters and in lower case, so
                // 'Audio/MPEG; charset=x' is checked as 'audio/mpeg'. Entries in the list must be
                // lower case to match.
                error = "Unacceptable type " + type + ": " + uri;
            } else {
                // The length is -1 when the server sends none. It is passed on as the total
                // unchanged, so receivers of PROGRESS must allow an unknown total.
                final long total = connection.getContentLengthLong();
                long done = 0;
                // Starting at 0 means the first chunk always sends a progress broadcast.
                long lastProgressTime = 0;
                // If a folder cannot be made, the FileOutputStream fails to open with an
                // IOException, which ends as ERROR.
                file.getParentFile().mkdirs();
                // Both streams close when the block ends, before the final progress and the
                // outcome broadcast, so a DOWNLOADED receiver finds the whole file written.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read and before that chunk is written, so a cancel
                        // that arrives mid-transfer takes effect within one 8192-byte buffer or
                        // one read timeout.
                        if (isCancelled(uri, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        final long now = System.currentTimeMillis();
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgressTime = now;
                            broadcastProgress(intent, done, total);
                        }
                    }
                }
                // The final broadcast reports the full byte count even if the last throttled one
                // was less than half a second ago. A cancelled transfer gets none.
                if (!cancelled) {
                    broadcastProgress(intent, done, total);
                }
            }
        } catch (IOException e) {
            // Covers failures to connect, read and write, and also a malformed uri from new URL.
            // The exception text becomes the error message.
            error = e.toString();
        } finally {
            // Runs on every path, including failures, so the connection is released before the
            // outcome is broadcast.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // If closing the streams throws after a cancel, both flags are set. CANCELLED is still
        // reported, carrying that error text.
        if (cancelled || (error != null)) {
            // This also removes an earlier copy that an overwrite request would have replaced,
            // even when the failure came before any byte was written. When no file was ever
            // created, delete just returns false.
            file.delete();
            broadcast(cancelled ? BROADCAST_CANCELLED : BROADCAST_ERROR, intent, error);
        } else {
            broadcast(BROADCAST_DOWNLOADED, intent, null);
        }
    }

    /**
     * Every broadcast copies the request's file name, uri, target path, autoplay flag and, when
     * present, the autoplay intent, so a receiver can tell from the broadcast alone which request
     * it belongs to.
     */
    private Intent createBroadcast(final String action, final Intent request) {
        final Intent intent = new Intent(action);
        // Because this category is added, a receiver's IntentFilter must also list
        // CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        final Parcelable autoPlayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if (autoPlayIntent != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        return intent;
    }

    /**
     * The error extra is added only when there is a message. That happens for ERROR and for a
     * CANCELLED whose stream close failed.
     */
    private void broadcast(final String action, final Intent request, final String errorMessage) {
        final Intent intent = createBroadcast(action, request);
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both counts are longs in bytes, and the total may be -1 when the length is unknown.
     */
    private void broadcastProgress(final Intent request, final long progressBytes, final long totalBytes) {
        final Intent intent = createBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
