/*
 * Exercises the player activity end to end under Robolectric. Each test primes shadows (track
 * metadata, retriever exceptions, preferences, connectivity), launches the activity with the cache
 * service already created by Host, then waits through Host.until for asynchronous results to show
 * up in the grid, marquee, dialogs or toasts. reset clears the playlist manager's static playlist
 * and the cache map before each test. destroy tears the services down afterward, so their
 * receivers do not leak into the next test.
 */
package com.norverex.dangdutorgen;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Tests index into this array as tracks 0 to 2, which match the first grid cells.
     */
    final String[] files = context.getResources().getStringArray(R.array.playlist_files);
    /**
     * JUnit creates a new test instance per test, so each test gets a fresh Host.
     */
    final Host host = new Host();
    Audioplayer_1582185670_4f500c53fd activity;
    RecyclerView grid;

    @Before
    public void reset() {
        // These are static, so without clearing them one test's playlist and cache state would
        // carry into the next.
        Audioplayer_1582185670_4f500c53fd_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap(Audioplayer_1582185670_4f500c53fd.AUDIO_CACHE_FILE, null);
    }

    @After
    public void destroy() {
        host.destroy();
    }

    void launch() {
        // Created before the activity, so the activity's bind to the cache service finds a
        // registered binder.
        host.service(AudioCacheService.class);
        activity = Robolectric.buildActivity(Audioplayer_1582185670_4f500c53fd.class).setup().get();
        grid = activity.findViewById(R.id.track_grid);
        // The grid fills asynchronously, so the test waits until at least one cell has been laid
        // out.
        host.until(() -> grid.getChildCount() > 0);
    }

    String cellText(int position, int id) {
        // position is an index among the laid-out child views, not an adapter position.
        return ((TextView) grid.getChildAt(position).findViewById(id)).getText().toString();
    }

    String marquee() {
        return ((TextView) activity.findViewById(R.id.marquee_text)).getText().toString();
    }

    /** waits for dialog 2, returns its text and closes it */
    String infoDialogText() {
        // The positive button exists only once the dialog is shown, so both conditions are checked
        // before anything is clicked.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
            && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The message view is still readable after the click that dismissed the dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launchExpandsSavesAndShowsThePlaylist() {
        launch();
        String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, grid.getAdapter().getItemCount());
        // Item count covers all titles, but text is compared only for the cells actually laid out.
        for (int i = 0; i < grid.getChildCount(); i++) assertEquals(titles[i], cellText(i, R.id.track_title));
        assertTrue(context.getFileStreamPath(Audioplayer_1582185670_4f500c53fd.PLAYLIST_FILE).exists());
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        // the next start loads the saved file
        activity.finish();
        // Clearing the in-memory playlist forces the second launch to read the file saved by the
        // first.
        Audioplayer_1582185670_4f500c53fd_PlaylistManager.setCurrentPlaylist(null);
        launch();
        assertEquals(titles[2], cellText(2, R.id.track_title));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1582185670_4f500c53fd_PlaylistManager.getStatus(activity));
    }

    @Test
    public void trackInfoFetchedFallbackAndFailure() {
        // Track 0 gets an artist and a genre; track 1's metadata read throws, which drives the
        // failure path.
        ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_ARTIST, "Rhoma");
        ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_GENRE, "Dangdut");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[1]), new IllegalArgumentException());
        launch();
        grid.getChildAt(0).performClick();
        String text = infoDialogText();
        // The dialog combines fetched metadata (artist, genre) with the item's own title.
        assertTrue(text, text.contains("Rhoma") && text.contains("Dangdut") && text.contains("Orgen Tunggal 1"));
        // The marquee shows title, a dash, then the fetched artist.
        assertEquals("Orgen Tunggal 1 - Rhoma", marquee());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.next_image).getVisibility());

        grid.getChildAt(1).performClick();
        // A failed metadata read shows no dialog; it is reported as this toast instead.
        host.until(() -> context.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));

        // no network and not cached: the item's own title and description
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        grid.getChildAt(2).performClick();
        String fallback = infoDialogText();
        assertTrue(fallback, fallback.contains("Slow dangdut on organ"));
        // With no network the marquee shows the bare title, because no artist was fetched.
        assertEquals("Orgen Tunggal 3", marquee());
    }

    @Test
    public void progressIsShownPerTrack() {
        // Worked case: track 1 lasts 200000 ms and its saved position, keyed by its file, is 50000
        // ms, so the cell shows 50000 / 200000 = 25%.
        ShadowMediaMetadataRetriever.addMetadata(files[1], METADATA_KEY_DURATION, "200000");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2]), new IllegalArgumentException("bad"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(files[1], 50000).commit();
        launch();
        // The percentage appears only after the duration is read in the background, so the test
        // waits for it.
        host.until(() -> cellText(1, R.id.track_progress).equals("25%"));
        // Track 0 has neither a duration nor a saved position, so its progress text stays empty.
        assertEquals("", cellText(0, R.id.track_progress));
        // The retriever exception's message for track 2 ends up in the activity's errorMessage.
        assertTrue(activity.errorMessage, activity.errorMessage.contains("bad"));
    }

    @Test
    public void longPressDownloadsTrackWhichInfoThenReads() throws Exception {
        // Borrows AudioCacheServiceTest's local HTTP server to serve the track; it is stopped in
        // finally.
        AudioCacheServiceTest server = new AudioCacheServiceTest();
        String url = server.server() + "/track.mp3";
        try {
            Playlist playlist = new Playlist("dangdut_orgen", "Dangdut Orgen");
            playlist.files = new String[] {url};
            playlist.titles = new String[] {"Local"};
            playlist.descriptions = new String[] {"Local track"};
            playlist.trackTypes = new String[] {"audio/mpeg"};
            // The playlist is set before launch, so the activity starts from this one remote
            // track.
            Audioplayer_1582185670_4f500c53fd_PlaylistManager.setCurrentPlaylist(playlist);
            launch();
            AudioCacheService cache = host.service(AudioCacheService.class);
            // Four cells are the set track plus the three resource tracks merged in by expansion.
            // The cache directory must be known before paths are computed.
            host.until(() -> cache.getCacheDirectory().length() > 0 && grid.getChildCount() == 4);
            assertEquals("Local", cellText(0, R.id.track_title));
            // A long press starts the download into the cache service.
            grid.getChildAt(0).performLongClick();
            File file = new File(cache.getFilePath(url));
            host.until(() -> cache.isCached(url) && file.exists());
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
            // Metadata is registered only under the cached file's path, so seeing "Cached" proves
            // the info was read from the local copy.
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_ARTIST, "Cached");
            grid.getChildAt(0).performClick();
            assertTrue(infoDialogText().contains("Cached"));
        } finally {
            server.server.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void gridAddsColumnsToKeepTheirWidthOnTablets() {
        launch();
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        // On this 1280dp-wide configuration the activity's own grid uses two columns.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        RecyclerView wide = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        wide.setLayoutManager(layoutManager);
        // The added view is twice the screen width and 400 px tall; the column count follows the
        // width alone.
        activity.addContentView(wide, new ViewGroup.LayoutParams(2 * screenWidth, 400));
        // Width stays 0 until a layout pass has run.
        host.until(() -> wide.getWidth() > 0);
        // columns of screenWidth / 3 in a grid twice the screen's width
        assertEquals(6, layoutManager.getSpanCount());
        assertNotNull(grid.getAdapter());
    }
}
