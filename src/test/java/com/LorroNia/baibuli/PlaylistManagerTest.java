/*
 * Drives the PlaylistManager service through intents named getActionPrefix() + "action." + NAME
 * with extras keyed EXTRA + NAME, and reads results from the local broadcasts that ServiceRunner
 * records. A broadcast is found by the end of its action, and its outcome by its STATUS extra. The
 * tests cover a missing file that is expanded from resources, saved and loaded again, a stale file
 * and a corrupt one, expanding with no current playlist, saving with no filename, and cancelling.
 * setUp clears the static current playlist so no test inherits one.
 */
package com.LorroNia.baibuli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the service reads and writes.
     */
    private static final String EXTRA = "com.LorroNia.baibuli.PlaylistManager.extra.";
    /**
     * Stored in the app's private files, where openFileOutput below overwrites it.
     */
    private static final String FILE = "playlist.json";

    private ServiceRunner runner;

    @Before
    public void setUp() {
        runner = new ServiceRunner();
        PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent request(String action) {
        // Made explicit with the service class, so ServiceRunner.deliver can find the service to
        // hand it to.
        return new Intent(PlaylistManager.getActionPrefix() + "action." + action, null, runner.app, PlaylistManager.class);
    }

    /**
     * Expansion reads four parallel resource arrays for each track's file, title, description and
     * type, then saves to FILE.
     */
    private Intent expand() {
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * A playlist without tracks; expansion supplies the tracks, and the author and language set
     * here show that fields outside the tracks survive a save and load.
     */
    private static Playlist skeleton() {
        Playlist skeleton = new Playlist("tones", "Three tones", Collections.<AudioItem>emptyList());
        skeleton.author = "Baibuli";
        skeleton.language = "en";
        return skeleton;
    }

    private void expandAndSave() {
        // Expanding needs a current playlist; without one the service reports ERROR_EXPANDING, as
        // a later test shows.
        PlaylistManager.setCurrentPlaylist(skeleton());
        runner.app.startService(expand());
        runner.awaitBroadcast("PLAYLIST_SAVED");
    }

    @Test
    public void missingFileIsExpandedSavedAndLoadedAgain() {
        runner.app.startService(PlaylistManager.createLoadIntent(runner.app, FILE));
        Intent notLoaded = runner.awaitBroadcast("PLAYLIST_NOT_LOADED");
        // Nothing has been saved yet in this test, so the file is missing.
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        assertEquals("tones", runner.last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        String[] titles = runner.app.getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        // Each track's path is taken from the matching entry of track_files.
        assertEquals(runner.app.getResources().getStringArray(R.array.track_files)[1], expanded.tracks.get(1).path);

        // Clears memory so the load has to read the saved file.
        PlaylistManager.setCurrentPlaylist(null);
        runner.app.startService(PlaylistManager.createLoadIntent(runner.app, FILE));
        assertEquals("tones", runner.awaitBroadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(runner.app));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Three tones", loaded.title);
        assertEquals("Baibuli", loaded.author);
        assertEquals("en", loaded.language);
        assertEquals(titles.length, loaded.tracks.size());
        assertEquals(titles[2], loaded.tracks.get(2).title);
        // Description and type are compared with the expanded playlist, so they must round-trip
        // through the file unchanged.
        assertEquals(expanded.tracks.get(2).description, loaded.tracks.get(2).description);
        assertEquals(expanded.tracks.get(2).type, loaded.tracks.get(2).type);
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStaleAndAnUnreadableFileAnError() throws Exception {
        expandAndSave();
        // After 20 ms the file is older than the 10 ms maximum age passed below, so the load is
        // refused as STALE.
        Thread.sleep(20);
        runner.app.startService(request("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", runner.awaitBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Mode 0 is MODE_PRIVATE, which truncates, so the file holds only text that won't parse.
        try (FileOutputStream out = runner.app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // awaitBroadcast returns at once when a match exists, so without this it would return the
        // STALE broadcast.
        runner.broadcasts.clear();
        runner.app.startService(PlaylistManager.createLoadIntent(runner.app, FILE));
        assertEquals("ERROR_LOADING", runner.awaitBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutNameFail() {
        // setUp left no current playlist, so there is nothing to expand.
        runner.app.startService(expand());
        assertEquals("ERROR_EXPANDING", runner.awaitBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.readStatus(runner.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(runner.app));

        runner.broadcasts.clear();
        PlaylistManager.setCurrentPlaylist(skeleton());
        // No FILENAME extra is given, so the save has nowhere to write.
        runner.app.startService(request("SAVE"));
        assertEquals("ERROR_SAVING", runner.awaitBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(PlaylistManager.isSavingOrExpanding(runner.app));
        assertNull(runner.last("PLAYLIST_SAVED"));
    }

    @Test
    public void cancelStopsTheQueuedLoadAndExpand() {
        expandAndSave();
        runner.app.startService(request("CANCEL"));
        runner.app.startService(PlaylistManager.createLoadIntent(runner.app, FILE));
        // The single CANCEL also applies to the load sent after it.
        assertEquals("CANCELLED_LOADING", runner.awaitBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertTrue(runner.last("PLAYLIST_LOADED") == null);

        // The expand is reported cancelled once; the load queued after it shows that it has ended.
        runner.app.startService(expand());
        runner.app.startService(PlaylistManager.createLoadIntent(runner.app, FILE));
        runner.waitFor(() -> errorStatuses().size() >= 3);
        // The list is never cleared, so the first cancelled load is counted first.
        assertEquals(List.of("CANCELLED_LOADING", "CANCELLED_EXPANDING", "CANCELLED_LOADING"), errorStatuses());
    }

    /**
     * Collects the STATUS of each broadcast whose action ends in ".ERROR", from any sender, in the
     * order it arrived.
     */
    private List<String> errorStatuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent broadcast : runner.broadcasts) {
            if (broadcast.getAction().endsWith(".ERROR")) {
                statuses.add(broadcast.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }
}
