package com.melrolio.SelenaQuintanillaMusicaApp;

/** A track's tags as its file holds them; a tag the file lacks is null. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
