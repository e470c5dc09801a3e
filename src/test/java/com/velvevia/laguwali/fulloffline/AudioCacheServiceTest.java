/*
 * Drives the offline audio cache service through its local binder and its start commands, against
 * a local track server, and checks the resulting files, item states and broadcasts. setUp binds a
 * new service on a new Host and records the suffix of each cache broadcast in arrival order, so
 * tests read the last entry to see the latest outcome. Calling setUp again inside a test stands
 * for a new process in which only saved files remain. Requests are followed by host.run so the
 * queued work finishes before the asserts.
 */
package com.velvevia.laguwali.fulloffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Broadcast actions share this prefix; the receiver keeps only the part after it, e.g.
     * "DOWNLOADED".
     */
    private static final String BROADCAST = "com.velvevia.laguwali.fulloffline.AudioCache.broadcast.";
    private static final String ACTION = "com.velvevia.laguwali.fulloffline.AudioCache.action.";

    private final List<String> broadcasts = new ArrayList<>();
    private Host host;
    private AudioCacheService service;
    private AudioCacheApi cache;
    private TrackServer server;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        host = new Host();
        service = host.service(AudioCacheService.class);
        // The unchecked cast relies on onBind returning a LocalBinder of AudioCacheApi, whose
        // getService gives the API the tests call.
        cache = ((LocalBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
        server = new TrackServer(0);
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Added so that broadcasts carrying the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Appended in arrival order, so broadcasts.get(size - 1) is the latest.
                broadcasts.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String download(String path) throws Exception {
        final String uri = server.uri(path);
        // download must accept the request; the transfer itself runs during host.run.
        assertTrue(cache.download(uri));
        host.run();
        return uri;
    }

    private void start(String action, String filename) throws Exception {
        // Calls onStartCommand directly with start id 1. The tests pass an empty or a null
        // filename as well as real names.
        service.onStartCommand(new Intent(ACTION + action).putExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME", filename), 0, 1);
        host.run();
    }

    @Test
    public void downloadLandsInTheCacheFolderOnce() throws Exception {
        final String uri = download("/laguwali/track01.mp3");
        final String path = cache.getPath(uri);
        assertTrue(path.startsWith(cache.getFolder()));
        // The stored file holds exactly the bytes the server sent.
        assertArrayEquals(TrackServer.AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals("DOWNLOADED", broadcasts.get(broadcasts.size() - 1));
        // No foreground notification is left once the download has ended.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // A second download starts none and leaves no downloading notification behind.
        assertTrue(cache.download(uri));
        host.run();
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Counts started intents aimed at a class whose name ends in FileDownloader: the first
        // download started one and the repeat started none.
        assertEquals(1, host.started.stream().filter(i -> i.getComponent().getClassName().endsWith("FileDownloader")).count());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        // The server answers this path with a page rather than audio, so the item ends in ERROR
        // and no file is left.
        final String uri = download("/laguwali/index.html");
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(uri).state);
        assertFalse(cache.isDownloaded(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertTrue(broadcasts.contains("ERROR"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final String uri = server.uri("/laguwali/slow.mp3");
        cache.download(uri);
        // deliverNext steps the queued work one item at a time so the cancel lands mid-transfer.
        // The order is: wait up to ten seconds for the server's first chunk, cancel, deliver the
        // cancel, then release the server.
        host.deliverNext();
        assertTrue(server.firstChunkSent.await(10, TimeUnit.SECONDS));
        cache.cancelDownload(uri);
        host.deliverNext();
        // Releasing the server only after the cancel is delivered keeps the transfer from
        // completing first.
        server.release.countDown();
        host.run();
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isDownloaded(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        final String uri = download("/laguwali/track02.mp3");
        final File file = new File(cache.getPath(uri));
        assertTrue(file.exists());
        assertTrue(cache.delete(uri));
        host.run();
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void savedCacheComesBackInANewProcess() throws Exception {
        cache.setActiveCache("songs");
        host.run();
        // No file of that name yet.
        assertEquals("ERROR", broadcasts.get(broadcasts.size() - 1));
        final String uri = download("/laguwali/track03.mp3");
        cache.setType(uri, 7);
        // An empty filename saves under the active name, which is why the file "songs" exists
        // afterwards.
        start("SAVE_CACHE", "");
        assertEquals("SAVED", broadcasts.get(broadcasts.size() - 1));
        assertTrue(host.app.getFileStreamPath("songs").exists());

        // A fresh service stands for a new process: the item is unknown until "songs" is loaded
        // again.
        setUp();
        assertFalse(cache.contains(uri));
        cache.setActiveCache("songs");
        host.run();
        assertEquals("LOADED", broadcasts.get(broadcasts.size() - 1));
        assertTrue(cache.isDownloaded(uri));
        // The type set before saving survives the save and load.
        assertEquals(7, cache.getItem(uri).type);
    }

    @Test
    public void itemsGatheredBeforeANameJoinTheLoadedFile() throws Exception {
        cache.setActiveCache("mine");
        cache.setType("http://example.invalid/old.mp3", 3);
        start("SAVE_CACHE", "");

        setUp();
        // Set on the new service before any file is named. After "mine" loads, both this item and
        // the saved one are present, and the next save writes type 9 into the file.
        cache.setType("http://example.invalid/pre.mp3", 9);
        cache.setActiveCache("mine");
        host.run();
        assertEquals("LOADED", broadcasts.get(broadcasts.size() - 1));
        assertTrue(cache.contains("http://example.invalid/old.mp3"));
        assertEquals(9, cache.getItem("http://example.invalid/pre.mp3").type);
        start("SAVE_CACHE", "");
        // AudioCacheLoader.read reads the file from storage, so this checks what was written
        // rather than the service's memory.
        assertEquals(9, AudioCacheLoader.read(host.app, "mine").getItem("http://example.invalid/pre.mp3").type);
    }

    @Test
    public void fileLoadedWhileAnotherIsActiveCanBeReloaded() throws Exception {
        cache.setActiveCache("b");
        cache.setType("http://example.invalid/b.mp3", 2);
        // Switching saves "b".
        cache.setActiveCache("a");
        host.run();
        // "b" is loaded while "a" is active, then made active again; a later LOAD_CACHE must still
        // go through.
        start("LOAD_CACHE", "b");
        cache.setActiveCache("b");
        host.run();
        // Cleared so the assert sees only the broadcasts of the LOAD_CACHE below, which sends a
        // null filename and is expected to give exactly one LOADED.
        broadcasts.clear();
        start("LOAD_CACHE", null);
        assertEquals(List.of("LOADED"), broadcasts);
    }

    @Test
    public void mergeTakesAnotherFilesItemsAndDeletesIt() throws Exception {
        cache.setActiveCache("other");
        cache.setType("http://example.invalid/b.mp3", 2, CacheItem.CacheItemState.READY);
        // Switching saves "other" under its own name.
        cache.setActiveCache("main");
        cache.setType("http://example.invalid/a.mp3", 1, CacheItem.CacheItemState.READY);
        host.run();
        assertTrue(host.app.getFileStreamPath("other").exists());
        // The items of "other" stay in its file and are absent from the active map until merged.
        assertFalse(cache.contains("http://example.invalid/b.mp3"));

        cache.mergeCache("other");
        host.run();
        assertTrue(cache.contains("http://example.invalid/a.mp3"));
        assertEquals(2, cache.getItem("http://example.invalid/b.mp3").type);
        // After the merge "a" is kept, "b" arrives with its type 2, and the file "other" is gone.
        assertFalse(host.app.getFileStreamPath("other").exists());
        // A merged file is never asked for again.
        cache.mergeCache("other");
        // getNextStartedService gives null when no service start is queued, so the second merge
        // issued none.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThere() throws Exception {
        cache.setActiveCache("first");
        host.run();
        final String uri = server.uri("/laguwali/track04.mp3");
        cache.download(uri);
        // Switching before host.run means the download finishes after "first" is no longer active.
        cache.setActiveCache("second");
        host.run();
        assertFalse(cache.contains(uri));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The finished download is recorded in the file "first", not in the active "second".
        final AudioCacheMap first = AudioCacheLoader.read(host.app, "first");
        assertTrue(first.isDownloaded(uri));
        assertTrue(new File(first.getPath(uri)).exists());
    }

    @Test
    public void mapEvictsTheLeastRecentlyUsedPastItsSize() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // A map of size 2 whose delete listener records "key success" for each evicted entry.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        new File(map.getFolder()).mkdirs();
        for (String key : new String[] {"http://h/a/x.mp3", "http://h/b/x.mp3"}) {
            map.setPath(key, map.createPath(key));
            assertTrue(new File(map.getPath(key)).createNewFile());
        }
        // Both URIs end in x.mp3, yet they get files of their own.
        assertFalse(map.getPath("http://h/a/x.mp3").equals(map.getPath("http://h/b/x.mp3")));
        final File b = new File(map.getPath("http://h/b/x.mp3"));
        // Reading a makes b the least recently used of the two entries.
        map.getItem("http://h/a/x.mp3");
        map.setState("http://h/c/y.mp3", CacheItem.CacheItemState.QUEUED);
        assertFalse(map.contains("http://h/b/x.mp3"));
        assertTrue(map.contains("http://h/a/x.mp3"));
        assertFalse(b.exists());
        assertEquals(List.of("http://h/b/x.mp3 true"), deleted);
    }
}
