/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, driven by action
 * intents and answered with local broadcasts. onHandleIntent dispatches each queued intent: LOAD
 * goes through loadPlaylist, EXPAND builds a Playlist.PlaylistExpander from resource string
 * arrays, and SAVE goes through savePlaylist. The static activePlaylist is shared across calls.
 * Loaded and expanded results replace it, and EXPAND and SAVE read it, so a load, an expansion or
 * setActivePlaylist must come before them. Every step goes through setStatus, which also persists
 * the status so the static readStatus helpers can query progress from any context. Cancellation
 * arrives through onStartCommand on the main thread, and the worker sees it through volatile
 * fields.
 */
package com.LorroNia.baibuli;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/* -------------------------------------------------------------------------
** PlaylistManager
** -------------------------------------------------------------------------
** A service that handles loading, expanding, and saving of playlists.
**
** It takes these actions:  LOAD, EXPAND, SAVE, CANCEL.
**
** It replies with these broadcasts:
**   PLAYLIST_LOADED
**   PLAYLIST_NOT_LOADED
**   PLAYLIST_EXPANDED
**   PLAYLIST_SAVED
**   ERROR
** -------------------------------------------------------------------------
*/

public class Audioplayer_1617783044_c6eb067884_PlaylistManager extends IntentService
{

/**
 * Package prefix shared by every action, broadcast and extra name below. Actions and broadcasts
 * add PACKAGE_CLASS_NAME, while extras use the shorter K plus "PlaylistManager.".
 */
private final static String K = "com.LorroNia.baibuli.";
private final static String PACKAGE_CLASS_NAME = K + "Audioplayer_1617783044_c6eb067884.PlaylistManager";
private final static String ACTION_PREFIX = PACKAGE_CLASS_NAME + ".action.";
public final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
public final static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
public final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
public final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
private final static String BROADCAST_PREFIX = PACKAGE_CLASS_NAME + ".broadcast.";
public final static String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
public final static String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
public final static String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
public final static String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
public final static String ERROR = BROADCAST_PREFIX + "ERROR";
public static String getActionPrefix()
  { return PACKAGE_CLASS_NAME + "."; }

/**
 * Static so it outlives each service instance. broadcastLoaded and broadcastExpanded overwrite it,
 * and EXPAND and SAVE use it as their input.
 */
private static Playlist activePlaylist = null;
static void setActivePlaylist( Playlist p )
  { activePlaylist = p; }
static Playlist getActivePlaylist()
  { return( activePlaylist ); }

/**
 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them on
 * the main thread. savePlaylist also stores its loader in playlistLoader, so that field does not
 * always refer to a load.
 */
private volatile Playlist.PlaylistLoader playlistLoader;
private volatile Playlist.PlaylistExpander playlistExpander;
/**
 * Set only by a CANCEL intent and not cleared anywhere in this class, so later LOAD and EXPAND
 * intents handled by the same instance report as cancelled.
 */
private volatile boolean cancelRequested;
/**
 * Mirrors the last value given to setStatus. broadcastNotLoaded and broadcastError send its name,
 * and onDestroy reads it to leave a running save alone.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private LocalBroadcastManager broadcastManager;

public final static String EXTRA_PREFIX = K + "PlaylistManager.extra.";
public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
public final static String PERSISTENT_STATE = PACKAGE_CLASS_NAME;
public final static String STATUS = "STATUS";
/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age used when a LOAD intent carries no
 * EXTRA_MAX_AGE_MILLISECS.
 */
public final static long MILLISECONDS_PER_DAY = 24L * 60L * 60L * 1000L;

public Audioplayer_1617783044_c6eb067884_PlaylistManager()
{
  super( "Audioplayer_1617783044_c6eb067884_PlaylistManager" );
}

@Override
public void onCreate()
{
  super.onCreate();
  // Obtained once per instance in onCreate, which Android runs before any intent is delivered.
  // Every broadcast helper sends through it.
  broadcastManager = LocalBroadcastManager.getInstance( this );
}

@Override
public void onDestroy()
{
  // While status is SAVING, playlistLoader holds the loader that savePlaylist created, so it is
  // not marked cancelled. Otherwise a pending or running load is stopped by setting its state
  // directly.
  if ( (status != PlaylistStatus.SAVING) &&
       (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()) )
    { playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }

  // A pending or running expansion is stopped through the expander's own cancel method, unlike the
  // loader, whose state is set directly.
  if ( (playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()) )
    { playlistExpander.cancel(); }

  super.onDestroy();
}

@Override
public int onStartCommand( Intent intent, int flags, int startId )
{
  // CANCEL is handled here on the main thread because onHandleIntent runs queued intents one at a
  // time and would see it only after the current LOAD or EXPAND finished. The flag and cancelled
  // states set here are what onHandleIntent checks once the running step returns.
  if ( (intent != null)
    && ACTION_CANCEL.equals(intent.getAction()) )
  {
    cancelRequested = true;
    if ( playlistLoader != null )
      { playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }

    if ( playlistExpander != null )
      { playlistExpander.cancel(); }

    stopSelf();
  }
  // The cancel intent is still passed on and queued, and onHandleIntent reaches its empty CANCEL
  // branch with it.
  return super.onStartCommand( intent, flags, startId );
}

@Override
protected void onHandleIntent( Intent intent )
{
  Playlist playlist = null;

  if ( intent != null )
  {
    final String action = intent.getAction();

    if ( ACTION_LOAD.equals(action) )
    {
      setStatus( PlaylistStatus.LOADING );
      final String filename = intent.getStringExtra( EXTRA_FILENAME );
      final long maxAgeMillisecs
        = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY );

      // A missing or empty name ends the request with ERROR_LOADING and an error broadcast. That
      // broadcast gets a filename extra only when the name is non-null.
      if ( (filename == null) || "".equals(filename) )
      {
        setStatus( PlaylistStatus.ERROR_LOADING );
        broadcastError( filename, (String)null );
        return;
      }

      // loadPlaylist returns null for a stale, missing, failed or cancelled file, having set the
      // matching status first.
      playlist = loadPlaylist( filename, maxAgeMillisecs );

      // Checked before reporting, so a cancel that arrives during the load yields
      // CANCELLED_LOADING and an error broadcast even if a playlist was read.
      if ( cancelRequested
        || (playlistLoader != null && playlistLoader.isCancelled())
        || (playlistExpander != null && playlistExpander.isCancelled()) )
      {
        setStatus( PlaylistStatus.CANCELLED_LOADING );
        broadcastError( filename, (String)null );
        return;
      }

      // Example: a file saved two days ago, checked against the default one-day limit, comes back
      // null with status STALE, so broadcastNotLoaded sends STALE in EXTRA_STATUS.
      if ( playlist != null )
        { broadcastLoaded( playlist, filename ); }
      else
        { broadcastNotLoaded( filename ); }
    }
    
    else
      if ( ACTION_EXPAND.equals(action) )
      {
        setStatus( PlaylistStatus.EXPANDING );

        // EXPAND works from the playlist last loaded, expanded or set through setActivePlaylist.
        // With none, it fails at once with ERROR_EXPANDING and sends no filename or id.
        Playlist referencePlaylist = Audioplayer_1617783044_c6eb067884_PlaylistManager.activePlaylist;
        if ( referencePlaylist == null )
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( (String)null, (String)null );
          return;
        }

        final int filesResId =
          intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
        final int titlesResId =
          intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
        final int descriptionsResId =
          intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
        final int trackTypesResId =
          intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        // An empty filename turns off saving after expansion. A null one does not, and
        // savePlaylist later rejects it with ERROR_SAVING.
        final boolean saveAfterExpanding = "".equals(filename) ? false
          : intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

        // A cancel received before expansion starts skips the work and reports CANCELLED_EXPANDING
        // with the reference playlist's id.
        if ( cancelRequested )
        {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( (String)null, referencePlaylist.id );
          return;
        }
        else if ( referencePlaylist != null )
        {
          Resources res = getResources();
          if ( res != null )
          {
            playlistExpander = new Playlist.PlaylistExpander
              ( referencePlaylist.id,
                referencePlaylist.title );

            if ( playlistExpander != null )
            {
              // The four arrays come from the resource ids in the intent and are passed to expand
              // in this order. The expander takes its id and title from the constructor, and
              // creator, info, annotation and image from the reference playlist.
              final String[] files = res.getStringArray( filesResId );
              final String[] titles = res.getStringArray( titlesResId );
              final String[] descriptions = res.getStringArray( descriptionsResId );
              final String[] trackTypeIds = res.getStringArray( trackTypesResId );
              playlistExpander.creator = referencePlaylist.creator;
              playlistExpander.info = referencePlaylist.info;
              playlistExpander.annotation = referencePlaylist.annotation;
              playlistExpander.image = referencePlaylist.image;
              playlist = playlistExpander.expand( files, titles, descriptions, trackTypeIds ).toPlaylist();
            }
          }
        }

        // expand may be cancelled from onStartCommand or onDestroy while it runs. In that case its
        // result is discarded rather than broadcast.
        if ( (playlistExpander != null) && playlistExpander.isCancelled() )
        {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( (String)null, referencePlaylist.id );
          return;
        }

        if ( playlist != null )
        {
          setStatus( PlaylistStatus.EXPANDED );
          // AudioService gets the reference playlist before broadcastExpanded replaces
          // activePlaylist with the expanded one, so the notification and the broadcast refer to
          // different objects.
          AudioService.onPlaylistExpanded( referencePlaylist );
          broadcastExpanded( playlist );
          // Saving after the broadcast means listeners already have PLAYLIST_EXPANDED when
          // PLAYLIST_SAVED or a save error follows.
          if ( saveAfterExpanding ) { savePlaylist( playlist, filename ); }
        }
        else
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( (String)null, referencePlaylist.id );
        }
      }

      else
        if ( ACTION_SAVE.equals(action) )
        {
          setStatus( PlaylistStatus.SAVING );
          final String filename = intent.getStringExtra( EXTRA_FILENAME );
          // SAVE writes whatever activePlaylist holds. If nothing was loaded, expanded or set,
          // savePlaylist reports ERROR_SAVING.
          savePlaylist( Audioplayer_1617783044_c6eb067884_PlaylistManager.activePlaylist, filename );
        }

        else if ( ACTION_CANCEL.equals(action) )
        {
          // Cancel requests are handled in onStartCommand.
        }
    }
} // !onHandleIntent

