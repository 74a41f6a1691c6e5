package com.melrolio.SelenaQuintanillaMusicaApp;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A section's list of tracks. Rows keep the order the tracks were given in; shuffling changes only
 * the order that next and previous walk through. The current index is a row position, or -1 when
 * there is no current track.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where a playlist came from: AUTOMATIC lists are built from a section's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * What moves the playlist on: MANUAL is the user's next button, AUTOMATIC the end of a track.
     * Repeating one track holds the current track only against AUTOMATIC.
     */
    public enum PlaylistTrigger { MANUAL, AUTOMATIC }

    /** The class name of the screen that owns the list; two builds with one id are one list. */
    public String id;
    /** The asset folder that asset tracks are opened from, e.g. "Audio507638/playlist_1". */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state while this list was last shown, kept across a screen's restart. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public String description;
    public String author;
    public String image;
    public String link;
    public String copyright;
    public String genre;
    public String album;
    public String metadata;
    public String audioUsername;
    public String audioPassword;
    public String fileBase;
    public String baseUrl;
    public String format;

    private List<AudioItem> items = new ArrayList<>();
    /** order.get(step) is the row played at that step of the play order. */
    private List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    Playlist() {
    }

    /** Copies the identity, the modes and the descriptive fields of another playlist. */
    Playlist(Playlist from) {
        id = from.id;
        folder = from.folder;
        source = from.source;
        repeatMode = from.repeatMode;
        shuffleMode = from.shuffleMode;
        playbackState = from.playbackState;
        description = from.description;
        author = from.author;
        image = from.image;
        link = from.link;
        copyright = from.copyright;
        genre = from.genre;
        album = from.album;
        metadata = from.metadata;
        audioUsername = from.audioUsername;
        audioPassword = from.audioPassword;
        fileBase = from.fileBase;
        baseUrl = from.baseUrl;
        format = from.format;
    }

    /**
     * Whether a section's list is built and saved in the background by its playlist manager, and
     * refreshed on request, rather than built at once: true when any track is a remote file or a
     * live stream, whose list is worth keeping between starts.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare their list with the service's. A playlist holds no
     * shared state, so there is nothing to bring in line.
     */
    public static void checkConsistency() {
    }

    void addItem(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at a row, or null when the row does not exist. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order and returns it, or returns null and stays where it
     * is at the end of a list that does not repeat. Repeating one track stays on it when a track
     * ends, and moves on when the user asks.
     */
    public AudioItem next(PlaylistTrigger trigger) {
        if (items.isEmpty()) {
            return null;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == PlaylistTrigger.AUTOMATIC && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        int step = playOrder().indexOf(currentIndex) + 1;
        if (step >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            step = 0;
        }
        currentIndex = playOrder().get(step);
        return getCurrentItem();
    }

    /**
     * Moves to the previous track of the play order and returns it, wrapping to the last track only
     * when the whole list repeats; at the start of any other list it returns null and stays.
     */
    public AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        int step = playOrder().indexOf(currentIndex) - 1;
        if (step < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) {
                return null;
            }
            step = items.size() - 1;
        }
        currentIndex = playOrder().get(step);
        return getCurrentItem();
    }

    /**
     * Draws a new random play order that starts with the current track, so the track that is
     * playing stays current and every other track follows once.
     */
    public void shuffle() {
        Collections.shuffle(order);
        if (order.remove(Integer.valueOf(currentIndex))) {
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            rows.add(i);
        }
        return rows;
    }

    /** Two builds of one section's list are the same playlist: they share the id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether the other object is this very playlist instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Whether both lists would play their tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        return this == other || (other != null && shuffleMode == other.shuffleMode && playOrder().equals(other.playOrder()));
    }

    /**
     * Builds a playlist from a section's four string arrays: files, titles, descriptions and track
     * types, one entry per track. A manager's expander runs on a worker thread and may be
     * cancelled from another thread at any point; build then stops and returns null.
     */
    public static class PlaylistExpander extends Playlist {

        private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        private volatile ExpanderState state = ExpanderState.PENDING;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        /** An expander for a screen, which sets the id, folder and modes before building. */
        public PlaylistExpander(Context context) {
        }

        /** An expander for a list that keeps the given id and folder. */
        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public Playlist build() {
            synchronized (this) {
                if (state == ExpanderState.CANCELLED) {
                    return null;
                }
                state = ExpanderState.RUNNING;
            }
            Playlist playlist = new Playlist(this);
            for (int i = 0; i < files.length; i++) {
                if (state == ExpanderState.CANCELLED) {
                    return null;
                }
                playlist.addItem(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromName(entry(trackTypes, i))));
            }
            playlist.setCurrentIndex(playlist.size() > 0 ? 0 : -1);
            synchronized (this) {
                if (state == ExpanderState.CANCELLED) {
                    return null;
                }
                state = ExpanderState.DONE;
            }
            return playlist;
        }

        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : null;
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Saves a playlist to a file in the app's internal storage and loads it back. The file is a
     * JSON object holding the time of the save, the list's fields and its tracks. A file that
     * cannot be read as such a playlist leaves the loader FAILED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Written by the managers' cancel from another thread. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                text = readAll(in);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
                finish(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Could not save playlist " + filename, e);
            }
        }

        /** The playlist this loader saved or loaded. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private synchronized boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("image", playlist.image);
            json.put("link", playlist.link);
            json.put("copyright", playlist.copyright);
            json.put("genre", playlist.genre);
            json.put("album", playlist.album);
            json.put("metadata", playlist.metadata);
            json.put("audioUsername", playlist.audioUsername);
            json.put("audioPassword", playlist.audioPassword);
            json.put("fileBase", playlist.fileBase);
            json.put("baseUrl", playlist.baseUrl);
            json.put("format", playlist.format);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type.name())
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year));
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.folder = text(json, "folder");
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.image = text(json, "image");
            playlist.link = text(json, "link");
            playlist.copyright = text(json, "copyright");
            playlist.genre = text(json, "genre");
            playlist.album = text(json, "album");
            playlist.metadata = text(json, "metadata");
            playlist.audioUsername = text(json, "audioUsername");
            playlist.audioPassword = text(json, "audioPassword");
            playlist.fileBase = text(json, "fileBase");
            playlist.baseUrl = text(json, "baseUrl");
            playlist.format = text(json, "format");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"),
                        text(entry, "description"), AudioItem.TrackType.valueOf(entry.getString("type")));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.year = text(entry, "year");
                playlist.addItem(item);
            }
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        /** A string member of a JSON object, or null where the object has none. */
        private static String text(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
