package com.velvevia.laguwali.fulloffline;

/**
 * The route chosen for a track: the location to play and whether it is the downloaded copy.
 */
final class AudioItemResult {
    final String location;
    final boolean downloaded;

    AudioItemResult(String location, boolean downloaded) {
        this.location = location;
        this.downloaded = downloaded;
    }
}
