/*
 * Plays one location at a time with a single MediaPlayer: onStartCommand passes the EXTRA_LOCATION
 * of each ACTION_PLAY intent to play, which reuses the player for every new source, and onDestroy
 * releases it. The static playlist is written by onPlaylistLoaded and onPlaylistExpanded.
 */
package com.velvevia.laguwali.fulloffline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the location that ACTION_PLAY names, a file path or a URL, with a MediaPlayer.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.velvevia.laguwali.fulloffline.AudioService.action.PLAY";
    static final String EXTRA_LOCATION = "com.velvevia.laguwali.fulloffline.extra.LOCATION";

    /**
     * The playlist that the tracks are played from, as a playlist manager last loaded or expanded
     * it.
     */
    static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_LOCATION));
        }
        // If the process is killed, the service is not restarted with a null intent; playback
        // resumes only when a new ACTION_PLAY arrives.
        return START_NOT_STICKY;
    }

    private void play(String location) {
        // The first play creates the player; later ones call reset to return it to the idle state,
        // where setDataSource is allowed again.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(MediaPlayer::start);
        }
        else {
            player.reset();
        }
        try {
            // prepareAsync keeps the main thread free, and the prepared listener starts playback
            // once preparation completes.
            player.setDataSource(location);
            player.prepareAsync();
        }
        catch (IOException iox) {
            // The player stays without a source and nothing plays; the failure is only logged.
            Log.w("AudioService", "Unable to play " + location, iox);
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
