/*
 * Runs the player activity under Robolectric against a local track server and checks its behaviour
 * end to end. The playlist is expanded on first start and loaded from its saved file on the next.
 * A tapped track streams from its location and later plays from its downloaded copy, and track
 * info reads the copy's tags or falls back. A track with no location stores the route error, and
 * the landscape grid keeps its span count. setUp builds a new Host, starts the server and launches
 * the activity, and host.run after each action lets started services finish before the asserts.
 */
package com.velvevia.laguwali.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private Host host;
    private TrackServer server;
    private ActivityController<AudioplayerActivity> controller;
    private AudioplayerActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Serves the tracks where the app's base path setting points.
        server = new TrackServer(Uri.parse(host.app.getString(R.string.playlist_base_path)).getPort());
        start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        activity = controller.get();
        host.run();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.track_list);
    }

    /** Taps a track and plays what the tap chose; returns the location AudioService was given. */
    private String tap(int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
        // reduce((a, b) -> b) keeps the last play intent, the one this tap sent; get fails the
        // test if none was sent.
        final Intent play = host.started.stream().filter(i -> AudioService.ACTION_PLAY.equals(i.getAction())).reduce((a, b) -> b).get();
        // Reads AudioService's private field "player" by reflection to confirm playback started.
        final MediaPlayer player = ReflectionHelpers.getField(host.service(AudioService.class), "player");
        assertTrue(player.isPlaying());
        return play.getStringExtra(AudioService.EXTRA_LOCATION);
    }

    /** Asks for track info and closes the dialog it shows; returns the dialog's text. */
    private String trackInfo() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_track_info);
        host.run();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final String message = shadowOf(dialog).getMessage().toString();
        // The positive button closes the dialog before the next action.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        return message;
    }

    @Test
    public void firstStartExpandsThePlaylistAndTheNextLoadsIt() throws Exception {
        // Six tracks come from the expanded playlist, and the expansion also saved the file
        // "playlist".
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Morning Call", ((TextView) list().getChildAt(0)).getText());
        assertTrue(host.app.getFileStreamPath("playlist").exists());
        // Tearing the activity down and starting again on a new Host stands for the next launch.
        controller.pause().stop().destroy();

        host = new Host();
        start();
        assertEquals(6, list().getAdapter().getItemCount());
        // No expand intent is sent this time because the saved file supplies the list.
        assertFalse(host.started.stream().anyMatch(i -> AudioplayerPlaylistManager.ACTION_EXPAND_PLAYLIST.equals(i.getAction())));
    }

    @Test
    public void tapStreamsAndDownloadsThenPlaysTheDownloadedCopy() throws Exception {
        final String location = AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(1).location;
        // The first tap finds no downloaded copy, so it plays the track's own location and starts
        // the download.
        assertEquals(location, tap(1));
        assertEquals("Rain on the Roof", ((TextView) activity.findViewById(R.id.display_title)).getText());
        final AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isDownloaded(location));

        final String copy = tap(1);
        // The second tap finds the copy and plays its cache path.
        assertEquals(cache.getPath(location), copy);
        assertTrue(new File(copy).exists());
    }

    @Test
    public void trackInfoReadsTheDownloadedCopyOrFallsBack() throws Exception {
        final String location = tap(0);
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final String copy = cache.getPath(location);
        // The tags are keyed by the copy's path, so they appear only when track info reads the
        // downloaded file; album and comment stay empty.
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Velvevia");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Call (live)");
        assertEquals("Artist: Velvevia\nTitle: Morning Call (live)\nAlbum: \nComment: \nLocation: " + location, trackInfo());

        // Makes reading the copy throw, which gives the error toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(copy), new IllegalArgumentException());
        shadowOf(activity).clickMenuItem(R.id.menu_track_info);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // With no downloaded copy only the title and the location are shown; the failed request
        // has ended, so it can be asked for again.
        cache.delete(location);
        // With the copy deleted, track info has no file to read and shows empty tags followed by
        // the location.
        host.run();
        assertEquals("Artist: \nTitle: \nAlbum: \nComment: \nLocation: " + location, trackInfo());
    }

    @Test
    public void trackWithNoLocationShowsTheRouteError() {
        final AudioItem item = new AudioItem("Silence", "", "", "");
        // A null cache and an empty location take route's first branch with code -1, which
        // RouterCallback stores.
        new TrackRouter(activity, null).route(item, new RouterCallback(activity, item));
        assertEquals("This track has no location", activity.routeErrorMessage);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void landscapeGridKeepsThePortraitItemWidth() {
        // 1920 pixels wide and 1080 high: 5 spans come closest to the 360 of 3 spans in portrait.
        assertEquals(5, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
        // Attached again, the grid starts over from the portrait count.
        final RecyclerView list = list();
        // Removing and re-adding the list, then idling the main looper, runs its layout again; the
        // span count must still come out as 5.
        final ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
    }
}
