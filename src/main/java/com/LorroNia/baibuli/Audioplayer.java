/*
 * Drives the player screen through local broadcasts. onCreate registers one receiver, asks
 * PlaylistManager to load PLAYLIST_FILE, and starts and binds AudioCacheService, which is pointed
 * at CACHE_FILE once connected. A NOT_LOADED answer triggers expandPlaylist, and LOADED or
 * EXPANDED fill the grid. A tap stores a pending listener and URI and enqueues a download; the
 * matching DOWNLOADED or ALREADY_IN_CACHE broadcast passes the path on, and ERROR fails the
 * lookup. handleLookupResult then plays the file and reads its metadata on a pool thread, where a
 * request token and a timeout decide which outcome counts.
 */
package com.LorroNia.baibuli;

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
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The player's main screen: the playlist's tracks in a grid. Tapping a track looks it up through
 * the audio cache (downloading it), plays it and shows its track info (dialog 2); dialog 3 shows
 * while the lookup runs.
 */
public class Audioplayer extends AppCompatActivity {
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";
    static final int BASE_SPAN_COUNT = 2;
    /**
     * Ten seconds, after which TrackInfoTimeout runs for a request whose metadata has not come
     * back.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    private static final String PLAYLIST_EXTRA = "com.LorroNia.baibuli.PlaylistManager.extra.";
    /**
     * The prefix of the cache service's broadcasts; onCreate appends DOWNLOADED, ALREADY_IN_CACHE
     * and ERROR to it.
     */
    private static final String AUDIO_CACHE = "com.LorroNia.baibuli.AudioCache.broadcast.";

    /** The last failure message of a lookup (codes -1 and -3). */
    String lookupError;
    /**
     * These fields are read by onCreateDialog when dialog 2 is built and by applyTrackInfo.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    /** The track fields are set for dialog 2. */
    boolean trackInfoLoaded;

    /** Reads track info off the main thread. */
    Executor trackInfoReader = AsyncTask.THREAD_POOL_EXECUTOR;

