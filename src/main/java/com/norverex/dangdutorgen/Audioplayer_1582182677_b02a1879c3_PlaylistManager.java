/*
 * Runs playlist jobs in the background: loading a playlist file, expanding the current playlist
 * with tracks taken from string-array resources, and saving it back to a file. Each request
 * arrives as an intent, and onHandleIntent handles the intents one at a time on a worker thread.
 * Results go out as local broadcasts, and loads and expansions are also passed to AudioService.
 * Every status change is kept in a volatile field and also written to shared preferences, so the
 * static query methods can read progress without a service instance. A CANCEL intent acts at once
 * in onStartCommand, flagging the running loader or expander and stopping the service.
 */
package com.norverex.dangdutorgen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582182677_b02a1879c3_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string starts with the text returned by getActionPrefix, and
     * createLoadIntent repeats the LOAD literal.
     */
    private static final String ACTION_LOAD =
            "com.norverex.dangdutorgen.Audioplayer_1582182677_b02a1879c3.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.norverex.dangdutorgen.Audioplayer_1582182677_b02a1879c3.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.norverex.dangdutorgen.Audioplayer_1582182677_b02a1879c3.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.norverex.dangdutorgen.Audioplayer_1582182677_b02a1879c3.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.norverex.dangdutorgen.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.norverex.dangdutorgen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.norverex.dangdutorgen.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.norverex.dangdutorgen.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.norverex.dangdutorgen.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norverex.dangdutorgen.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.norverex.dangdutorgen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.norverex.dangdutorgen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.norverex.dangdutorgen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * One day. This is used only when a LOAD intent has no max-age extra. createLoadIntent always
     * sends 0.
     */
    private static final long AUTO_EXPAND_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Set in onCreate, and used for every broadcast, so results stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recent file task, either a load or a save. It is volatile because
     * onStartCommand and onDestroy run on the main thread and change its state while the worker
     * thread is using it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status stored; error and not-loaded broadcasts read their status extra from
     * here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it; EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1582182677_b02a1879c3_PlaylistManager() {
        super("Audioplayer_1582182677_b02a1879c3_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 turns off the staleness check, so
     * the file is parsed whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.norverex.dangdutorgen.Audioplayer_1582182677_b02a1879c3.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1582182677_b02a1879c3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null with the status already set to STALE, NOT_FOUND or
     * ERROR_LOADING. After a cancelled load the status stays LOADING, and the caller detects the
     * cancel from the loader.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading is not counted in the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // load can end cancelled or failed without throwing. Then null is returned, and a
                // failed load sets ERROR_LOADING below.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAge one day (86,400,000 ms), a file changed two hours ago
                    // has age 7,200,000 and is parsed as FRESH. A file two days old has age
                    // 172,800,000, is marked STALE, and null is returned.
                    long age = now - loader.lastModified;
                    // A positive maxAge rejects files that are older than it or dated in the future
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN until a status has been stored. Stored values come from status.name() in
     * storeStatus, so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.norverex.dangdutorgen.Audioplayer_1582182677_b02a1879c3.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Receivers can match every action and broadcast of this service by this prefix.
     */
    public static String getActionPrefix() {
        return "com.norverex.dangdutorgen.Audioplayer_1582182677_b02a1879c3.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582182677_b02a1879c3_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a playlist and a non-empty filename; otherwise it reports ERROR_SAVING with no file
     * access. Success and failure are both broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader puts the save task where onStartCommand can reach it. onDestroy leaves
        // it alone while the status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, because broadcastError copies this field into its status extra;
     * callers therefore set the status before they broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.norverex.dangdutorgen.Audioplayer_1582182677_b02a1879c3.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.norverex.dangdutorgen.Audioplayer_1582182677_b02a1879c3.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Adds the filename and playlist ID extras only when they are non-null, so receivers must
     * check for their presence.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.norverex.dangdutorgen.Audioplayer_1582182677_b02a1879c3.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they work from any component, even while no service
     * instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Only a pending or running task is marked cancelled, and a save in progress is skipped, so a
     * save is not cut short by the service stopping.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoadingOrExpanding is true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra falls back to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AUTO_EXPAND_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Both flags are checked: cancelled comes from a CANCEL intent, while the loader
                // state can also be set by onDestroy.
                if (cancelled || loader != null && loader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The expander stays from an earlier EXPAND on this instance; while it reports
                // cancelled, a LOAD also ends as CANCELLED_LOADING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.norverex.dangdutorgen.Audioplayer_1582182677_b02a1879c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.norverex.dangdutorgen.Audioplayer_1582182677_b02a1879c3.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is replaced before sending, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
                // partway through expansion.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = current.id;
                // Each ID defaults to 0, which is not a valid resource ID, so the sender must
                // supply all four arrays.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; if the save flag is set, savePlaylist then
                // reports ERROR_SAVING.
                boolean autoSave = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander keeps the current playlist's ID and name, and the metadata
                        // copied below carries over to the expanded playlist.
                        expander = new Playlist.PlaylistExpander(current.id,
                                current.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descs = res.getStringArray(descsResID);
                            String[] types = res.getStringArray(typesResID);
                            expander.description = current.description;
                            expander.coverImage = current.coverImage;
                            expander.author = current.author;
                            expander.genre = current.genre;
                            playlist = expander.withResources(files, titles, descs, types).build();
                        }
                    }
                }
                // The expander may have been cancelled by a CANCEL intent or by onDestroy while
                // build was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast, and
                        // currentPlaylist is replaced so that a later SAVE writes the expanded
                        // version.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.norverex.dangdutorgen.Audioplayer_1582182677_b02a1879c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving moves the stored status on from EXPANDED to SAVING, and then to
                        // SAVED or ERROR_SAVING.
                        if (autoSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect while the worker thread is still busy with
     * an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag also covers work that has not yet created its loader or expander.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any pending or
                // running task.
                stopSelf();
            }
        }
        // The superclass still queues every intent, so a CANCEL later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
