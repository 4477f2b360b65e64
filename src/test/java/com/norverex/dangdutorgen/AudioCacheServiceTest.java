/*
 * Drives AudioCacheService under Robolectric. Each test binds a client, then talks to the service
 * directly or through started intents and waits on the broadcasts it sends, both local ones and
 * the global autoplay broadcast. A receiver registered in bind collects every matching intent into
 * received. awaitBroadcast takes out the first intent matching an action and an optional file
 * name, so each wait consumes its broadcast. Download tests run a loopback HttpServer whose paths
 * give a normal track, an HTML page, a 404 and a slow stream, and count hits to show when a fetch
 * really happened.
 */
package com.norverex.dangdutorgen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes completed with an action or extra name. The test builds intents from these strings,
     * so they must match what the service and FileDownloader use.
     */
    static final String BROADCAST = "com.norverex.dangdutorgen.AudioCache.broadcast.";
    static final String EXTRA = "com.norverex.dangdutorgen.extra.";

    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver's onReceive and drained by awaitBroadcast; an action missing from the
     * filter below never reaches this list.
     */
    final List<Intent> received = new ArrayList<>();
    final Host host = new Host();
    /**
     * Set in onServiceConnected; bind waits until it is non-null, so every test starts with a
     * connected client.
     */
    AudioCacheControl client;

    @Before
    public void bind() {
        // the registry is static and outlives each test's application
        for (String name : new String[] {"idx", "second", "old", "current", "other", "dl"}) {
            // Any new index name a test uses has to be added to this list, or its map can carry
            // over into the next test.
            AudioCacheService.putCacheMap(name, null);
        }
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The service's own actions plus the FileDownloader ERROR and AudioCacheLoader LOADED
        // actions, which some tests wait on directly.
        for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
            "DELETED", "ERROR", "LOADED", "CANCELLED", "SAVED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addAction("com.norverex.dangdutorgen.FileDownloader.broadcast.ERROR");
        filter.addAction("com.norverex.dangdutorgen.AudioCacheLoader.broadcast.LOADED");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The autoplay PendingIntent sends an ordinary global broadcast, not a local one, so the
        // same receiver is also registered on the context for that action.
        context.registerReceiver(receiver, new IntentFilter("autoplay"));
        host.service(AudioCacheService.class);
        context.bindService(new Intent(context, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast relies on the service returning a ServiceBinder from onBind; the client
                // is then the service object itself.
                client = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.until(() -> client != null);
    }

    @After
    public void destroy() {
        host.destroy();
        // server is non-null only in tests that called server(). stop(0) closes it at once instead
        // of waiting for exchanges still open, such as the slow track.
        if (server != null) server.stop(0);
    }

    /**
     * The body of every normal track. downloadsTrackIntoCacheAndAutoplays sets one byte so that
     * the byte-for-byte comparison would catch a file of zeros.
     */
    static final byte[] BODY = new byte[20000];
    HttpServer server;
    /**
     * Counts requests answered with a body, which is every path except /missing.mp3.
     */
    final AtomicInteger hits = new AtomicInteger();

    /** an HTTP server on 127.0.0.1 with a track, an HTML page, a missing file and a slow track */
    String server() throws IOException {
        // Port 0 lets the system pick a free port, and the returned base URL carries it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Answered before hits is incremented, with length -1 meaning no body, so the 404 case
            // adds no hit.
            if (path.equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            hits.incrementAndGet();
            // /page.mp3 is served as HTML so that a download can be seen rejected on its type;
            // every other path is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean slow = path.equals("/slow.mp3");
            // The slow track declares 1000 chunks of 1000 bytes sent 10 ms apart, so a full
            // transfer takes at least ten seconds and a cancel lands while bytes are still
            // arriving.
            exchange.sendResponseHeaders(200, slow ? 1000 * 1000 : BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; slow && i < 1000; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(10);
                }
                if (!slow) out.write(BODY);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    Intent awaitBroadcast(String action) {
        return awaitBroadcast(action, null);
    }

    /** waits for the action, for that file name when one is given */
    Intent awaitBroadcast(String action, String filename) {
        java.util.function.Predicate<Intent> match = intent -> action.equals(intent.getAction())
            && (filename == null || filename.equals(intent.getStringExtra(EXTRA + "FILENAME")));
        host.until(() -> received.stream().anyMatch(match));
        Intent found = received.stream().filter(match).findFirst().get();
        // Removing the match means a second wait for the same action needs a second broadcast,
        // which writeIndex relies on for its two SAVED waits.
        received.remove(found);
        return found;
    }

    PendingIntent autoplayIntent() {
        // Sends the plain autoplay action that bind's context receiver listens for; FLAG_IMMUTABLE
        // keeps the sender from filling in extras.
        return PendingIntent.getBroadcast(context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    void startCache(String action, String filename, boolean onlyIfChanged) {
        // An explicit intent for the named AudioCache action with FILENAME and ONLY_IF_CHANGED; a
        // null filename leaves FILENAME null.
        context.startService(new Intent("com.norverex.dangdutorgen.AudioCache.action." + action, null,
            context, AudioCacheService.class).putExtra(EXTRA + "FILENAME", filename)
            .putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged));
        host.deliver();
    }

    /** makes an index file holding the key cached, under its own name, then leaves it */
    void writeIndex(String name, String key) {
        // Marks the key cached and downloaded while name is current, then saves.
        client.setCurrentFile(name);
        client.setItemCached(key, true);
        client.setItemStatus(key, CacheItem.Status.DOWNLOADED);
        startCache("SAVE_CACHE", null, true);
        awaitBroadcast(BROADCAST + "SAVED", name);
        // Switching away produces a second SAVED for name, which is awaited here so it can't be
        // mistaken for a later save.
        client.setCurrentFile("current");
        awaitBroadcast(BROADCAST + "SAVED", name);
        // Drops the in-memory map for name, so a later switch or merge has to read the file
        // written here.
        AudioCacheService.putCacheMap(name, null);
    }

    @Test
    public void boundClientReadsAndSetsItems() throws Exception {
        client.setItemStatus("k", CacheItem.Status.QUEUED);
        // Each status setter announces a STATUS_CHANGE carrying the status name as STATUS and the
        // key as FILE.
        Intent change = awaitBroadcast(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", change.getStringExtra(EXTRA + "FILE"));
        client.setItemProgressStatus("k", 50, CacheItem.Status.DOWNLOADING);
        assertEquals("DOWNLOADING", awaitBroadcast(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        // setItemProgress is checked through getItem only; no broadcast is awaited for it.
        client.setItemProgress("k", 60);
        assertEquals(60, client.getItem("k").progress);
        assertTrue(client.hasItem("k"));
        assertFalse(client.hasItem("other"));
        // A status alone does not mark an item cached; setItemCached does.
        assertFalse(client.isCached("k"));
        client.setItemCached("k", true);
        assertTrue(client.isCached("k"));
        File file = new File(client.getFilePath("k"));
        // The item's file lies directly in the cache directory.
        assertEquals(client.getCacheDirectory(), file.getParent());
        // The detail is empty while the file is missing; once 12 bytes are written, it mentions
        // the size.
        assertEquals("", client.getItemDetail("k"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[12]);
        assertTrue(client.getItemDetail("k").contains("12 bytes"));
    }

    @Test
    public void indexIsSavedOnlyIfChangedAndLoadedBackOnSwitch() {
        writeIndex("idx", "a");
        assertTrue(context.getFileStreamPath("idx").exists());
        // nothing changed since the last save: ONLY_IF_CHANGED starts no saver
        startCache("SAVE_CACHE", "current", true);
        // null here means the SAVE_CACHE intent led to no further service start.
        assertNull(shadowOf(context).peekNextStartedService());
        // a isn't cached in current, because writeIndex left idx and dropped its map.
        assertFalse(client.isCached("a"));
        client.setCurrentFile("idx");
        // Switching to idx reads it back from its file and announces LOADED for it.
        awaitBroadcast(BROADCAST + "LOADED", "idx");
        assertTrue(client.isCached("a"));
        // a LOADED for a file that is not the current one registers it and changes nothing else
        awaitBroadcast(BROADCAST + "SAVED", "current");
        // LOAD_CACHE for current, which isn't the current file, ends with the loader's own LOADED;
        // the check below finds no service-level LOADED, and a stays cached.
        startCache("LOAD_CACHE", "current", false);
        awaitBroadcast("com.norverex.dangdutorgen.AudioCacheLoader.broadcast.LOADED", "current");
        assertTrue(received.stream().noneMatch(intent -> intent.getAction().equals(BROADCAST + "LOADED")));
        assertTrue(client.isCached("a"));
    }

    @Test
    public void oldIndexIsMergedAndDeleted() {
        writeIndex("old", "b");
        // Loads old into the current index, then deletes its file and registry entry; the file is
        // awaited separately because it goes after LOADED.
        client.mergeAndDeleteFile("old");
        awaitBroadcast(BROADCAST + "LOADED", "old");
        assertTrue(client.isCached("b"));
        host.until(() -> !context.getFileStreamPath("old").exists());
        assertNull(AudioCacheService.getCacheMap("old"));
        // flagged: not asked for again, and a missing file is flagged in merge mode too
        client.mergeAndDeleteFile("old");
        client.mergeAndDeleteFile("missing");
        host.deliver();
        // The missing file is recorded as notfound_missing in the AudioCacheService preferences;
        // once that key is there, another merge request starts no service.
        host.until(() -> context.getSharedPreferences("AudioCacheService", 0).contains("notfound_missing"));
        client.mergeAndDeleteFile("missing");
        assertNull(shadowOf(context).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherIndexIsRecordedThere() throws Exception {
        client.setCurrentFile("current");
        // Fakes FileDownloader's DOWNLOADED for a download made for index other while current is
        // active; no HTTP transfer takes place.
        Intent downloaded = new Intent("com.norverex.dangdutorgen.FileDownloader.broadcast.DOWNLOADED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA + "FROM_URI", "http://127.0.0.1/t.mp3").putExtra(EXTRA + "TO_PATH", "/tmp/t.mp3")
            .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other").putExtra(EXTRA + "AUTOPLAY", true)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent());
        LocalBroadcastManager.getInstance(context).sendBroadcast(downloaded);
        // The service re-announces the download as its own DOWNLOADED with the same FROM_URI, and
        // fires the autoplay intent because AUTOPLAY is true.
        Intent announced = awaitBroadcast(BROADCAST + "DOWNLOADED");
        assertEquals("http://127.0.0.1/t.mp3", announced.getStringExtra(EXTRA + "FROM_URI"));
        awaitBroadcast("autoplay");
        // The key is recorded in other's index as read back by AudioCacheMap.load, while the
        // current index gains no item for it.
        assertTrue(AudioCacheMap.load(context, "other", 10).isCached("http://127.0.0.1/t.mp3"));
        assertFalse(client.hasItem("http://127.0.0.1/t.mp3"));
    }

    @Test
    public void itemsPastCapacityEvictTheLeastRecentlyUsedFile() throws Exception {
        // first gets a real empty file so that its eviction can be seen as a deletion.
        File file = new File(client.getFilePath("first"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        client.setItemCached("first", true);
        client.setItemStatus("second", CacheItem.Status.READY);
        // Reading first makes it more recent than second. With capacity 3: first, second, k0 and
        // k1 are one item too many, so second goes. last then pushes out first, whose file is
        // deleted and announced.
        client.getItem("first");
        for (int i = 0; i < AudioCacheService.getCacheCapacity() - 1; i++) client.setItemStatus("k" + i, CacheItem.Status.READY);
        assertFalse(client.hasItem("second"));
        assertTrue(client.hasItem("first"));
        client.setItemStatus("last", CacheItem.Status.READY);
        Intent deleted = awaitBroadcast(BROADCAST + "DELETED");
        assertEquals("first", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
    }

    @Test
    public void downloadsTrackIntoCacheAndAutoplays() throws Exception {
        // One non-zero byte, so the comparison below can tell the body from an empty or zeroed
        // file.
        BODY[7] = 7;
        String url = server() + "/track.mp3";
        // A started DOWNLOAD intent, not the client, begins this transfer; the test expects
        // DOWNLOADING, then DOWNLOADED, then the autoplay broadcast.
        context.startService(new Intent("com.norverex.dangdutorgen.AudioCache.action.DOWNLOAD", null, context,
            AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent()));
        awaitBroadcast(BROADCAST + "DOWNLOADING");
        assertEquals(url, awaitBroadcast(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        awaitBroadcast("autoplay");
        assertTrue(client.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, client.getItem(url).status);
        assertArrayEquals(BODY, Files.readAllBytes(new File(client.getFilePath(url)).toPath()));
        // The service's shadow reports its foreground state as stopped once the download has
        // ended.
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
        // a cached item whose file is there is not fetched again, unless forced
        assertTrue(client.startDownload(url));
        awaitBroadcast(BROADCAST + "ALREADY_IN_CACHE");
        // and leaves no download notification behind
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
        // The forced case: a second DOWNLOADED and hits at 2 show a real second fetch, while the
        // ALREADY_IN_CACHE call added none.
        assertTrue(client.queueDownload(url, true, false, null));
        awaitBroadcast(BROADCAST + "DOWNLOADED");
        assertEquals(2, hits.get());
    }

    @Test
    public void rejectedTypeAndHttpErrorLeaveNoFile() throws Exception {
        String base = server();
        // Both paths fail in FileDownloader before the rename: the HTML type is refused and the
        // 404 throws. The ERROR message therefore names text/html or 404, the service marks the
        // item ERROR, and neither the file nor its .part remains.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String url = base + path;
            assertTrue(client.startDownload(url));
            Intent error = awaitBroadcast("com.norverex.dangdutorgen.FileDownloader.broadcast.ERROR");
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(path.equals("/page.mp3") ? "text/html" : "404"));
            awaitBroadcast(BROADCAST + "ERROR");
            assertEquals(CacheItem.Status.ERROR, client.getItem(url).status);
            assertFalse(new File(client.getFilePath(url)).exists());
            assertFalse(new File(client.getFilePath(url) + ".part").exists());
        }
    }

    @Test
    public void cancelStopsTheTransferAndRemovesThePartialFile() throws Exception {
        String url = server() + "/slow.mp3";
        File part = new File(client.getFilePath(url) + ".part");
        client.startDownload(url);
        awaitBroadcast(BROADCAST + "DOWNLOADING");
        // Waiting until the .part file has bytes makes sure the cancel reaches the copy loop
        // rather than a queued request.
        host.until(() -> part.length() > 0);
        // The downloader sees the cancel before its next read, deletes the .part file and
        // broadcasts CANCELLED, which the service turns into the item's CANCELLED status.
        client.cancelDownload(url);
        host.until(() -> client.getItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(part.exists());
        assertFalse(new File(client.getFilePath(url)).exists());
        // One hit and an empty cache directory show that the cancel neither restarted the fetch
        // nor left any file behind.
        assertTrue(hits.get() == 1 && part.getParentFile().list().length == 0);
    }

    @Test
    public void cachedFileIsDeletedWithoutNetwork() throws Exception {
        // With no active network, the DELETE below still removes the local file and announces
        // DELETED.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String key = "http://127.0.0.1/cached.mp3";
        File file = new File(client.getFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        client.setItemCached(key, true);
        context.startService(new Intent("com.norverex.dangdutorgen.AudioCache.action.DELETE", null, context,
            AudioCacheService.class).putExtra(EXTRA + "FROM_URI", key));
        assertEquals(key, awaitBroadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(client.isCached(key));
        // a file already gone: uncached at once, and nothing left to delete after that
        client.setItemCached("gone", true);
        // deleteCachedFile returns true while the key is cached, even with no file, and false once
        // nothing is cached under it.
        assertTrue(client.deleteCachedFile("gone"));
        assertFalse(client.isCached("gone"));
        assertFalse(client.deleteCachedFile("gone"));
    }
}