private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs )
{
  Playlist p = null;
  // A new loader is made for each call and stored in the field, so CANCEL and onDestroy can reach
  // it while load runs.
  playlistLoader = new Playlist.PlaylistLoader();

  if ( playlistLoader != null )
  {
    try
    {
      // The time is taken before load, so the age reflects when the request started, not when
      // reading ended.
      final long now = System.currentTimeMillis();
      playlistLoader.load( Audioplayer_1617783044_c6eb067884_PlaylistManager.this, filename );
      // Returns null, setting ERROR_LOADING on failure. onHandleIntent decides between cancelled
      // and not loaded.
      if ( playlistLoader.hasFailed() )
        { setStatus( PlaylistStatus.ERROR_LOADING ); }
      // A cancelled or failed load returns null. A cancel keeps the LOADING status, so
      // onHandleIntent can report it as cancelled.
      if ( playlistLoader.isCancelled() || playlistLoader.hasFailed() )
        { return( p ); }
      // A loader timestamp later than now gives a negative age, which counts as stale.
      final long age = (now - playlistLoader.timestamp);
      // A maximum of zero or less disables the check, as createLoadIntent does. Example: with
      // 86,400,000 ms, a timestamp 3,600,000 ms old is FRESH and one 90,000,000 ms old is STALE.
      if ( (maxAgeMillisecs <= 0L) ||
           ((age >= 0L) && (age <= maxAgeMillisecs)) )
      {
        p = playlistLoader.createPlaylist( Audioplayer_1617783044_c6eb067884_PlaylistManager.this );
        setStatus( PlaylistStatus.FRESH );
        AudioService.onPlaylistLoaded( p );
      }
      else
      {
        setStatus( PlaylistStatus.STALE );
      }
    }
    catch ( FileNotFoundException fnf )
    {
      // FileNotFoundException is caught before IOException because it is a subclass, so a missing
      // file gives NOT_FOUND rather than ERROR_LOADING.
      setStatus( PlaylistStatus.NOT_FOUND );
    }
    catch ( IOException ioe )
    {
      ioe.printStackTrace();
      setStatus( PlaylistStatus.ERROR_LOADING );
    }
  }
  return( p );
} // !loadPlaylist

