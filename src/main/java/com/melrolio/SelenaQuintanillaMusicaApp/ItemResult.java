package com.melrolio.SelenaQuintanillaMusicaApp;

/**
 * A live stream's status as its SHOUTcast server publishes it. A status other than 0 means the
 * stream is on the air.
 */
public class ItemResult {

    private static final ItemResult EMPTY = new ItemResult();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** No status: what a stream whose server cannot be read shows. */
    public static ItemResult empty() {
        return EMPTY;
    }

    /** The song on the air, or "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
