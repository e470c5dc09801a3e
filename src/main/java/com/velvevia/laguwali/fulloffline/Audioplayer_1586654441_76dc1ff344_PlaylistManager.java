/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts that carry the filename, the playlist id or the
 * status name. Every status change goes through setStatus, which keeps it in the volatile status
 * field and also commits it to private shared preferences, so static readers such as
 * isLoadingOrExpanding can check progress from any component without a service instance. The
 * static loadedPlaylist passes results between jobs: a successful load or expand replaces it, and
 * expand and save read it, so an expand needs an earlier load. A cancel arrives through
 * onStartCommand on the main thread and reaches a running job through the volatile cancelled flag,
 * loader and expander.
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

//Can deal with one file at a time
public class Audioplayer_1586654441_76dc1ff344_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and kept after the service stops. It is null until a load succeeds
     * or setLoadedPlaylist is called, and an expand or save that finds it null ends in
     * ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist loadedPlaylist;

    public final static String PREFIX = "com.sampleapps.laguwali.fulloffline.Audioplayer_1586654441_76dc1ff344.PlaylistManager.";
    private final static String ACTION_LOAD = PREFIX + "action.LOAD";
    private final static String ACTION_SAVE = PREFIX + "action.SAVE";
    private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public final static String EXTRA_PREFIX = "com.sampleapps.laguwali.fulloffline.PlaylistManager.extra";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    public final static String BROADCAST_PREFIX = PREFIX + "broadcast.";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public final static String SHARED_PREF_ID = "com.sampleapps.laguwali.fulloffline.Audioplayer_1586654441_76dc1ff344.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile. The cancelled flag is only ever set to true, so once set it affects every
     * later load or expand handled by this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value given to setStatus. sendError and the not-loaded broadcast copy its
     * name into EXTRA_STATUS, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1586654441_76dc1ff344_PlaylistManager() {
        super("Audioplayer_1586654441_76dc1ff344_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit. A load
     * intent sent without that extra is limited to one day by onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1586654441_76dc1ff344_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1586654441_76dc1ff344_PlaylistManager.class);
        intent.putExtra(Audioplayer_1586654441_76dc1ff344_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1586654441_76dc1ff344_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); //Indefinitely
        return intent;
    }

    /**
     * Returns the playlist only when the file opens without error or cancel and is fresh enough,
     * and passes it to AudioService on the way. Every other path returns null and leaves a status
     * for onHandleIntent to report: STALE, NOT_FOUND, ERROR_LOADING, or LOADING on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the shared field before opening, so a cancel on the main thread can mark this
        // loader cancelled while it reads.
        loader = new Playlist.PlaylistFile();
        try {
            if (loader != null) {
                // The age is measured from just before open, so the time open itself takes is not
                // counted.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // On cancel no status is set here, so it stays LOADING from onHandleIntent; a file
                // that is not a playlist file ends as ERROR_LOADING. Either way null is returned.
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!(loader.isCancelled() || loader.hasError())) {
                    long creationTimeAgeMillisecs = now - loader.timestamp;
                    // A max age of zero or less accepts any timestamp. Otherwise the age must lie
                    // between 0 and maxAge, so a timestamp in the future counts as stale. Example:
                    // with a max age of one day (86,400,000 ms), a file written two hours ago has
                    // age 7,200,000 and is FRESH.
                    if (maxAgeMillisecs <= 0 || ((creationTimeAgeMillisecs >= 0) && (creationTimeAgeMillisecs <= maxAgeMillisecs))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**** STATIC FUNCTIONS *****/
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS)))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return Audioplayer_1586654441_76dc1ff344_PlaylistManager.PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it broadcasts PLAYLIST_SAVED
     * and returns early. Every other path, including an IOException from save, falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared loader field, where onDestroy can see the write; onDestroy does
            // not mark it cancelled while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(SHARED_PREF_ID, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit writes before it returns, so a component that reads the status right
                // after the following broadcast sees the new value.
                ed.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS. The filename and playlist id are added only
     * when they are non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);

    }

    /**** STATIC GETTERS ****/
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless status is SAVING, a read or write still in progress is marked cancelled before
        // the service is torn down. A running or pending expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting())
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports it while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel can come from onStartCommand, the loader or the expander. Any of
                    // them turns the result into CANCELLED_LOADING with an error broadcast, even
                    // if a playlist was read.
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before loadedPlaylist is checked, so a missing playlist
                // still passes through EXPANDING before it becomes ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = loadedPlaylist;
                String playListId;
                int filesResId, titlesResId, descResId, trackTypesResId;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    playListId = playlist.id;
                    // Each resource id defaults to 0, so callers must pass all four array ids.
                    // getStringArray throws Resources.NotFoundException for an id that names no
                    // array.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when the flag is set and the filename is not the empty
                    // string; savePlaylist checks the filename again.
                    boolean save = (!("".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the loaded playlist's id, name, description,
                                // album, artist and artwork. It is kept in the shared field so a
                                // cancel can reach it while it builds the new playlist from the
                                // four resource arrays.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = playlist.description;
                                    expander.album = playlist.album;
                                    expander.artist = playlist.artist;
                                    expander.artworkUri = playlist.artworkUri;
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                                }
                            }
                        }
                    }
                    // Checked after getResult, so a cancel that arrives during expand overrides a
                    // built playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playListId);
                    } else if (newPlaylist != null) {
                        // AudioService is told before the broadcast. loadedPlaylist is replaced so
                        // a later save or expand works on the expanded list, and the optional save
                        // then sends its own saved or error broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = newPlaylist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                        if (save)
                            savePlaylist(newPlaylist, saveFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playListId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports the outcome. With no loaded playlist
                // it ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Nothing to do here (handled in onStartCommand)
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
