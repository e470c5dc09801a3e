package com.velvevia.laguwali.fulloffline;

/**
 * Takes the result of a track info request.
 */
interface TrackInfoListener {
    void onResult(TrackInfo trackInfo);
}
