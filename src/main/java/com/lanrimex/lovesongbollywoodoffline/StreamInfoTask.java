/*
 * Fetches a stream server's status page off the main thread and turns its text into a TrackResult
 * through DataResponseHandler. doInBackground derives the page URL from the stream URL, reads the
 * whole body as UTF-8, then hands either the text or the read failure to the handler. The
 * handler's callback writes into a one-slot array, and doInBackground returns that slot right
 * after the handler call, so only callbacks made during that call count. The slot starts at
 * none(), so a path that never calls back still yields none.
 */
package com.lanrimex.lovesongbollywoodoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's status page: for http://host:port/anything,
 * the page http://host:port/7.html. Gives {@link TrackResult#none()} when the page can't be read
 * or parsed.
 */
class StreamInfoTask extends TrackTask<String> {
    private static final int TIMEOUT_MILLISECS = 5000;

    StreamInfoTask(TrackTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(String... params) {
        // An array because the anonymous callback can only capture effectively final locals; its
        // single element is the mutable result.
        final TrackResult[] found = {TrackResult.none()};
        DataResponseHandler handler = new DataResponseHandler(
                new DataResponseHandler.ResultCallback() {
                    @Override
                    public void onResult(TrackResult result) {
                        found[0] = result;
                    }

                    @Override
                    public void onError(String html, int code) {
                        found[0] = TrackResult.none();
                    }
                });
        String html;
        try {
            html = readStatusPage(params[0]);
        } catch (IOException e) {
            handler.handleReadFailure();
            return found[0];
        }
        handler.handleResponse(html);
        return found[0];
    }

    /** GETs the 7.html page of the stream's server. */
    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Keeps protocol, host and port and drops path and query, so a stream at
        // host:8000/live?x=1 gives host:8000/7.html; with no port in the URL, getPort is -1 and
        // the protocol's default port is used.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Stream servers refuse the page to clients that don't look like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // HttpURLConnection throws an IOException here for error statuses such as 404, so
            // those also end in handleReadFailure.
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                // Decoding once at the end keeps multi-byte characters intact when they are split
                // across 4096-byte reads.
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
