/*
 * The player screen. onStart registers for playlist broadcasts, binds AudioCacheService and asks
 * AudioplayerPlaylistManager to load the playlist file. A NOT_LOADED broadcast leads
 * expandPlaylist to build the playlist from string arrays, while LOADED or EXPANDED copies the
 * current playlist's tracks into the grid. A tap hands the track to TrackRouter with the bound
 * cache. handleRouteSelected starts AudioService on the chosen location and records the current
 * item. Track info reads tags from a downloaded copy on a background thread behind a progress
 * dialog, with trackInfoRequestRunning allowing one request at a time. onStop undoes the
 * registration and the binding.
 */
package com.velvevia.laguwali.fulloffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist in a grid, a tap plays a track, and "Track info" shows its tags.
 */
public class AudioplayerActivity extends Activity {
    /**
     * The span count in portrait; ColumnGridLayoutManager adjusts it in landscape.
     */
    private static final int SPAN_COUNT = 3;

    /**
     * Package-visible. The track info dialog reads infoArtist through infoLocation each time it is
     * shown, and updateInfoDisplayTitle puts infoDisplayTitle on screen.
     */
    String infoDisplayTitle = "";
    String infoArtist = "";
    String infoTitle = "";
    String infoAlbum = "";
    String infoComment = "";
    String infoLocation = "";
    /**
     * Cleared whenever a new route is selected.
     */
    boolean infoAvailable;
    /**
     * Reset before each route call and shown as a toast if set when route returns, so only a
     * message set during route's synchronous part is shown.
     */
    String routeErrorMessage;

    /**
     * Set when a track info request starts and cleared by finishTrackInfoRequest. While it is
     * true, the menu item is disabled and a selection is ignored, so no second retriever starts.
     */
    private boolean trackInfoRequestRunning;
    private AudioItem currentItem;
    /**
     * Null until the service connects and again after onStop; TrackRouter and downloadedCopy
     * receive it as it is.
     */
    private AudioCacheApi cache;
    private TextView displayTitle;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((LocalBinder<AudioCacheApi>) binder).getService();
            // The active cache file is set as soon as the binding exists, before any tap can route
            // a track through it.
            cache.setActiveCache(getString(R.string.audio_cache_file));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means no saved playlist came back, so one is built from resources. Any
            // other action in the filter, LOADED or EXPANDED, replaces the grid's tracks.
            if (AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            }
            else {
                // Clearing first keeps repeated broadcasts from stacking copies of the list; the
                // whole list changes, hence notifyDataSetChanged.
                tracks.clear();
                tracks.addAll(AudioplayerPlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        displayTitle = findViewById(R.id.display_title);
        final RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        trackList.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load service is started, so its result broadcast cannot arrive
        // while no receiver is registered.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onStop() {
        // Mirrors onStart so each start and stop pair balances. cache is nulled here because
        // unbinding does not call onServiceDisconnected.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        cache = null;
        super.onStop();
    }

    /**
     * Builds the app's playlist from its string arrays, and saves it for the next start.
     */
    private void expandPlaylist() {
        final Playlist playlist = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
        playlist.basePath = getString(R.string.playlist_base_path);
        // The empty playlist with id, name and base path becomes current first. The intent then
        // names the four parallel arrays and the file, and asks for a save after expanding.
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        final Intent expand = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND_PLAYLIST, null, this, AudioplayerPlaylistManager.class);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_file));
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void onTrackClicked(AudioItem item) {
        // Cleared so that a message left over from an earlier tap is not shown again.
        routeErrorMessage = null;
        new TrackRouter(this, cache).route(item, new RouterCallback(this, item));
        if (routeErrorMessage != null) {
            Toast.makeText(this, routeErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static and given the activity. It starts playback, resets the info state for the new item,
     * shows its title and invalidates the menu so that Track info can become enabled.
     */
    static void handleRouteSelected(AudioplayerActivity activity, AudioItem item, AudioItemResult result) {
        final Intent play = new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class);
        play.putExtra(AudioService.EXTRA_LOCATION, result.location);
        activity.startService(play);
        activity.currentItem = item;
        activity.infoAvailable = false;
        activity.infoDisplayTitle = item.title;
        updateInfoDisplayTitle(activity);
        refreshOptionsMenu(activity);
    }

    static void finishTrackInfoRequest(AudioplayerActivity activity) {
        activity.trackInfoRequestRunning = false;
    }

    static void updateInfoDisplayTitle(AudioplayerActivity activity) {
        activity.displayTitle.setText(activity.infoDisplayTitle);
    }

    static void refreshOptionsMenu(AudioplayerActivity activity) {
        activity.invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_track_info, Menu.NONE, R.string.track_info);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enabled only with a current item and no request running.
        menu.findItem(R.id.menu_track_info).setEnabled(currentItem != null && !trackInfoRequestRunning);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The same condition as in onPrepareOptionsMenu is checked again; any other item goes to
        // the default handling.
        if (menuItem.getItemId() != R.id.menu_track_info || currentItem == null || trackInfoRequestRunning) {
            return super.onOptionsItemSelected(menuItem);
        }
        // Captured so the result belongs to the track that was current when the request started,
        // even if another track is played meanwhile.
        final AudioItem item = currentItem;
        trackInfoRequestRunning = true;
        refreshOptionsMenu(this);
        // Id 3 is the non-cancelable progress dialog built in onCreateDialog.
        showDialog(3);
        // Null when no downloaded copy exists, and then the fallback runs on the main thread.
        final String path = TrackRouter.downloadedCopy(cache, item.location);
        if (path == null) {
            // Only a downloaded copy can be read.
            new TrackInfoFallback(this, item).run();
            return true;
        }
        // AsyncTask.execute runs this on AsyncTask's default serial executor, off the main thread;
        // results return through runOnUiThread.
        AsyncTask.execute(() -> {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                final TrackInfo info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM));
                runOnUiThread(() -> new TrackInfoCallback(this, item).onResult(info));
            }
            catch (RuntimeException rx) {
                runOnUiThread(() -> {
                    finishTrackInfoRequest(this);
                    refreshOptionsMenu(this);
                    new TrackInfoFailure(this).run();
                });
            }
            finally {
                // The finally block releases the retriever on the success path and on the failure
                // path alike.
                try {
                    retriever.release();
                }
                catch (IOException iox) {
                    // Nothing is left to release.
                }
            }
        });
        return true;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a missing tag; the empty string keeps every TrackInfo
        // field non-null.
        return (value != null) ? value : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog builds each id once, and the activity reuses that dialog on later shows.
        // Id 3 is the progress dialog and id 2 is the info dialog.
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setCancelable(false);
            return progress;
        }
        if (id == 2) {
            final AlertDialog info = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage("")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Filled each time it is shown, from the fields of the request that showed it.
            info.setOnShowListener(dialog -> info.setMessage(getString(R.string.track_info_details,
                    infoArtist, infoTitle, infoAlbum, infoComment, infoLocation)));
            return info;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TextView view = new TextView(parent.getContext());
            // 16 dp converted to pixels, for example 32 px at density 2.0.
            final int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Set on every bind, because holders are recycled for other positions and must capture
            // this position's item.
            holder.itemView.setOnClickListener(view -> onTrackClicked(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
