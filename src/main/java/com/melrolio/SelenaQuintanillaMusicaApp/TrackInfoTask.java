package com.melrolio.SelenaQuintanillaMusicaApp;

import android.os.AsyncTask;

/**
 * A task that fetches what the track-info dialog shows. Its result reaches its listener on the
 * main thread, and never once the task has been cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
