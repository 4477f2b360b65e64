/*
 * Shows the current playlist as a two-column grid and keeps it in step with the playlist manager
 * and the audio cache. onCreate registers for the manager's local broadcasts, binds the cache
 * service and starts a load. A failed load triggers an expand from string arrays, and a loaded or
 * expanded playlist rebuilds the items and starts one progress lookup per track. A tap reads the
 * track's tags on a worker thread into shared info fields shown in dialog 2, with dialog 3 as the
 * wait message. A long press asks the cache to download, and every source lookup prefers an
 * existing cached file over the track URL.
 */
package com.norverex.dangdutorgen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * The player screen: the playlist's tracks in a grid, their info and progress, and downloads for
 * offline use through AudioCacheService.
 */
public class Audioplayer_1582185670_4f500c53fd extends Activity {
    /**
     * Used both for loading and as the file the expanded playlist is saved to.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Index name handed to the cache on every connect.
     */
    static final String AUDIO_CACHE_FILE = "audio_cache";

    String errorMessage;
    /**
     * The six info fields feed R.string.track_info in this order: title, artist, album, genre,
     * comment, description.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    /**
     * Gates the marquee update in updateAlbumArtImageAndMarquee; both info paths set it before
     * calling that.
     */
    boolean trackInfoShown;

