package com.melrolio.SelenaQuintanillaMusicaApp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps offline copies of remote tracks. Downloads run one at a time over HTTP into the app's
 * external files folder. What it knows of each track, keyed by URL, is kept in two index files in
 * internal storage: the shared one ("audio_cache.dat") holds the offline copies and the saved
 * playback positions of every section, a section's own one holds the states its screen shows.
 */
public class AudioCacheService extends Service {

    private static final String TAG = "AudioCacheService";
    static final String ACTION_DOWNLOAD = "com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DELETE";
    private static final String EXTRA_PREFIX = "com.melrolio.SelenaQuintanillaMusicaApp.extra.";
    static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final String CACHE_FOLDER = "audio_cache";

    /** The running service, through which AudioService keeps playback positions. */
    private static AudioCacheService running;

    private final ServiceBinder binder = new ServiceBinder(this);
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    private final Map<String, CacheItem> items = new HashMap<>();
    private String sharedCacheFile;
    private String cacheFile;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        NetworkUtils.init(this);
        setSharedCacheFile("audio_cache.dat");
    }

    @Override
    public void onDestroy() {
        downloads.shutdownNow();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        String uri = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        if (ACTION_DOWNLOAD.equals(action) && uri != null) {
            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                downloadAndPlay(uri, false, true, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } else {
                queueDownload(uri);
            }
        } else if (ACTION_DELETE.equals(action) && uri != null) {
            delete(uri);
        }
        return START_NOT_STICKY;
    }

    /** The complete offline copy of a track, or null when there is none. */
    static File getOfflineCopy(Context context, String uri) {
        File folder = context.getExternalFilesDir(CACHE_FOLDER);
        File copy = folder != null && uri != null ? new File(folder, fileNameFor(uri)) : null;
        return copy != null && copy.isFile() ? copy : null;
    }

    /** The saved playback position of a track, 0 when no cache service is running. */
    static int getSavedPosition(String uri) {
        AudioCacheService service = running;
        if (service != null && service.contains(uri)) {
            return service.getCacheItem(uri).position;
        }
        return 0;
    }

    /** The state in which the screens last showed a track, NONE when no cache service runs. */
    static CacheItem.CacheState getCacheState(String uri) {
        AudioCacheService service = running;
        return service != null && service.contains(uri) ? service.getCacheItem(uri).state : CacheItem.CacheState.NONE;
    }

    /** Keeps where playback of a track stopped, while a cache service runs. */
    static void savePosition(String uri, int position) {
        AudioCacheService service = running;
        if (service != null) {
            service.setPosition(uri, position);
        }
    }

    /** A copy's file name: the SHA-1 of its URL, with the URL's file extension. */
    private static String fileNameFor(String uri) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            String path = uri.replaceFirst("[?#].*$", "");
            int dot = path.lastIndexOf('.');
            return dot > path.lastIndexOf('/') ? name + path.substring(dot) : name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Names the shared index and reads what it holds. */
    public synchronized void setSharedCacheFile(String filename) {
        sharedCacheFile = filename;
        JSONObject index = readIndex(filename);
        for (Iterator<String> uris = index.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject entry = index.optJSONObject(uri);
            CacheItem item = itemFor(uri);
            item.fileName = entry.optString("fileName", null);
            item.downloaded = entry.optBoolean("downloaded");
            item.position = entry.optInt("position");
        }
    }

    /**
     * Names the section's own index and reads the states it holds, in place of the states the last
     * section showed. A queued download stays QUEUED, as any other state would cancel it.
     */
    public synchronized void setCacheFile(String filename) {
        cacheFile = filename;
        for (CacheItem item : items.values()) {
            if (item.state != CacheItem.CacheState.QUEUED) {
                item.state = CacheItem.CacheState.NONE;
            }
        }
        JSONObject index = readIndex(filename);
        for (Iterator<String> uris = index.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            itemFor(uri).state = CacheItem.CacheState.valueOf(index.optJSONObject(uri).optString("state"));
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getCacheItem(String uri) {
        return items.get(uri);
    }

    /** The path of a copy in the cache folder, from the file name its CacheItem holds. */
    public String getLocalPath(String fileName) {
        return new File(getExternalFilesDir(CACHE_FOLDER), fileName).getPath();
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        itemFor(uri).state = state;
        save();
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
        save();
    }

    public synchronized void setPosition(String uri, int position) {
        if (uri != null) {
            itemFor(uri).position = position;
            save();
        }
    }

    public void queueDownload(String uri) {
        downloadAndPlay(uri, false, false, null);
    }

    /**
     * Queues a download. With autoPlay, the PendingIntent is sent once the copy is complete, or at
     * once when a copy is there already and redownload is false.
     */
    public void downloadAndPlay(final String uri, boolean redownload, final boolean autoPlay, final PendingIntent playIntent) {
        if (!redownload && getOfflineCopy(this, uri) != null) {
            if (autoPlay) {
                send(playIntent);
            }
            return;
        }
        setState(uri, CacheItem.CacheState.QUEUED);
        downloads.execute(new Runnable() {
            @Override
            public void run() {
                if (download(uri) && autoPlay) {
                    send(playIntent);
                }
            }
        });
    }

    /** Takes a track off the queue; a download under way stops and leaves no file. */
    public synchronized void cancelDownload(String uri) {
        if (contains(uri) && getCacheItem(uri).state == CacheItem.CacheState.QUEUED) {
            setState(uri, CacheItem.CacheState.NONE);
        }
    }

    /** Cancels the track's download and removes its offline copy. */
    public synchronized void delete(String uri) {
        cancelDownload(uri);
        File copy = getOfflineCopy(this, uri);
        if (copy != null && !copy.delete()) {
            Log.w(TAG, "Could not delete " + copy);
        }
        CacheItem item = itemFor(uri);
        item.fileName = null;
        item.downloaded = false;
        item.state = CacheItem.CacheState.NONE;
        save();
    }

    private boolean download(String uri) {
        synchronized (this) {
            if (getCacheItem(uri).state != CacheItem.CacheState.QUEUED) {
                return getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED;
            }
        }
        String name = fileNameFor(uri);
        File folder = getExternalFilesDir(CACHE_FOLDER);
        File part = new File(folder, name + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (getCacheItem(uri).state != CacheItem.CacheState.QUEUED) {
                            throw new IOException("Cancelled");
                        }
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }
            synchronized (this) {
                if (getCacheItem(uri).state != CacheItem.CacheState.QUEUED) {
                    throw new IOException("Cancelled");
                }
                if (!part.renameTo(new File(folder, name))) {
                    throw new IOException("Could not keep " + name);
                }
                CacheItem item = itemFor(uri);
                item.fileName = name;
                item.downloaded = true;
                item.state = CacheItem.CacheState.DOWNLOADED;
                save();
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Download of " + uri + " failed: " + e.getMessage());
            part.delete();
            synchronized (this) {
                if (getCacheItem(uri).state == CacheItem.CacheState.QUEUED) {
                    setState(uri, CacheItem.CacheState.NONE);
                }
            }
            return false;
        }
    }

    private void send(PendingIntent playIntent) {
        if (playIntent != null) {
            try {
                playIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "Auto-play was cancelled", e);
            }
        }
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private JSONObject readIndex(String filename) {
        try (InputStream in = openFileInput(filename)) {
            return new JSONObject(Playlist.PlaylistLoader.readAll(in));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    /** Writes both indexes; the section's only once a screen has named it. */
    private void save() {
        try {
            JSONObject shared = new JSONObject();
            JSONObject section = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                shared.put(entry.getKey(), new JSONObject().put("fileName", item.fileName)
                        .put("downloaded", item.downloaded).put("position", item.position));
                section.put(entry.getKey(), new JSONObject().put("state", item.state.name()));
            }
            writeIndex(sharedCacheFile, shared);
            if (cacheFile != null) {
                writeIndex(cacheFile, section);
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Could not save the cache index", e);
        }
    }

    private void writeIndex(String filename, JSONObject index) throws IOException {
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(index.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