private void savePlaylist( final Playlist p, final String filename )
{
  // A null playlist, or a null or empty filename, fails with ERROR_SAVING before any loader is
  // created.
  if ( (p == null) || (filename == null) || "".equals(filename) )
  {
    setStatus( PlaylistStatus.ERROR_SAVING );
    broadcastError( filename, (String)null );
    return;
  }

  setStatus( PlaylistStatus.SAVING );
  // The save reuses the playlistLoader field, which is why onDestroy checks for SAVING before
  // cancelling it.
  playlistLoader = new Playlist.PlaylistLoader( p );
  if ( playlistLoader == null )
    { return; }

  try
  {
    playlistLoader.save( Audioplayer_1617783044_c6eb067884_PlaylistManager.this, filename );
    // SAVED and PLAYLIST_SAVED follow only when save returns without an IOException.
    setStatus( PlaylistStatus.SAVED );
    broadcastSaved( filename );
  }
  catch ( IOException ioe )
  {
    ioe.printStackTrace();
    setStatus( PlaylistStatus.ERROR_SAVING );
    broadcastError( filename, (String)null );
  }
} // !savePlaylist

private void setStatus( PlaylistStatus s )
{
  // The field serves this instance's broadcasts. The persisted copy lets static readers such as
  // isExpanding see progress from any context.
  status = s;
  persistStatus( STATUS, s );
} // !setStatus

