/*
 * Immutable track tags. The constructor replaces a null tag with an empty string, so the fields
 * are never null.
 */
package com.norverex.dangdutorgen;

/**
 * Tags read from a track; a missing tag is empty.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
    }
}
