/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus in a volatile field and also
 * in SharedPreferences, so the static is…() helpers can read progress through readStatus without
 * reaching a service instance. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which the expand and save actions read, so a load or a setCurrentPlaylist call
 * must come first. A cancel request is handled in onStartCommand on the main thread: it marks the
 * live loader and expander as cancelled, and the worker thread checks those marks after each
 * stage.
 */
package com.velvevia.laguwali.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Actions handled in onHandleIntent; ACTION_CANCEL also takes effect in onStartCommand before
     * it is queued.
     */
    private static final String ACTION_LOAD_PLAYLIST    = "com.velvevia.laguwali.fulloffline.Audioplayer_1586654440_7766b57226.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST  = "com.velvevia.laguwali.fulloffline.Audioplayer_1586654440_7766b57226.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST    = "com.velvevia.laguwali.fulloffline.Audioplayer_1586654440_7766b57226.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL           = "com.velvevia.laguwali.fulloffline.Audioplayer_1586654440_7766b57226.PlaylistManager.action.CANCEL";

    /**
     * Results are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them, and each one carries CATEGORY_DEFAULT.
     */
    static final String ACTION_PLAYLIST_LOADED      = "com.velvevia.laguwali.fulloffline.Audioplayer_1586654440_7766b57226.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED  = "com.velvevia.laguwali.fulloffline.Audioplayer_1586654440_7766b57226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED    = "com.velvevia.laguwali.fulloffline.Audioplayer_1586654440_7766b57226.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED       = "com.velvevia.laguwali.fulloffline.Audioplayer_1586654440_7766b57226.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR                = "com.velvevia.laguwali.fulloffline.Audioplayer_1586654440_7766b57226.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME      = "com.velvevia.laguwali.fulloffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID   = "com.velvevia.laguwali.fulloffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A value of 0 or less turns off the age check; if the extra is missing, onHandleIntent uses
     * one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvevia.laguwali.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Holds status.name(), so receivers can tell NOT_FOUND, STALE, ERROR_LOADING and the other
     * states apart.
     */
    private static final String EXTRA_STATUS = "com.velvevia.laguwali.fulloffline.PlaylistManager.extra.STATUS";

    /**
     * Ids of string-array resources that are read during expansion; the four arrays are passed to
     * the expander together.
     */
    static final String EXTRA_FILES_RES_ID  = "com.velvevia.laguwali.fulloffline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.velvevia.laguwali.fulloffline.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.velvevia.laguwali.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID    = "com.velvevia.laguwali.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvevia.laguwali.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file that holds the persisted status; getPrefsPrefix exposes it with a
     * trailing dot.
     */
    private static final String PREFS_NAME = "com.velvevia.laguwali.fulloffline.Audioplayer_1586654440_7766b57226.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance for as long as the process runs, and it is
     * shared with callers of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class sets it back to false, so after a cancel every later load or expand on
     * the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1586654440_7766b57226_PlaylistManager");
        // Only the field starts as UNKNOWN; nothing is written to preferences until the first
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null on every failure and leaves the reason in status: NOT_FOUND, STALE or
     * ERROR_LOADING. A cancel with no error returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Kept in a field so that onStartCommand and onDestroy can mark this load as cancelled.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Read before open, so the file's age is measured from when the load began, not
                // from after the file was opened.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasError()) {
                    return playlist;
                }

                long fileAgeMilliseconds = now - loader.timestamp;
                // Example: maxAge 86,400,000 ms (one day) and a file stamped 25 hours ago give an
                // age of 90,000,000, which is greater, so the result is STALE. A timestamp in the
                // future gives a negative age and is also STALE.
                if (maxAgeMilliseconds > 0 && (fileAgeMilliseconds < 0 || fileAgeMilliseconds > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears about the playlist before onHandleIntent sends its broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fnfx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // createLoadIntent passes 0 here, which turns off the staleness check; other callers
            // get the one-day default.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A null filename sends an error broadcast with no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // A cancel can arrive through any of these three flags while loading runs. If one
                // is set, the result is dropped and CANCELLED_LOADING is broadcast, even when a
                // playlist was read.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist == null) {
                        Intent loadPlaylistIntent = new Intent();
                        loadPlaylistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        loadPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
                        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadPlaylistIntent);
                    }
                    else {
                        Intent loadPlaylistIntent = new Intent();
                        loadPlaylistIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast, so receivers that call getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;
                        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                        loadPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadPlaylistIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // Copied into a local because setCurrentPlaylist can replace the static field during
            // expansion.
            final Playlist original = currentPlaylist;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = original.id;

            // All four ids must name string-array resources. getStringArray throws
            // Resources.NotFoundException for an id it cannot resolve, and nothing here catches
            // that.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, in which case savePlaylist later reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) ?
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

            // Checked before the expander is built, so a cancel that came earlier skips all
            // resource work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            }
            else if (original != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in a field before expanding, so a cancel that arrives during
                    // expansion can reach it.
                    expander = new Playlist.PlaylistExpander(original.id, original.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);

                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.description = original.description;
                        expander.imageUri = original.imageUri;

                        expander.author = original.author;
                        expander.basePath = original.basePath;

                        playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                    }
                }
            }

            // Cancellation is checked before the result, so a cancelled expansion never replaces
            // currentPlaylist even if expand returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Order: notify AudioService, replace currentPlaylist, broadcast, then optionally
                // save. The saved playlist is therefore the expanded one.
                AudioService.onPlaylistExpanded(playlist);

                Intent expandPlaylistIntent = new Intent();
                expandPlaylistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                expandPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;
                expandPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(expandPlaylistIntent);

                if (saveAfterExpanding) {
                    // The save runs after the EXPANDED broadcast, so receivers hear about the
                    // expansion even if saving fails. Status then moves on to SAVED or
                    // ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current; a null playlist ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so broadcasts only work after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save that is in progress can
        // finish writing.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Lets other code supply the playlist that the expand and save actions act on, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastError(String filename, String playlistId) {
        // Status is always included; filename and playlist id are added only when they are
        // non-null.
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Every failure (null playlist, null or empty filename, IOException) falls through to
        // ERROR_SAVING and an error broadcast; success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader with a writer for this playlist, so onDestroy's isWriting check
            // applies to it.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException iox) {
                    iox.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savePlaylistIntent = new Intent();
        savePlaylistIntent.setAction(ACTION_PLAYLIST_SAVED);
        savePlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savePlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savePlaylistIntent);
    }

    private void setStatus(PlaylistStatus status) {
        // Writes both the field and preferences; the field feeds broadcasts and preferences feed
        // readStatus.
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // afterwards sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getPrefsPrefix() {
        return PREFS_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted value, so they need no running service; the value is whatever was
     * written last, even by an earlier process.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 turns off the staleness check, so any existing file is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
