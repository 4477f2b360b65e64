/*
 * Holds one playlist track's title, description, source and type, as the player screen's
 * showTracks builds them.
 */
package com.norverex.dangdutorgen;

/**
 * A track of the playlist as the player screen shows it.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String file;
    public final String type;
    /** the progress last looked up for the track, null until then */
    TrackProgress progress;

    /**
     * file is also the key the player screen hands to the audio cache.
     */
    public AudioItem(String title, String description, String file, String type) {
        this.title = title;
        this.description = description;
        this.file = file;
        this.type = type;
    }
}
