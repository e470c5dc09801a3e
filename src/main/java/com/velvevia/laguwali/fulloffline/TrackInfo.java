package com.velvevia.laguwali.fulloffline;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {
    final String artist;
    final String title;
    final String album;

    TrackInfo(String artist, String title, String album) {
        this.artist = artist;
        this.title = title;
        this.album = album;
    }
}
