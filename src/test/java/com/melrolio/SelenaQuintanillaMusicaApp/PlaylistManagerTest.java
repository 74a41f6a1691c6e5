/*
 * Drives the playlist managers of ten sections through load, expand, save and cancel, as Android
 * runs an IntentService. Each manager is an IntentService subclass found by name. Its actions and
 * broadcasts carry the section's prefix, while extra keys share one prefix. Before each test, a
 * local receiver collects every reply in received, in arrival order. handle builds a service for
 * one intent, runs it on the test thread, then idles the main looper so queued broadcasts arrive
 * before received is read. saveSkeleton writes an empty playlist to the app's private files and
 * can backdate its timestamp.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The ten playlist managers' jobs, each run as Android runs an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are the same for every section; only action and broadcast names carry the
     * section.
     */
    private static final String EXTRA = "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (String section : new String[] {"507638", "507643", "507654", "507657", "507663", "507690",
                "508089", "508091", "508095", "508371"}) {
            managers.add(new Object[] {section});
        }
        return managers;
    }

    private final String section;
    private final String prefix;
    private final List<Intent> received = new ArrayList<>();
    private Application app;

    public PlaylistManagerTest(String section) {
        this.section = section;
        // For section 507638, LOAD becomes
        // "com.melrolio.SelenaQuintanillaMusicaApp.Audio507638.PlaylistManager.action.LOAD".
        this.prefix = "com.melrolio.SelenaQuintanillaMusicaApp.Audio" + section + ".PlaylistManager.";
    }

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Every category on an intent must appear in the filter, so listing CATEGORY_DEFAULT lets
        // replies that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends IntentService> managerClass() throws ClassNotFoundException {
        // The class name is package plus "Audio", the section and "_PlaylistManager"; a section
        // lacking that class fails with ClassNotFoundException.
        return (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName() + ".Audio" + section + "_PlaylistManager");
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private Intent load(String filename, long maxAgeMillis) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private void handle(Intent intent) throws Exception {
        Robolectric.buildIntentService(managerClass(), intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so without this idle, received
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String broadcast) {
        // Reads only the newest reply and fails if its action differs; with no reply at all,
        // get(-1) throws.
        Intent intent = received.get(received.size() - 1);
        assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private void saveSkeleton(String filename, long timestamp) throws Exception {
        // A playlist with an id and a folder but no tracks.
        Playlist skeleton = new Playlist.PlaylistExpander("Audio" + section, "Audio" + section + "/list").build();
        new Playlist.PlaylistLoader(skeleton).save(app, filename);
        // A timestamp of 0 keeps the one save wrote; any other value rewrites the JSON "timestamp"
        // field, so age checks can be tested.
        if (timestamp != 0) {
            JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(filename).toPath()), "UTF-8"));
            // MODE_PRIVATE overwrites the file instead of appending.
            try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
            }
        }
    }

    @Test
    public void expandsASectionsArraysSavesAndLoadsThemBack() throws Exception {
        saveSkeleton("skeleton.json", 0);
        handle(load("skeleton.json", 0));
        assertEquals("Audio" + section, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));

        // Every section expands with Audio508089's arrays, so each manager works on the same list,
        // which holds remote tracks.
        handle(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio508089_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio508089_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio508089_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio508089_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // received[0] is the load reply, so EXPANDED must come second and SAVED after it.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(1).getAction());
        last("PLAYLIST_SAVED");

        // A 60000 ms limit accepts a file saved moments before.
        handle(load("expanded.json", 60000));
        last("PLAYLIST_LOADED");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "expanded.json");
        Playlist loaded = loader.getPlaylist(app);
        String[] titles = app.getResources().getStringArray(R.array.Audio508089_track_titles);
        assertEquals(titles.length, loaded.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], loaded.getItem(i).title);
        }
        // The expand intent names no folder, so the saved list keeps the folder of the playlist
        // loaded before it.
        assertEquals("Audio" + section + "/list", loaded.folder);
        // The last entry of these arrays must be a live stream.
        assertTrue(loaded.getItem(titles.length - 1).type.isLiveStream());
    }

    @Test
    public void aMissingFileIsNotFound() throws Exception {
        handle(load("missing.json", 0));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        // The file is backdated by 2 days, 172800000 ms, against a 1-day limit of 86400000 ms, so
        // it is stale.
        saveSkeleton("old.json", System.currentTimeMillis() - 2 * 86400000L);
        handle(load("old.json", 86400000L));
        assertEquals(PlaylistStatus.STALE.name(), last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFileThatIsNoPlaylistIsNotLoaded() throws Exception {
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(load("broken.json", 0));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelledManagerLoadsNothing() throws Exception {
        saveSkeleton("skeleton.json", 0);
        IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(managerClass(), load("skeleton.json", 0)).create();
        // CANCEL arrives through onStartCommand, as a second intent would reach a running service,
        // before handleIntent runs the queued LOAD.
        manager.get().onStartCommand(intent("CANCEL"), 0, 1);
        manager.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelledExpansionIsReportedOnce() throws Exception {
        saveSkeleton("skeleton.json", 0);
        handle(load("skeleton.json", 0));
        IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(managerClass(), intent("EXPAND")).create();
        manager.get().onStartCommand(intent("CANCEL"), 0, 1);
        manager.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two replies, the earlier load and one ERROR, so a cancelled expansion sends
        // neither EXPANDED nor SAVED.
        assertEquals(2, received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void onlyListsWithRemoteTracksAreExpandable() {
        // 507638's arrays hold no remote track and 508089's do, so only the latter counts as
        // expandable.
        assertFalse(Playlist.isExpandable(app, R.array.Audio507638_track_types, R.array.Audio507638_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio508089_track_types, R.array.Audio508089_track_files));
    }
}