    /**
     * Kept so dialog 2 is built with the latest text whenever onCreateDialog runs.
     */
    private String infoText = "";
    /**
     * Null until dialog 2 is first created.
     */
    private AlertDialog infoDialog;
    private ImageView previousImage, nextImage, albumArtImage;
    private TextView marqueeText;
    private RecyclerView trackGrid;
    private final ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Lookups still running for the current items; they are cancelled and dropped whenever the
     * items are rebuilt, and on destroy.
     */
    private final ArrayList<TrackProgressTask> progressTasks = new ArrayList<>();
    /**
     * Null until the service connects and after a lost connection; every use checks it, so early
     * calls fall back to URLs or do nothing.
     */
    private AudioCacheControl audioCache;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failed load leads to an expand; LOADED and EXPANDED both redraw the grid from the
            // manager's current playlist.
            if (Audioplayer_1582185670_4f500c53fd_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks();
            }
        }
    };

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the service's ServiceBinder; the cast is unchecked.
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Set on every connect, including a reconnect after the service was lost.
            audioCache.setCurrentFile(AUDIO_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        previousImage = findViewById(R.id.previous_image);
        nextImage = findViewById(R.id.next_image);
        albumArtImage = findViewById(R.id.album_art_image);
        marqueeText = findViewById(R.id.marquee_text);
        trackGrid = findViewById(R.id.track_grid);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackGrid.setAdapter(new TrackAdapter());

        // Registered before the load starts so its result broadcast is not missed; an intent
        // carrying CATEGORY_DEFAULT matches only a filter listing it.
        IntentFilter filter = new IntentFilter(Audioplayer_1582185670_4f500c53fd_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1582185670_4f500c53fd_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1582185670_4f500c53fd_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Binding is asynchronous, so the first showTracks may run before audioCache is set and
        // use track URLs.
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);

        // The default playlist is set only when the manager has none, so one already current is
        // kept.
        if (Audioplayer_1582185670_4f500c53fd_PlaylistManager.getCurrentPlaylist() == null) {
            Audioplayer_1582185670_4f500c53fd_PlaylistManager.setCurrentPlaylist(
                new Playlist("dangdut_orgen", getString(R.string.app_name)));
        }
        startService(Audioplayer_1582185670_4f500c53fd_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Each unregister and unbind pairs with the register and bind in onCreate.
        for (TrackProgressTask task : progressTasks) task.cancel(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(audioCacheConnection);
        super.onDestroy();
    }

    /** builds the playlist from the app's string arrays and saves it */
    private void expandPlaylist() {
        Intent intent = new Intent(Audioplayer_1582185670_4f500c53fd_PlaylistManager.ACTION_EXPAND, null,
            this, Audioplayer_1582185670_4f500c53fd_PlaylistManager.class);
        // showTracks indexes titles, descriptions and types by file index, so these arrays must be
        // at least as long as the files array.
        intent.putExtra(Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Saving lets the next launch's load find the playlist instead of expanding again.
        intent.putExtra(Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /** shows the current playlist's tracks and looks up the progress of each */
    private void showTracks() {
        Playlist playlist = Audioplayer_1582185670_4f500c53fd_PlaylistManager.getCurrentPlaylist();
        if (playlist == null) return;
        // Old lookups hold old AudioItems; cancelling them first, together with indexOf in
        // storeTrackPositionAndProgress, keeps stale results off the new grid.
        for (TrackProgressTask task : progressTasks) task.cancel(false);
        progressTasks.clear();
        items.clear();
        for (int i = 0; i < playlist.files.length; i++) {
            items.add(new AudioItem(playlist.titles[i], playlist.descriptions[i], playlist.files[i],
                playlist.trackTypes[i]));
        }
        // The grid shows titles with blank progress before any lookup starts.
        trackGrid.getAdapter().notifyDataSetChanged();
        for (AudioItem item : items) {
            TrackProgressTask task = new TrackProgressTask(this, getSource(item), item.file,
                new TrackProgressCallback(this, item));
            progressTasks.add(task);
            task.execute();
        }
    }

    /** the cached file of the item when there is one, else its URL */
    private String getSource(AudioItem item) {
        // The cached flag alone is not enough: if the index says cached but the file is gone, the
        // URL is used.
        if (audioCache != null && audioCache.isCached(item.file)) {
            String path = audioCache.getFilePath(item.file);
            if (new File(path).exists()) return path;
        }
        return item.file;
    }

    void storeTrackPositionAndProgress(AudioItem item, TrackProgress progress) {
        item.progress = progress;
        // AudioItem does not override equals, so this finds the same object; an item from an
        // earlier showTracks gives -1 and only its own field changes.
        int position = items.indexOf(item);
        if (position >= 0) trackGrid.getAdapter().notifyItemChanged(position);
    }

    /** shows dialog 3 while the track's tags are read off the main thread, then dialog 2 */
    private void showTrackInfo(final AudioItem item) {
        // Every path below removes dialog 3: the fallback, the info listener and the failure
        // toast.
        showDialog(3);
        final String source = getSource(item);
        // An uncached track with no network skips the tag read; called from the UI thread,
        // runOnUiThread runs the fallback at once.
        if (source.equals(item.file) && !NetworkUtils.isAvailable()) {
            runOnUiThread(new TrackInfoFallback(this, item));
            return;
        }
        // Reading tags may wait on file or network access, so it runs on its own thread and posts
        // UI work back with runOnUiThread.
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                TrackProgressTask.setDataSource(retriever, source);
                // Artist, album and genre are read from the tags, and each may be null.
                final TrackInfo info = new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                final TrackInfoListener listener = new TrackInfoDialogListener(this, item);
                runOnUiThread(() -> listener.onInfoLoaded(info));
            } catch (RuntimeException e) {
                // A RuntimeException from setDataSource or extraction ends in the failure toast,
                // and dialog 2 is not shown.
                runOnUiThread(new TrackInfoFailure(this));
            } finally {
                // The retriever is released on both paths; an error from release is swallowed so
                // the thread ends quietly.
                try {
                    retriever.release();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }).start();
    }

    /** asks the audio cache to download the track for offline use */
    private void downloadTrack(AudioItem item) {
        // Before the service connects a long press does nothing.
        if (audioCache != null) audioCache.startDownload(item.file);
    }

    void hidePrevNextImages() {
        previousImage.setVisibility(View.INVISIBLE);
        nextImage.setVisibility(View.INVISIBLE);
    }

    void updateInfoText() {
        infoText = getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoGenre,
            infoComment, infoDescription);
        // A managed dialog is created once and reused, so an existing dialog 2 needs its message
        // set here.
        if (infoDialog != null) infoDialog.setMessage(infoText);
    }

    void updateAlbumArtImageAndMarquee() {
        albumArtImage.setImageResource(R.drawable.album_art);
        if (trackInfoShown) {
            // extractMetadata returns null for a missing tag, so artist may be null: Song and
            // Singer show as "Song - Singer", a null or empty artist as "Song".
            marqueeText.setText(infoArtist != null && infoArtist.length() > 0
                ? infoTitle + " - " + infoArtist : infoTitle);
            // A marquee TextView scrolls only while selected.
            marqueeText.setSelected(true);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the info dialog and id 3 the wait message; any other id goes to the default.
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this).setMessage(infoText)
                .setPositiveButton(android.R.string.ok, null).create();
            return infoDialog;
        }
        if (id == 3) {
            // Built anew each time, because removeDialog discards it after every lookup.
            return new AlertDialog.Builder(this).setMessage(R.string.getting_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    private class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView progress;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            progress = view.findViewById(R.id.track_progress);
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.audio_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = items.get(position);
            holder.title.setText(item.title);
            // Blank until a progress lookup stores a result for this item.
            holder.progress.setText(item.progress != null ? item.progress.percent + "%" : "");
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
            // Returning true consumes the long press, so no click and no info dialog follow.
            holder.itemView.setOnLongClickListener(view -> {
                downloadTrack(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Receives the progress lookup for one item and stores the result against that item.
     */
    static final class TrackProgressCallback implements TrackProgressTask.Callback {
        final Audioplayer_1582185670_4f500c53fd activity;
        final AudioItem item;

        TrackProgressCallback(Audioplayer_1582185670_4f500c53fd activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 set errorMessage. Other codes are ignored.
            if (code == -3 || code == -1)
                this.activity.errorMessage = message;
        }

        @Override
        public final void onResult(TrackProgress progress) {
            // Runs for every result; the item may no longer be shown, which
            // storeTrackPositionAndProgress checks.
            this.activity.storeTrackPositionAndProgress(this.item, progress);
        }
    }

    /**
     * Fills the info dialog from fetched track info. Title and description always come from the
     * item itself.
     */
    static final class TrackInfoDialogListener implements TrackInfoListener {
        final Audioplayer_1582185670_4f500c53fd activity;
        final AudioItem item;

        TrackInfoDialogListener(Audioplayer_1582185670_4f500c53fd activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown.
            this.activity.removeDialog(3);
            this.activity.hidePrevNextImages();
            this.activity.infoTitle = this.item.title;
            // A null info blanks artist, album and genre rather than keeping a previous track's
            // values.
            if (info != null) {
                this.activity.infoArtist = info.artist;
                this.activity.infoAlbum = info.album;
                this.activity.infoGenre = info.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            // Comment is always blank on this path.
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            this.activity.updateInfoText();
            // Set before the marquee refresh, which changes the marquee only when this is true.
            this.activity.trackInfoShown = true;
            this.activity.updateAlbumArtImageAndMarquee();
            // showDialog creates dialog 2 from infoText the first time and reuses it afterwards,
            // its message updated above.
            this.activity.showDialog(2);
        }
    }

    /**
     * Fallback that shows the info dialog without fetched info. Artist, album, genre and comment
     * are blank, and title and description come from the item.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1582185670_4f500c53fd activity;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1582185670_4f500c53fd activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.hidePrevNextImages();
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            this.activity.updateInfoText();
            this.activity.trackInfoShown = true;
            // As in the info listener, the art and marquee are refreshed after trackInfoShown is
            // set.
            this.activity.updateAlbumArtImageAndMarquee();
            this.activity.showDialog(2);
        }
    }

    /**
     * Dismisses dialog 3 and reports that track info could not be fetched.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1582185670_4f500c53fd activity;

        TrackInfoFailure(Audioplayer_1582185670_4f500c53fd activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The info fields and dialog 2 stay as they were.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
