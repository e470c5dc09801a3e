/*
 * Checks the two playlist manager services by starting intents through Host, which delivers each
 * one and runs the worker threads, AsyncTasks and main looper until nothing is left, and then
 * compares the broadcasts the managers sent. setUp builds a fresh Host, clearing the static state
 * a test leaves behind, and then registers one local receiver for both managers' result actions.
 * The receiver cuts each broadcast to its last word and status. A test sets the current or loaded
 * playlist before it starts an expand or a save, because either one fails with no playlist set.
 */
package com.velvevia.laguwali.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The first manager's prefix is written out in full. Its actions are PREFIX + "action.X", and
     * its broadcasts are PREFIX + "broadcast.X".
     */
    private static final String PREFIX = "com.velvevia.laguwali.fulloffline.Audioplayer_1586654440_7766b57226.PlaylistManager.";
    private static final String SECOND = Audioplayer_1586654441_76dc1ff344_PlaylistManager.PREFIX;

    /** Each broadcast as its last word and, where it has one, its status: "PLAYLIST_NOT_LOADED NOT_FOUND". */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Each test builds a new Host, so no test sees another test's services, statics or receivers.
     */
    private Host host;

    @Before
    public void setUp() {
        // Host clears LocalBroadcastManager's instance. Registering before it is built would put
        // the receiver on an instance that is thrown away.
        host = new Host();
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
            filter.addAction(SECOND + "broadcast." + name);
        }
        // A filter matches an intent only if the filter holds every category the intent carries.
        // Without the default category, any broadcast carrying it would be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The first manager's status extra is named like EXTRA_FILENAME with FILENAME
                // swapped for STATUS. The second manager's status extra is tried when that one is
                // absent.
                String status = intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_FILENAME.replace("FILENAME", "STATUS"));
                if (status == null) {
                    status = intent.getStringExtra(Audioplayer_1586654441_76dc1ff344_PlaylistManager.EXTRA_STATUS);
                }
                final String action = intent.getAction();
                // For example, "...broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is
                // recorded as "PLAYLIST_NOT_LOADED NOT_FOUND", and a broadcast with no status is
                // recorded as its word alone.
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private static Playlist playlist() {
        final Playlist playlist = new Playlist("laguwali", "Laguwali");
        playlist.basePath = "http://tracks.invalid/base/";
        playlist.author = "Velvevia";
        return playlist;
    }

    /** The second manager's extras differ from the first's only in their prefix. */
    private static Intent expand(String action, String filename) {
        // For the first manager, removing "FILENAME" from EXTRA_FILENAME leaves its extra prefix.
        // For the second manager, EXTRA_PREFIX needs a dot added, so both give extra +
        // "FILES_RES_ID" and the like.
        final String extra = action.startsWith(SECOND) ? Audioplayer_1586654441_76dc1ff344_PlaylistManager.EXTRA_PREFIX + "."
                : AudioplayerPlaylistManager.EXTRA_FILENAME.replace("FILENAME", "");
        return new Intent(action)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "FILENAME", filename)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * setClass always targets the first manager and overrides any class already set. For that
     * reason, the second manager's intents are started directly, followed by host.run.
     */
    private void start(Intent intent) throws Exception {
        intent.setClass(host.app, AudioplayerPlaylistManager.class);
        host.app.startService(intent);
        host.run();
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesThem() throws Exception {
        // Expansion adds tracks to the current playlist, and it fails when none is set.
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist());
        start(expand(PREFIX + "action.EXPAND", "list"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // Expanding also hands the built playlist to AudioService.
        assertEquals(6, AudioService.playlist.tracks.size());
        final AudioItem first = AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(0);
        assertEquals("Morning Call", first.title);
        assertEquals("http://tracks.invalid/base/track01.mp3", first.location);
        assertEquals("Opening song", first.description);

        // Clearing the current playlist means the load below can only get the tracks by reading
        // the file "list".
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        start(AudioplayerPlaylistManager.createLoadIntent(host.app, "list"));
        assertEquals("PLAYLIST_LOADED", broadcasts.get(2));
        final Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals(6, loaded.tracks.size());
        assertEquals("Velvevia", loaded.author);
        assertEquals("Quiet Night", loaded.tracks.get(5).title);
        assertEquals("audio/mpeg", loaded.tracks.get(5).type);
        // A successful load hands the playlist it read to AudioService as well.
        assertEquals(loaded, AudioService.playlist);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        final Playlist playlist = playlist();
        playlist.tracks.add(new AudioItem("One", "http://tracks.invalid/one.mp3", null, null));
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        start(new Intent(PREFIX + "action.SAVE").putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "saved"));
        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(host.app, "saved");
        final Playlist read = file.readPlaylist(host.app);
        assertEquals("One", read.tracks.get(0).title);
        assertNull(read.tracks.get(0).description);
        // Saving stamps the file with the current time, so the stamp falls within the last minute.
        assertTrue(System.currentTimeMillis() - file.timestamp < 60_000);
    }

    @Test
    public void loadsThatFindNoFreshFileSayWhy() throws Exception {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist());
        start(new Intent(PREFIX + "action.SAVE").putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "old"));
        // The sleep makes the saved file older than the 10 ms maximum age passed below, so the
        // load reports STALE rather than loading it.
        Thread.sleep(20);
        start(AudioplayerPlaylistManager.createLoadIntent(host.app, "old")
                .putExtra("com.velvevia.laguwali.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 10L));
        start(AudioplayerPlaylistManager.createLoadIntent(host.app, "missing"));
        // An empty file name ends in an ERROR broadcast, while an unknown name gives NOT_FOUND.
        start(AudioplayerPlaylistManager.createLoadIntent(host.app, ""));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), broadcasts);
        // Expanding with no playlist set, and saving with none, fail.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        start(expand(PREFIX + "action.EXPAND", "list"));
        start(new Intent(PREFIX + "action.SAVE").putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "none"));
        // The first four broadcasts are the ones checked above.
        assertEquals(List.of("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), broadcasts.subList(4, 6));
        // A file that is not a playlist file ends the load as an error, not still loading.
        try (java.io.OutputStream out = host.app.openFileOutput("junk", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        start(AudioplayerPlaylistManager.createLoadIntent(host.app, "junk"));
        // This intent comes from the second manager's createLoadIntent, so it is not sent through
        // start, which would retarget it at the first manager.
        host.app.startService(Audioplayer_1586654441_76dc1ff344_PlaylistManager.createLoadIntent(host.app, "junk"));
        host.run();
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts.subList(6, 8));
        // The stored status is cleared after a failed load, so no check still reports loading.
        assertFalse(AudioplayerPlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(Audioplayer_1586654441_76dc1ff344_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void cancelEndsARunningJob() throws Exception {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist());
        Audioplayer_1586654441_76dc1ff344_PlaylistManager.setLoadedPlaylist(playlist());
        cancelExpansion(host.service(AudioplayerPlaylistManager.class), PREFIX);
        cancelExpansion(host.service(Audioplayer_1586654441_76dc1ff344_PlaylistManager.class), SECOND);
        assertEquals(List.of("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_EXPANDING"), broadcasts);
        // The cancelled expansions never reach their save, so "list" is never written.
        assertFalse(host.app.getFileStreamPath("list").exists());
    }

    /** The cancel reaches the manager while its expansion waits on the worker thread. */
    private void cancelExpansion(IntentService manager, String prefix) throws Exception {
        // Pausing the worker keeps EXPAND queued on it once deliverNext hands it over. host.run
        // then delivers CANCEL on the main thread before it idles the worker looper, so the cancel
        // arrives before the expansion runs.
        host.pause(manager);
        host.app.startService(expand(prefix + "action.EXPAND", "list").setClass(host.app, manager.getClass()));
        host.deliverNext();
        host.app.startService(new Intent(prefix + "action.CANCEL").setClass(host.app, manager.getClass()));
        host.run();
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        // The prefix minus its last character names the preferences file. commit writes
        // synchronously, so the static checks read the new value at once.
        final String prefs = AudioplayerPlaylistManager.getPrefsPrefix();
        // Each check must be true only for the statuses that its assertion lists and false for the
        // rest.
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.EXPANDING, PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            host.app.getSharedPreferences(prefs.substring(0, prefs.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            assertEquals(status == PlaylistStatus.EXPANDING, AudioplayerPlaylistManager.isExpanding(host.app));
            assertEquals(status == PlaylistStatus.EXPANDING || status == PlaylistStatus.LOADING, AudioplayerPlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING, AudioplayerPlaylistManager.isSavingOrExpanding(host.app));
        }
    }

    @Test
    public void secondManagerDoesTheSameThroughItsOwnActions() throws Exception {
        final Playlist playlist = playlist();
        // The album is set so the test can check that it survives the save and the load.
        playlist.album = "Album";
        Audioplayer_1586654441_76dc1ff344_PlaylistManager.setLoadedPlaylist(playlist);
        // The second manager is driven only through its own SECOND actions, with its class set
        // explicitly.
        host.app.startService(expand(SECOND + "action.EXPAND", "second").setClass(host.app, Audioplayer_1586654441_76dc1ff344_PlaylistManager.class));
        host.run();
        assertEquals(6, AudioService.playlist.tracks.size());
        Audioplayer_1586654441_76dc1ff344_PlaylistManager.setLoadedPlaylist(null);
        host.app.startService(Audioplayer_1586654441_76dc1ff344_PlaylistManager.createLoadIntent(host.app, "second"));
        host.run();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        final Playlist loaded = Audioplayer_1586654441_76dc1ff344_PlaylistManager.getLoadedPlaylist();
        assertEquals("Album", loaded.album);
        assertEquals("Quiet Night", loaded.tracks.get(5).title);
    }
}
