package com.velvevia.laguwali.fulloffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The host's part that Robolectric leaves undone, for a new process of the app: Robolectric only
 * records the services the app starts and binds. This creates each service once, binds
 * AudioCacheService, delivers each start to its service, runs the services' worker threads, the
 * AsyncTasks and the main looper until nothing is left, and lets MediaPlayer play any source.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> started = new ArrayList<>();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private int startId;

    Host() {
        // A new process holds none of the last one's static state.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1586654441_76dc1ff344_PlaylistManager.setLoadedPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    /**
     * Hands the next intent the app started to its service, on the main thread as Android does.
     */
    boolean deliverNext() throws ClassNotFoundException {
        final Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        // Robolectric records each bindService among the started services too; the app starts
        // AudioCacheService only with an action.
        if (intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
            return true;
        }
        started.add(intent);
        service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        return true;
    }

    void pause(IntentService service) {
        shadowOf(workerLooper(service)).pause();
    }

    void run() throws Exception {
        do {
            idle();
            while (deliverNext()) {
                idle();
            }
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    shadowOf(workerLooper(service)).idle();
                }
            }
            idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * Waits for the AsyncTasks started so far, then runs the main looper.
     */
    private static void idle() throws Exception {
        final FutureTask<Void> sentinel = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(sentinel);
        sentinel.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Looper workerLooper(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }
}