    /**
     * The handler is created with the activity on the main thread, so everything posted to it runs
     * there, where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private final TrackAdapter adapter = new TrackAdapter();
    private RecyclerView trackGrid;
    private TextView nowPlaying;
    private AudioCacheService audioCache;
    /** The lookup waiting for the cache, and the URI it waits for. */
    private LookupCallbacks.LoadListener pendingLookup;
    /**
     * The receiver compares this with FROM_URI, so it must be built exactly like the URI sent to
     * the cache.
     */
    private String pendingUri;
    /** The track-info request in progress, and its timeout. */
    private Object trackInfoRequest;
    private Runnable trackInfoTimeout;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The playlist prefix comes from PlaylistManager, so the actions are rebuilt from it
            // rather than stored.
            String prefix = PlaylistManager.getActionPrefix() + "broadcast.";
            if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((prefix + "PLAYLIST_LOADED").equals(action) || (prefix + "PLAYLIST_EXPANDED").equals(action)) {
                // Both cases read PlaylistManager.getCurrentPlaylist instead of anything carried
                // in the broadcast.
                showPlaylist(PlaylistManager.getCurrentPlaylist());
            } else if ((AUDIO_CACHE + "DOWNLOADED").equals(action) || (AUDIO_CACHE + "ALREADY_IN_CACHE").equals(action)) {
                String uri = intent.getStringExtra("com.LorroNia.baibuli.extra.FROM_URI");
                // Broadcasts for other URIs are ignored. The pending lookup is cleared before the
                // listener runs, so a lookup that the listener starts is not wiped out afterwards.
                if (pendingLookup != null && uri != null && uri.equals(pendingUri)) {
                    LookupCallbacks.LoadListener listener = pendingLookup;
                    pendingLookup = null;
                    listener.onLoaded(new LoadResult(intent.getStringExtra("com.LorroNia.baibuli.extra.TO_PATH")));
                }
            } else if ((AUDIO_CACHE + "ERROR").equals(action) && pendingLookup != null) {
                String text = intent.getStringExtra("com.LorroNia.baibuli.extra.ERROR_MESSAGE");
                // A missing or empty message falls back to download_failed; code -1 marks a
                // download error.
                failLookup(text == null || text.isEmpty() ? getString(R.string.download_failed) : text, -1);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The service is pointed at this screen's cache file as soon as the binder arrives.
            audioCache.changeCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With no service, lookUp fails with code -3 until the service reconnects.
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        nowPlaying = findViewById(R.id.now_playing);
        trackGrid = findViewById(R.id.track_grid);
        trackGrid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        for (String playlistBroadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + playlistBroadcast);
        }
        for (String cacheBroadcast : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction(AUDIO_CACHE + cacheBroadcast);
        }
        // The category lets replies that add CATEGORY_DEFAULT, as AudioCacheLoader's replies do,
        // match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before any service is started, so no answer can arrive before
        // it exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Loading comes first; a NOT_LOADED answer leads to expandPlaylist.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        Intent cacheIntent = new Intent("com.LorroNia.baibuli.AudioCache.action.START", null, this, AudioCacheService.class);
        // The service is started as well as bound, so it outlives the binding; binding gives the
        // direct reference that lookUp needs.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new layout manager computes the span count again, so a changed setting shows.
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, BASE_SPAN_COUNT));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        // Posted track-info results and the pending timeout are removed so that they don't run
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * No saved playlist: a skeleton from the string resources is expanded with the track arrays
     * and saved.
     */
    private void expandPlaylist() {
        // The skeleton has no tracks. It is made current before the request is sent, because the
        // request carries only resource ids and names, never a playlist.
        Playlist skeleton = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title),
                Collections.<AudioItem>emptyList());
        skeleton.author = getString(R.string.playlist_author);
        skeleton.coverImage = getString(R.string.playlist_cover);
        skeleton.description = getString(R.string.playlist_description);
        skeleton.language = getString(R.string.playlist_language);
        PlaylistManager.setCurrentPlaylist(skeleton);

        Intent expand = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, PlaylistManager.class);
        expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files);
        expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles);
        expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        expand.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        // FILENAME is PLAYLIST_FILE, the same file that onCreate asks PlaylistManager to load.
        expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist leaves the grid showing its previous tracks.
        if (playlist != null) {
            adapter.setTracks(playlist.tracks);
        }
    }

    /**
     * Looks the track up through the audio cache: its file on the audio server is downloaded, or
     * found already cached.
     */
    void lookUp(AudioItem item) {
        // The progress dialog is shown first so that failLookup's removeDialog(3) has a dialog to
        // remove on every path, including the immediate failure below.
        showDialog(3);
        pendingLookup = new TrackLookupListener(this, item);
        pendingUri = getString(R.string.audio_server) + item.path;
        // Code -3 covers both an unbound service and a refused enqueue.
        if (audioCache == null || !audioCache.enqueueDownload(pendingUri, false, false, null)) {
            failLookup(getString(R.string.download_unavailable), -3);
        }
    }

    private void failLookup(String text, int code) {
        LookupCallbacks.LoadListener listener = pendingLookup;
        // The pending lookup is cleared before the listener runs, so the failure is reported once
        // and a later broadcast finds nothing pending.
        pendingLookup = null;
        listener.onMessage(text, code);
        removeDialog(3);
        Toast.makeText(this, lookupError, Toast.LENGTH_LONG).show();
    }

    /**
     * Plays the found file and requests its track info: ShowTrackInfoCallback gets it, UnreadableTrackInfoRunnable
     * runs if it can't be read, TrackInfoTimeout if it has not come within the timeout.
     */
    void handleLookupResult(final AudioItem item, final LoadResult result) {
        // Playback starts at once; the metadata read below doesn't hold it up.
        startService(AudioService.createPlayIntent(this, result.path));

        // A fresh object on each call is the request's token. A newer call replaces
        // trackInfoRequest, so an older reader's result fails the identity check and is dropped.
        final Object request = new Object();
        trackInfoRequest = request;
        trackInfoTimeout = new TrackInfoTimeout(this, item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        trackInfoReader.execute(new Runnable() {
            @Override
            public void run() {
                TrackInfo info = null;
                boolean readable = true;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(result.path);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // Example: a file with no artist, album or genre tags is readable but leaves
                    // info null, so ShowTrackInfoCallback receives null.
                    if (artist != null || album != null || genre != null) {
                        info = new TrackInfo(artist == null ? "" : artist, album == null ? "" : album,
                                genre == null ? "" : genre);
                    }
                } catch (RuntimeException e) {
                    // A RuntimeException from setDataSource or from extraction marks the file
                    // unreadable instead of ending the pool thread.
                    readable = false;
                } finally {
                    try {
                        // A failing release is swallowed so that the outcome is still posted.
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
                final TrackInfo trackInfo = info;
                final boolean found = readable;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped when finishTrackInfoRequest has already run or a
                        // newer request has taken over.
                        if (trackInfoRequest != request) {
                            return;
                        }
                        if (found) {
                            new ShowTrackInfoCallback(Audioplayer.this, item).onTrackInfo(trackInfo);
                        } else {
                            // Finishing first cancels the timeout, so it cannot also report this
                            // request.
                            finishTrackInfoRequest();
                            new UnreadableTrackInfoRunnable(Audioplayer.this).run();
                        }
                    }
                });
            }
        });
    }

    /** Ends the pending track-info request: its timeout and any later result are dropped. */
    void finishTrackInfoRequest() {
        handler.removeCallbacks(trackInfoTimeout);
        trackInfoRequest = null;
    }

    /** Shows the track fields on the main screen. */
    void applyTrackInfo() {
        nowPlaying.setText(getString(R.string.now_playing, trackTitle, trackArtist));
    }

    /** Drops an earlier dialog 2, so the next one is built from the new fields. */
    void prepareTrackInfoDialog() {
        // showDialog reuses a managed dialog once it is built; removing it makes onCreateDialog
        // run again with the current fields.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The fields are read only when the dialog is built, which is why prepareTrackInfoDialog
        // drops the old one.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(getString(R.string.track_info, trackArtist, trackAlbum, trackGenre, trackComment, trackPath))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.looking_up_track));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** The playlist's tracks, each cell its title and description; a tap looks the track up. */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * The list starts empty so getItemCount works before any playlist arrives.
         */
        private List<AudioItem> tracks = new ArrayList<>();

        void setTracks(List<AudioItem> tracks) {
            // The list is kept by reference, not copied.
            this.tracks = tracks;
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the view itself.
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final TextView description;
        /**
         * Holders are recycled, so a click looks up whichever track was bound last.
         */
        private AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            view.setOnClickListener(this);
        }

        void bind(AudioItem track) {
            item = track;
            title.setText(track.title);
            description.setText(track.description);
        }

        @Override
        public void onClick(View view) {
            lookUp(item);
        }
    }
}
