/*
 * Tests the track screen against a local AudioServer that serves stubs/audio on the port of
 * R.string.audio_server, with the app's services run by ServiceRunner, which records every local
 * broadcast. Each test starts the activity through start(), which waits until the grid holds one
 * child per title. Tests then tap a grid cell, wait for the track info alert and compare its title
 * and message with the string resources. They also check the cached file, the AudioService state
 * and the toasts and lookupError shown when offline, when tags can't be read, when reading never
 * finishes, and when the server is gone.
 */
package com.LorroNia.baibuli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import audioserver.AudioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private ServiceRunner runner;
    private AudioServer server;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        runner = new ServiceRunner();
        // Installs the media shadows and the tags that a downloaded file gets, so playback starts
        // and the info dialog has fields to show.
        runner.useStubMedia();
        // The current playlist is static and so outlives a test; clearing it makes the activity
        // load or expand its playlist anew.
        PlaylistManager.setCurrentPlaylist(null);
        titles = runner.app.getResources().getStringArray(R.array.track_titles);
        server = new AudioServer(new File("stubs/audio"), Uri.parse(runner.app.getString(R.string.audio_server)).getPort());
        // The cache service is created, and its binder registered, before any activity binds to
        // it.
        runner.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop();
        // Sets the static registration for Audioplayer.CACHE_FILE back to null, so the next test
        // does not start with this test's map.
        AudioCacheService.registerMap(Audioplayer.CACHE_FILE, null);
    }

    /**
     * With cacheLoads true, also waits for a LOADED or ERROR broadcast; last() matches by suffix,
     * so an ERROR from PlaylistManager satisfies it as well.
     */
    private ActivityController<Audioplayer> start(boolean cacheLoads) {
        ActivityController<Audioplayer> controller = Robolectric.buildActivity(Audioplayer.class).setup();
        RecyclerView grid = (RecyclerView) controller.get().findViewById(R.id.track_grid);
        // Up once the grid shows the tracks and the audio cache has answered its load.
        runner.waitFor(() -> grid.getChildCount() == titles.length
                && (!cacheLoads || runner.last("LOADED") != null || runner.last("ERROR") != null));
        return controller;
    }

    /**
     * Walks the views depth first, parent before children, and keeps every TextView's text, even
     * hidden or empty ones; two text views per cell give title, description, title, description
     * and so on.
     */
    private static void texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** Taps the track and returns the dialog that then shows (dialog 3). */
    private Dialog tap(Audioplayer activity, int track) {
        ((RecyclerView) activity.findViewById(R.id.track_grid)).getChildAt(track).performClick();
        // A click is handled at once, so the latest dialog is the one that click showed, if any.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * ProgressDialog extends AlertDialog, so the instanceof check skips the progress dialog shown
     * while a track downloads and waits for the info alert itself.
     */
    private AlertDialog awaitTrackInfoDialog() {
        runner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void firstStartExpandsThePlaylistAndTheNextLoadsIt() {
        ActivityController<Audioplayer> first = start(true);
        List<String> shown = new ArrayList<>();
        texts(first.get().findViewById(R.id.track_grid), shown);
        String[] descriptions = runner.app.getResources().getStringArray(R.array.track_descriptions);
        // Three tracks, each giving its title then its description, in grid order.
        assertEquals(List.of(titles[0], descriptions[0], titles[1], descriptions[1], titles[2], descriptions[2]), shown);
        first.pause().stop().destroy();

        // Without a playlist in memory, the second start has to read the one saved by the first.
        PlaylistManager.setCurrentPlaylist(null);
        // Cleared so that the PLAYLIST_LOADED found below can only come from the second start.
        runner.broadcasts.clear();
        Audioplayer second = start(false).get();
        assertTrue(runner.last("PLAYLIST_LOADED") != null);
        List<String> again = new ArrayList<>();
        texts(second.findViewById(R.id.track_grid), again);
        assertEquals(shown, again);
    }

    @Test
    public void tappingATrackDownloadsPlaysAndShowsItsInfo() {
        Audioplayer activity = start(true).get();
        // Compared by identity: the dialog the tap showed must be managed dialog 3 of the
        // activity.
        assertTrue(tap(activity, 0) == shadowOf(activity).getDialogById(3));

        AlertDialog info = awaitTrackInfoDialog();
        assertEquals(titles[0], shadowOf(info).getTitle().toString());
        String uri = activity.getString(R.string.audio_server) + "tone_a.wav";
        String path = runner.get(AudioCacheService.class).getItemPath(uri);
        assertTrue(new File(path).isFile());
        // Artist, album and genre come from the tags that useStubMedia records for tone_a.wav once
        // it is downloaded; the fourth field is empty.
        assertEquals(activity.getString(R.string.track_info, "Baibuli Test Tones", "Sines", "Test", "", "tone_a.wav"), message(info));
        AudioService player = runner.get(AudioService.class);
        assertEquals(path, player.playingPath);
        // The media shadow gives every source a 500 ms length, so the player can reach STARTED.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.player).getState());
        assertTrue(shadowOf(activity).getDialogById(3) == null);
    }

    @Test
    public void untaggedUnreadableUnreachableAndSlowTracks() {
        Audioplayer activity = start(true).get();
        tap(activity, 2);
        AlertDialog info = awaitTrackInfoDialog();
        assertEquals(titles[2], shadowOf(info).getTitle().toString());
        // No tags are recorded for this file, so every tag field of the message is empty.
        assertEquals(activity.getString(R.string.track_info, "", "", "", "", "tone_silent.wav"), message(info));

        String path = runner.get(AudioCacheService.class).getItemPath(activity.getString(R.string.audio_server) + "tone_silent.wav");
        // The track is cached now, so the next tap reads tags from this path, and the retriever is
        // made to throw there.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        info.dismiss();
        assertTrue(tap(activity, 2) == shadowOf(activity).getDialogById(3));
        runner.waitFor(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(activity).getDialogById(3) == null);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network stands for being offline; the old info is kept for restoring later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(activity, 1);
        runner.waitFor(() -> activity.getString(R.string.download_unavailable).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(activity).getDialogById(3) == null);
        assertEquals(activity.getString(R.string.download_unavailable), activity.lookupError);

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // A reader that drops its task never fills in the tags, so the dialog can only come from
        // the timeout.
        activity.trackInfoReader = command -> { };
        tap(activity, 1);
        runner.awaitBroadcast("DOWNLOADED");
        // Advances the main looper's clock by the timeout so the delayed fallback runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer.TRACK_INFO_TIMEOUT_MILLIS));
        info = awaitTrackInfoDialog();
        assertEquals(titles[1], shadowOf(info).getTitle().toString());
        assertEquals(activity.getString(R.string.track_info, "", "", "", "", "tone_e.wav"), message(info));

        server.stop();
        tap(activity, 0);
        // lookupError still holds the offline message from before, so the wait needs it to change
        // to another error and that error to be the latest toast.
        runner.waitFor(() -> !activity.getString(R.string.download_unavailable).equals(activity.lookupError)
                && activity.lookupError.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(activity).getDialogById(3) == null);
    }
}
