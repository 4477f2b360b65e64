/*
 * Immutable result of TrackProgressTask, which is handed to its callback's onResult.
 */
package com.norverex.dangdutorgen;

/**
 * Playback position of a track in milliseconds and the percent of it played.
 */
public class TrackProgress {
    public final long position;
    public final int percent;

    public TrackProgress(long position, int percent) {
        this.position = position;
        this.percent = percent;
    }
}
