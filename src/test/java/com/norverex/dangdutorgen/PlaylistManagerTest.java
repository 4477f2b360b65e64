/*
 * Runs the same scenarios against two playlist manager IntentServices that share one action and
 * broadcast naming scheme. Each is described by a Manager record holding its prefix, class, static
 * playlist accessors, load-intent factory, status reader and a direct call into onHandleIntent.
 * listen registers a single local receiver for both prefixes' broadcasts and clears both static
 * playlists. handle runs intents synchronously on a fresh service, idles the main looper so the
 * broadcasts arrive, and returns the last one. Tests then check the broadcast action and
 * EXTRA_STATUS, plus saved files and static state.
 */
package com.norverex.dangdutorgen;

import static com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_FILENAME;
import static com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_MAX_AGE_MILLISECS;
import static com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_PLAYLIST_ID;
import static com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_STATUS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ContextWrapper;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built as prefix + "action." + name and broadcasts as prefix + "broadcast." +
     * name.
     */
    private static final String DAY_4F = "com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd.PlaylistManager.";
    private static final String DAY_B0 = "com.norverex.dangdutorgen.Audioplayer_1582182677_b02a1879c3.PlaylistManager.";

    /**
     * Hides where the two managers' APIs differ, such as getStatus versus readStatus, behind
     * functions, so every test loops over both.
     */
    record Manager(String prefix, Class<? extends IntentService> type, Consumer<Playlist> set,
                   Supplier<Playlist> get, Function<String, Intent> load,
                   Function<ContextWrapper, PlaylistStatus> status,
                   BiConsumer<IntentService, Intent> handler) {
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds every matching broadcast in arrival order and is never cleared, so checks read from
     * its end.
     */
    private final List<Intent> received = new ArrayList<>();
    private final Manager[] managers = {
        new Manager(DAY_4F, Audioplayer_1582185670_4f500c53fd_PlaylistManager.class,
            Audioplayer_1582185670_4f500c53fd_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1582185670_4f500c53fd_PlaylistManager::getCurrentPlaylist,
            name -> Audioplayer_1582185670_4f500c53fd_PlaylistManager.createLoadIntent(context, name),
            Audioplayer_1582185670_4f500c53fd_PlaylistManager::getStatus,
            (service, intent) -> ((Audioplayer_1582185670_4f500c53fd_PlaylistManager) service).onHandleIntent(intent)),
        new Manager(DAY_B0, Audioplayer_1582182677_b02a1879c3_PlaylistManager.class,
            Audioplayer_1582182677_b02a1879c3_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1582182677_b02a1879c3_PlaylistManager::getCurrentPlaylist,
            name -> Audioplayer_1582182677_b02a1879c3_PlaylistManager.createLoadIntent(context, name),
            Audioplayer_1582182677_b02a1879c3_PlaylistManager::readStatus,
            (service, intent) -> ((Audioplayer_1582182677_b02a1879c3_PlaylistManager) service).onHandleIntent(intent)),
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String prefix : new String[] {DAY_4F, DAY_B0}) {
            // Five broadcast names for each of two prefixes give ten actions on one filter.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The static playlists would otherwise survive from a previous test.
        for (Manager manager : managers) manager.set.accept(null);
    }

    private static Playlist playlist(String... files) {
        Playlist playlist = new Playlist("pl", "Playlist");
        playlist.author = "Author";
        playlist.files = files;
        // Each track's title, description and type equal its file name. The clones keep the arrays
        // distinct objects.
        playlist.titles = files.clone();
        playlist.descriptions = files.clone();
        playlist.trackTypes = files.clone();
        return playlist;
    }

    /** hands the intents to a new instance of the manager and returns the last broadcast */
    private Intent handle(Manager manager, Intent... intents) {
        // A new instance per call, so only static state and written files link one call to the
        // next.
        IntentService service = Robolectric.buildIntentService(manager.type).create().get();
        for (Intent intent : intents) manager.handler.accept(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Fails with an index error if nothing at all was broadcast.
        return received.get(received.size() - 1);
    }

    private static Intent action(Manager manager, String action, String filename) {
        // The filename may be null (as for CANCEL) or empty; both are passed through unchanged.
        return new Intent(manager.prefix + "action." + action).putExtra(EXTRA_FILENAME, filename);
    }

    private static void assertBroadcast(Manager manager, String action, String status, Intent intent) {
        assertEquals(manager.prefix + "broadcast." + action, intent.getAction());
        // A null status means only the action is compared.
        if (status != null) assertEquals(status, intent.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void savedPlaylistLoadsBack() {
        for (Manager manager : managers) {
            manager.set.accept(playlist("a.mp3", "b.mp3"));
            assertBroadcast(manager, "PLAYLIST_SAVED", null, handle(manager, action(manager, "SAVE", "p.json")));
            // Clearing the static playlist makes the following load prove the data came from
            // p.json.
            manager.set.accept(null);
            Intent loaded = handle(manager, manager.load.apply("p.json"));
            assertBroadcast(manager, "PLAYLIST_LOADED", null, loaded);
            assertEquals("pl", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
            assertArrayEquals(new String[] {"a.mp3", "b.mp3"}, manager.get.get().files);
            assertEquals("Author", manager.get.get().author);
            // Just after a load the reported status is FRESH.
            assertEquals(PlaylistStatus.FRESH, manager.status.apply((ContextWrapper) context));
        }
    }

    @Test
    public void loadRejectsStaleMissingAndUnnamedFiles() {
        for (Manager manager : managers) {
            manager.set.accept(playlist("a.mp3"));
            handle(manager, action(manager, "SAVE", "p.json"));
            long now = System.currentTimeMillis();
            // no max-age extra: one day
            context.getFileStreamPath("p.json").setLastModified(now - 2 * 86400000L);
            assertBroadcast(manager, "PLAYLIST_NOT_LOADED", "STALE", handle(manager, action(manager, "LOAD", "p.json")));
            // A time one hour in the future is also rejected as STALE under an explicit one-day
            // max age.
            context.getFileStreamPath("p.json").setLastModified(now + 3600000L);
            assertBroadcast(manager, "PLAYLIST_NOT_LOADED", "STALE", handle(manager,
                action(manager, "LOAD", "p.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L)));
            // A missing file is NOT_LOADED with NOT_FOUND, while an empty name is treated as an
            // error, not a miss.
            assertBroadcast(manager, "PLAYLIST_NOT_LOADED", "NOT_FOUND", handle(manager, manager.load.apply("none.json")));
            assertBroadcast(manager, "ERROR", "ERROR_LOADING", handle(manager, manager.load.apply("")));
        }
    }

    private static Intent expand(Manager manager, String filename) {
        // Supplies the four resource array ids and asks for a save to the given file after
        // expanding.
        return action(manager, "EXPAND", filename)
            .putExtra(Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
            .putExtra(Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
            .putExtra(Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
            .putExtra(Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
            .putExtra(Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void expansionMergesResourceTracksAndSaves() throws Exception {
        String[] res = context.getResources().getStringArray(R.array.playlist_files);
        for (Manager manager : managers) {
            // Seeds one track of its own plus a duplicate of resource track 1.
            manager.set.accept(playlist("own.mp3", res[1]));
            Intent last = handle(manager, expand(manager, "x.json"));
            assertBroadcast(manager, "PLAYLIST_SAVED", null, last);
            // Expansion broadcasts EXPANDED first, then SAVED, so EXPANDED is second from last.
            assertBroadcast(manager, "PLAYLIST_EXPANDED", null, received.get(received.size() - 2));
            Playlist expanded = manager.get.get();
            // the expanded playlist goes to playback too
            Field handedOver = AudioService.class.getDeclaredField("playlist");
            handedOver.setAccessible(true);
            assertSame(expanded, handedOver.get(null));
            // The 4f500c53fd manager seeds the expander with the current tracks, the other with none.
            String[] expected = manager.prefix.equals(DAY_4F)
                ? new String[] {"own.mp3", res[1], res[0], res[2]} : res;
            assertArrayEquals(expected, expanded.files);
            // Resource titles follow their file wherever it lands: index 2 for the first manager,
            // index 0 for the second.
            assertEquals("Orgen Tunggal 1", expanded.titles[Arrays.asList(expected).indexOf(res[0])]);
            // The playlist id survives expansion for both managers.
            assertEquals("pl", expanded.id);
            assertTrue(context.getFileStreamPath("x.json").exists());
        }
        // the b02a1879c3 manager keeps the metadata
        assertEquals("Author", managers[1].get.get().author);
    }

    @Test
    public void expandAndSaveFailWithoutPlaylistOrName() {
        for (Manager manager : managers) {
            // After listen no playlist is set, so both expanding and saving fail.
            assertBroadcast(manager, "ERROR", "ERROR_EXPANDING", handle(manager, expand(manager, "x.json")));
            assertBroadcast(manager, "ERROR", "ERROR_SAVING", handle(manager, action(manager, "SAVE", "p.json")));
            manager.set.accept(playlist("a.mp3"));
            // Even with a playlist set, an empty filename fails the save.
            assertBroadcast(manager, "ERROR", "ERROR_SAVING", handle(manager, action(manager, "SAVE", "")));
        }
    }

    @Test
    public void cancelEndsLoadAndExpansion() {
        for (Manager manager : managers) {
            manager.set.accept(playlist("a.mp3"));
            handle(manager, action(manager, "SAVE", "p.json"));
            // Built separately so the cancel and the later work reach the same instance.
            IntentService service = Robolectric.buildIntentService(manager.type).create().get();
            // the cancel reaches onStartCommand on the main thread while the worker is busy
            service.onStartCommand(action(manager, "CANCEL", null), 0, 1);
            manager.handler.accept(service, manager.load.apply("p.json"));
            shadowOf(Looper.getMainLooper()).idle();
            // The one cancel ends the load, and the later expansion on the same instance is
            // cancelled too.
            assertBroadcast(manager, "ERROR", "CANCELLED_LOADING", received.get(received.size() - 1));
            manager.handler.accept(service, expand(manager, "x.json"));
            shadowOf(Looper.getMainLooper()).idle();
            assertBroadcast(manager, "ERROR", "CANCELLED_EXPANDING", received.get(received.size() - 1));
        }
    }

    @Test
    public void statusReadersReportTheStoredStatus() {
        ContextWrapper wrapper = (ContextWrapper) context;
        // The preference file names are the prefixes without their trailing dot.
        String[] prefs = {DAY_4F.substring(0, DAY_4F.length() - 1), DAY_B0.substring(0, DAY_B0.length() - 1)};
        for (String status : new String[] {"EXPANDING", "SAVING", "LOADING", "SAVED"}) {
            // Both managers read the status string under the key "STATUS".
            for (String name : prefs) context.getSharedPreferences(name, 0).edit().putString("STATUS", status).commit();
            boolean expanding = status.equals("EXPANDING");
            assertEquals(expanding, Audioplayer_1582185670_4f500c53fd_PlaylistManager.isExpanding(wrapper));
            assertEquals(expanding, Audioplayer_1582182677_b02a1879c3_PlaylistManager.isExpanding(wrapper));
            // Expected table: EXPANDING counts as expanding, loading and busy; LOADING only as
            // loading; SAVING only as busy; SAVED as none of them.
            boolean loading = expanding || status.equals("LOADING");
            assertEquals(loading, Audioplayer_1582185670_4f500c53fd_PlaylistManager.isLoading(wrapper));
            assertEquals(loading, Audioplayer_1582182677_b02a1879c3_PlaylistManager.isLoadingOrExpanding(wrapper));
            boolean busy = expanding || status.equals("SAVING");
            assertEquals(busy, Audioplayer_1582185670_4f500c53fd_PlaylistManager.isBusy(wrapper));
            assertEquals(busy, Audioplayer_1582182677_b02a1879c3_PlaylistManager.isSavingOrExpanding(wrapper));
        }
        // After the loop the stored status is SAVED, which getStatus must map to something other
        // than UNKNOWN.
        assertFalse(PlaylistStatus.UNKNOWN == Audioplayer_1582185670_4f500c53fd_PlaylistManager.getStatus(wrapper));
    }
}
