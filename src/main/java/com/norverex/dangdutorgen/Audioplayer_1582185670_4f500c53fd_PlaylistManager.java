package com.norverex.dangdutorgen;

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

/***
 * Retrieves playlists and keeps track of their status for the UI.
 */
public class Audioplayer_1582185670_4f500c53fd_PlaylistManager extends IntentService {
    /**
     * Broadcast actions share the prefix returned by getActionPrefix, so a listener can match
     * every outcome by that prefix. The EXTRA_ keys below use a shorter prefix and do not match
     * it.
     */
    public static final String ACTION_LOAD = "com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.norverex.dangdutorgen.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.norverex.dangdutorgen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.norverex.dangdutorgen.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.norverex.dangdutorgen.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.norverex.dangdutorgen.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.norverex.dangdutorgen.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norverex.dangdutorgen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norverex.dangdutorgen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norverex.dangdutorgen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that holds the last status. Static readers use it, so
     * it must match persistStatus.
     */
    private static final String PREFS = "com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd.PlaylistManager";
    private static final String STATUS = "STATUS";

    /** a reference to the currently set playlist */
    private static Playlist currentPlaylist;

    /** playlist loader */
    private volatile Playlist.PlaylistFile playlistFile;

    /** playlist file expander */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** set when a cancel request has been received */
    private volatile boolean cancelled;

    /** notifies its listeners of local events */
    private LocalBroadcastManager broadcastManager;

    /**
     * Kept in this field for the worker thread and mirrored to preferences by setStatus for the
     * static readers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1582185670_4f500c53fd_PlaylistManager() {
        super("Audioplayer_1582185670_4f500c53fd_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist from this intent
     * is never STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1582185670_4f500c53fd_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1582185670_4f500c53fd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the ACTION prefix for broadcasted intents to listen for
     * @return current ACTION prefix
     */
    public static String getActionPrefix() {
        return "com.norverex.dangdutorgen.Audioplayer_1582185670_4f500c53fd.PlaylistManager.";
    }

    /**
     * Retrieves the last persisted status
     * @param context the app context
     * @return loading state
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audioplayer_1582185670_4f500c53fd_PlaylistManager.PREFS, MODE_PRIVATE);
        // A stored name that is not a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        if (prefs != null && prefs.contains(Audioplayer_1582185670_4f500c53fd_PlaylistManager.STATUS))
            ret = PlaylistStatus.valueOf(prefs.getString(Audioplayer_1582185670_4f500c53fd_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    /**
     * Retrieves expanding state from manager view point
     * @param context the app context
     * @return true if the manager is expanding a playlist file
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last setStatus of any instance of the
        // service.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Retrieves loading state from manager view point
     * @param context the app context
     * @return true if the manager is loading or expanding a playlist file
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Retrieves busy state from manager view point
     * @param context the app context
     * @return true if the manager is saving or expanding a playlist file
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static, so the playlist outlives this service instance and is shared with every caller in
     * the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a pending load unless a save is in progress
        if (this.status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. A cancel only reaches it
        // through the volatile fields set in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day. An explicit 0 turns the check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load because a cancel can arrive on the main thread while
                // loadPlaylist is still running.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Covers STALE, NOT_FOUND and ERROR_LOADING. The status name is sent along so
                // listeners can tell these cases apart.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                // announce the success to the listeners
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting so receivers that call getCurrentPlaylist see the
                    // new playlist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Resource ids default to 0. getStringArray(0) throws Resources.NotFoundException,
                // so all four extras are required.
                final int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename still reaches savePlaylist,
                // which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                Playlist resultPlaylist = null;
                // expand the playlist retrieving the file values from string resources
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            files = resources.getStringArray(fileListId);
                            titles = resources.getStringArray(titleListId);
                            descriptions = resources.getStringArray(descriptionListId);
                            trackTypes = resources.getStringArray(trackTypesListId);
                            // The expander starts from the current playlist's arrays. The resource
                            // arrays go in separately through withResources.
                            playlistExpander.files = playlist.files;
                            playlistExpander.descriptions = playlist.descriptions;
                            playlistExpander.titles = playlist.titles;
                            playlistExpander.trackTypes = playlist.trackTypes;
                            resultPlaylist = playlistExpander
                                    .withResources(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel received during build is only seen here, and any built result is then
                // dropped.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (resultPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(resultPlaylist);
                    if (resultPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(resultPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // save the newly expanded playlist if required
                    // and announce the success further but only in case of successful save
                    if (saveAfterExpanding) {
                        savePlaylist(resultPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist or filename ends in
                // ERROR_SAVING.
                Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. Handling cancel here lets it reach the
     * work in progress instead of waiting behind it. The intent is still passed to super, so it is
     * queued and does nothing later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping leads to onDestroy, which cancels the expander and any pending load.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist file from disk. Uses the last modified date to determine whether the
     * stored playlist is too old to be used
     * @param filename name of the playlist file
     * @param maxAgeMillis max age of the playlist in milliseconds, 0 or less disables the check
     * @return parsed playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load returns null. A failed one sets ERROR_LOADING here;
                // onHandleIntent reads the cancelled state to report a cancel.
                if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistFile.isCancelled() || playlistFile.isFailed())
                    return ret;
                // For example, a lastModified 5,000 ms ahead of now gives age -5,000, which is
                // treated as stale when a limit is set.
                long age = now - playlistFile.lastModified;
                // stale when older than the limit or dated in the future
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    ret = playlistFile.parse(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(ret);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Saves the specified playlist onto a file
     * @param playlist the playlist to save
     * @param filename path relative to the internal path
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load task in the field, so cancel and onDestroy now see the save task.
            // onDestroy does not touch it while SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on any invalid argument or IOException. Only the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcast the error according to the last status of the manager
     * @param filename playlist filename
     * @param playlistId playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        // generic failure broadcast carrying the current status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1582185670_4f500c53fd_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Save last loading state to preferences
     * @param status loading state
     */
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so the persisted status is current before the following
        // broadcast goes out.
        this.status = status;
        persistStatus(Audioplayer_1582185670_4f500c53fd_PlaylistManager.STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1582185670_4f500c53fd_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1582185670_4f500c53fd_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(Audioplayer_1582185670_4f500c53fd_PlaylistManager.PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
