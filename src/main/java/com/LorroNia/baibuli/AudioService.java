package com.LorroNia.baibuli;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * The app's playback service: plays the audio file it is started with (ACTION_PLAY, EXTRA_PATH).
 * PlaylistManager hands it the playlists it loads and the ones that expansion replaces.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.LorroNia.baibuli.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.LorroNia.baibuli.AudioService.extra.PATH";

    /** The playlist being played; null once expansion has replaced it. */
    private static volatile Playlist playlist;

    MediaPlayer player;
    /** The file now playing, or null. */
    String playingPath;

    static Intent createPlayIntent(Context context, String path) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_PATH, path);
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The old playlist is replaced by its expansion, which PlaylistManager holds as current.
     */
    static void onPlaylistExpanded(Playlist old) {
        if (playlist == old) {
            playlist = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_PATH));
        }
        return START_NOT_STICKY;
    }

    private void play(String path) {
        if (player == null) {
            player = new MediaPlayer();
        }
        player.reset();
        playingPath = null;
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
            playingPath = path;
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Unable to play " + path, e);
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
