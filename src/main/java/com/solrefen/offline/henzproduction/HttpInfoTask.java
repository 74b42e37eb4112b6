/*
 * Fetches the Shoutcast status page from the same host and port as a stream address, parses it
 * with ShoutcastInfo.parse and reports on the UI thread. lookUp runs off the UI thread and stores
 * the address and an error code in fields that onPostExecute reads afterwards, so each instance
 * serves one lookup. A page that cannot be fetched and a page that does not parse both end in a
 * null result.
 */
package com.solrefen.offline.henzproduction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of the Shoutcast server behind a stream address.
 */
final class HttpInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Called on the UI thread. When the page cannot be read (code -1) or has not the form of a
     * status page (code -3), onError gets the stream address and onInfoReceived then gets null.
     */
    interface Callback {
        void onInfoReceived(ShoutcastInfo info);

        default void onError(String url, int code) {
        }
    }

    private final Callback callback;
    private String streamUrl;
    private int errorCode;

    HttpInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    ShoutcastInfo lookUp(String url) {
        streamUrl = url;
        String page;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast servers give the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads the whole body into memory before parsing.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                page = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers a malformed address, a failed connection and an HTTP error status, because
            // getInputStream throws IOException for error responses.
            errorCode = -1;
            return null;
        }
        ShoutcastInfo info = ShoutcastInfo.parse(page);
        if (info == null) {
            errorCode = -3;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            // onError comes first and onInfoReceived(null) follows, so a callback that overrides
            // only onInfoReceived still sees the failure as a null.
            callback.onError(streamUrl, errorCode);
        }
        callback.onInfoReceived(info);
    }
}
