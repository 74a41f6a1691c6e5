/*
 * Runs on the IntentService worker thread, one intent at a time, with no state kept between
 * intents. onHandleIntent reads the track and the kind of sound from the intent. open then picks
 * where the bytes come from, record copies them into a new MediaStore entry, and the entry's URI
 * becomes the default for that kind. Success and failure both end in a local broadcast carrying
 * the type, so a listening screen hears the outcome either way.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it into the
 * shared folder for that kind of sound, records it in MediaStore and sets it as the default.
 * An asset track is copied from its playlist's folder, a remote file from its offline copy or,
 * without one, from its URL.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extras and broadcast actions are all built on this class-qualified prefix, keeping them
     * apart from other components' names.
     */
    private static final String PREFIX = "com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gives no item, so the check below turns it into an error broadcast
        // carrying type 0.
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        // Without the extra the kind of sound is TYPE_RINGTONE.
        int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE) : 0;
        try {
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("A live stream cannot be set as a sound");
            }
            Uri sound;
            // try-with-resources closes the source, whether it is an asset, a file or an HTTP
            // body, whether or not record succeeds.
            try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
                sound = record(item, in, type);
            }
            // The default is set only after record has written every byte, and not at all if it
            // threw.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET)
                    .putExtra(EXTRA_RINGTONE_TYPE, type));
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught along with IOException, so a refusal such as a
            // SecurityException from setting the default still reaches the screen as an error
            // broadcast; the message may be null.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR)
                    .putExtra(EXTRA_RINGTONE_TYPE, type).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    /** The track's bytes: an asset under its playlist's folder, or a remote file's offline copy, else its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset paths are relative to the playlist's folder when one is given: folder "a/b" and
        // uri "tone_1.wav" open "a/b/tone_1.wav", while a null or empty folder opens "tone_1.wav".
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // An offline copy kept by AudioCacheService is read before the network is tried.
        File copy = AudioCacheService.getOfflineCopy(this, item.uri);
        if (copy != null) {
            return new FileInputStream(copy);
        }
        // With no copy the URL is fetched directly; any reply but 200 disconnects and fails with
        // the code, as in "HTTP 404 for " followed by the uri.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Copies the track into the shared folder for its kind of sound, named after its title, and
     * records it in MediaStore as that kind of sound.
     */
    private Uri record(AudioItem item, InputStream in, int type) throws IOException {
        // Alarm and notification sounds each get their own shared folder; every other type,
        // TYPE_RINGTONE included, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String path = item.uri.replaceFirst("[?#].*$", "");
        int dot = path.lastIndexOf('.');
        // A null or empty title becomes "track"; any character other than letters, digits, space,
        // underscore and hyphen becomes an underscore, so "Bidi/Bom!" becomes "Bidi_Bom_".
        String title = item.title != null && item.title.length() > 0 ? item.title : "track";
        String name = title.replaceAll("[^A-Za-z0-9 _-]", "_") + (dot > path.lastIndexOf('/') ? path.substring(dot) : "");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The MIME type is guessed from the name's extension, so a name without a known one may
        // record a null type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Only the flag matching the requested type is true, and IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri sound;
        OutputStream out;
        // From Android Q the entry is inserted first, under a relative path, and the resolver
        // supplies the output stream. Before Q the file is opened directly in the public folder
        // and registered by its absolute DATA path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = sound != null ? getContentResolver().openOutputStream(sound) : null;
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File target = new File(dir, name);
            // A missing folder is created; if that fails, the copy stops before any file is opened
            // or any row is inserted.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Could not make " + dir);
            }
            // Before Q the stream is opened before the insert, so even when the insert returns
            // null the try below still closes it.
            out = new FileOutputStream(target);
            values.put(MediaStore.MediaColumns.DATA, target.getPath());
            sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getPath()), values);
        }
        // Both branches hand their stream to this try so that it is closed on every path; a null
        // entry or a null stream is reported as MediaStore not recording the name.
        try (OutputStream target = out) {
            if (sound == null || target == null) {
                throw new IOException("MediaStore did not record " + name);
            }
            // Copies in 16 KiB chunks until read returns -1.
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                target.write(buffer, 0, n);
            }
        }
        return sound;
    }
}