private void persistStatus( final String key, final PlaylistStatus status )
{
  SharedPreferences prefs = getSharedPreferences( PERSISTENT_STATE, Context.MODE_PRIVATE );
  if ( prefs != null )
  {
    SharedPreferences.Editor editor = prefs.edit();
    if ( editor != null )
    {
      editor.putString( key, status.name() );
      // commit writes synchronously, so the stored status is current before the worker's next step
      // runs.
      editor.commit();
    }
  }
} // !persistStatus

static PlaylistStatus readStatus( ContextWrapper app )
{
  PlaylistStatus status = PlaylistStatus.UNKNOWN;
  SharedPreferences prefs = app.getSharedPreferences( PERSISTENT_STATE, Context.MODE_PRIVATE );
  if ( prefs != null )
  {
    // With no stored value the result stays UNKNOWN. A stored name that matches no PlaylistStatus
    // constant makes valueOf throw IllegalArgumentException.
    if ( prefs.contains(STATUS) )
      { status = PlaylistStatus.valueOf( prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()) ); }
  }
  return( status );
} // !readStatus

static boolean isExpanding( ContextWrapper app )
  { return( readStatus(app) == PlaylistStatus.EXPANDING ); }

static boolean isLoadingOrExpanding( ContextWrapper app )
{
  PlaylistStatus status = readStatus( app );
  // Only LOADING and EXPANDING give true. Every other status, including SAVING, gives false.
  return( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
}

static boolean isSavingOrExpanding( ContextWrapper app )
{
  PlaylistStatus status = readStatus( app );
  return( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
}

static Intent createLoadIntent( Context apptx, String filename )
{
  // An explicit intent aimed at this service class, with no data URI.
  Intent intent = new Intent
    ( ACTION_LOAD, (Uri)null, apptx, Audioplayer_1617783044_c6eb067884_PlaylistManager.class );
  intent.putExtra( EXTRA_FILENAME, filename );
  intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L ); // 0 disables the age check
  return( intent );
}

private void broadcastLoaded( Playlist p, String filename )
{
  Intent intent = new Intent();
  intent.setAction( PLAYLIST_LOADED );
  intent.addCategory( Intent.CATEGORY_DEFAULT );
  // The loaded playlist becomes activePlaylist here, so later EXPAND and SAVE intents work on it.
  activePlaylist = p;
  intent.putExtra( EXTRA_FILENAME, filename );
  intent.putExtra( EXTRA_PLAYLIST_ID, p.id );
  broadcastManager.a( intent );
} // !broadcastLoaded

private void broadcastSaved( String filename )
{
  Intent intent = new Intent();
  intent.setAction( PLAYLIST_SAVED );
  intent.addCategory( Intent.CATEGORY_DEFAULT );
  intent.putExtra( EXTRA_FILENAME, filename );
  broadcastManager.a( intent );
}

private void broadcastNotLoaded( final String filename )
{
  Intent intent = new Intent();
  intent.setAction( PLAYLIST_NOT_LOADED );
  intent.addCategory( Intent.CATEGORY_DEFAULT );
  // Carries the status that explains the outcome, such as NOT_FOUND or STALE, since this broadcast
  // has no other reason field.
  intent.putExtra( EXTRA_STATUS, status.name() );
  intent.putExtra( EXTRA_FILENAME, filename );
  broadcastManager.a( intent );
}

private void broadcastExpanded( Playlist p )
{
  Intent intent = new Intent();
  intent.setAction( PLAYLIST_EXPANDED );
  intent.addCategory( Intent.CATEGORY_DEFAULT );
  // Replaces activePlaylist with the expanded result, after AudioService was given the reference
  // playlist.
  activePlaylist = p;
  intent.putExtra( EXTRA_PLAYLIST_ID, p.id );
  broadcastManager.a( intent );
}

private void broadcastError( final String filename, final String playlistId )
{
  Intent intent = new Intent();
  intent.setAction( ERROR );
  intent.addCategory( Intent.CATEGORY_DEFAULT );
  // Status is always included. Filename and playlist id are added only when non-null, so receivers
  // must allow for either being absent.
  intent.putExtra( EXTRA_STATUS, status.name() );
  if ( filename != null )
    { intent.putExtra( EXTRA_FILENAME, filename ); }
  if ( playlistId != null )
    { intent.putExtra( EXTRA_PLAYLIST_ID, playlistId ); }
  broadcastManager.a( intent );
}

} // !class Audioplayer_1617783044_c6eb067884_PlaylistManager
