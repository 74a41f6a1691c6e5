package com.melrolio.SelenaQuintanillaMusicaApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast server's "/7.html" page, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A stream whose status cannot be had is reported to onError with its URL and a code, then
 * answered with ItemResult.empty().
 */
public class MetadataFetchTask extends TrackInfoTask<String, ItemResult> {

    /** The page is there but is no status page. */
    static final int ERROR_UNREADABLE_PAGE = -1;
    /** The server could not be reached. */
    static final int ERROR_CONNECTION = -2;
    /** The server has no status page at the stream's address. */
    static final int ERROR_NO_STATUS_PAGE = -3;

    public interface ResultCallback {
        void onResult(ItemResult result);

        void onError(String url, int code);
    }

    private final ResultCallback callback;
    private String url;
    private int errorCode;

    public MetadataFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Servers answer other agents with the stream itself instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NO_STATUS_PAGE;
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return parse(Playlist.PlaylistLoader.readAll(in));
                }
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_STATUS_PAGE;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
        }
        return null;
    }

    private ItemResult parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        String[] fields = start >= 0 && end > start ? page.substring(start + 6, end).split(",", 7) : new String[0];
        if (fields.length < 7) {
            errorCode = ERROR_UNREADABLE_PAGE;
            return null;
        }
        try {
            ItemResult result = new ItemResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            errorCode = ERROR_UNREADABLE_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        if (result == null) {
            callback.onError(url, errorCode);
            result = ItemResult.empty();
        }
        callback.onResult(result);
    }
}
