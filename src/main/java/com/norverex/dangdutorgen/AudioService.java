/*
 * Both callbacks write the same volatile field, so the later call wins and other threads see it.
 */
package com.norverex.dangdutorgen;

/**
 * Keeps the playlist the playlist managers last handed over, for playback.
 */
public class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
