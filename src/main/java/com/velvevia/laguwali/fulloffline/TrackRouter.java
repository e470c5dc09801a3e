package com.velvevia.laguwali.fulloffline;

import android.content.Context;

import java.io.File;

/**
 * Picks where a track plays from: its downloaded copy when the offline cache holds one, else its
 * own location while a network is up, asking the cache to download it for offline use.
 */
final class TrackRouter {

    interface Callback {
        void onRouteSelected(AudioItemResult result);

        void onError(String message, int code);
    }

    private final Context context;
    /**
     * Null while the cache service is not bound.
     */
    private final AudioCacheApi cache;

    TrackRouter(Context context, AudioCacheApi cache) {
        this.context = context;
        this.cache = cache;
    }

    /**
     * The path of the downloaded copy of location, or null where the cache holds none that still
     * exists.
     */
    static String downloadedCopy(AudioCacheApi cache, String location) {
        if (cache != null && cache.isDownloaded(location)) {
            final String path = cache.getPath(location);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    void route(AudioItem item, Callback callback) {
        if (item.location == null || item.location.length() == 0) {
            callback.onError(context.getString(R.string.route_error_no_location), -1);
            return;
        }
        final String copy = downloadedCopy(cache, item.location);
        if (copy != null) {
            callback.onRouteSelected(new AudioItemResult(copy, true));
        }
        else if (ConnectivityUtil.isAvailable()) {
            if (cache != null) {
                cache.download(item.location);
            }
            callback.onRouteSelected(new AudioItemResult(item.location, false));
        }
        else {
            callback.onError(context.getString(R.string.route_error_offline), -3);
        }
    }
}
