package com.quatanix.ehr.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat
import com.quatanix.ehr.constants.RLinks
import com.quatanix.ehr.media.library.JsonSource
import com.quatanix.ehr.media.library.STATE_ERROR
import com.quatanix.ehr.media.library.STATE_INITIALIZING
import com.quatanix.ehr.media.library.flags
import com.quatanix.ehr.media.library.id
import com.quatanix.ehr.media.library.mediaUri
import com.quatanix.ehr.service.MusicHelper
import java.io.IOException
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Media browser service of the radio: its session plays one channel (or URI) at a time with a
 * [MediaPlayer]. The channels come from the JSON catalog at [RLinks.getChannelAll]; a channel's
 * media id is its id as a decimal string, and its media URI is its stream URL.
 *
 * States: prepare gives PAUSED, and only then is the item's metadata published; play gives
 * BUFFERING, then PLAYING once the stream is prepared; pause gives PAUSED and stop STOPPED, both
 * releasing the player (a live stream restarts on play); a failure gives ERROR. A broadcast of
 * [MusicHelper.ACTION_CLOSE] (the sleep timer) stops playback as pause does.
 */
class MusicService : MediaBrowserServiceCompat() {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Coroutines resume on the main thread, so the catalog's whenReady actions run there.
     */
    private val serviceScope =
        CoroutineScope(SupervisorJob() + Executor { mainHandler.post(it) }.asCoroutineDispatcher())

    private lateinit var session: MediaSessionCompat
    private lateinit var catalog: JsonSource

    /** The item prepared or playing; null before the first prepare. */
    private var current: MediaMetadataCompat? = null
    private var player: MediaPlayer? = null

    /** The session's current PlaybackStateCompat state. */
    private var state = PlaybackStateCompat.STATE_NONE

    /**
     * The sleep timer stops playback the way the app's stop button does (MusicHelper pauses),
     * so the channel stays prepared and the play button can start it again.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            pausePlayback()
        }
    }

    override fun onCreate() {
        super.onCreate()

        session = MediaSessionCompat(this, TAG).apply {
            setCallback(SessionCallback())
        }
        // The session has a state and its token is set before any client can connect;
        // MediaBrowserServiceCompat needs the token from onCreate.
        setState(PlaybackStateCompat.STATE_NONE)
        sessionToken = session.sessionToken

        // Loading starts at once; browse and play requests that come earlier wait in whenReady.
        catalog = JsonSource(Uri.parse(RLinks.getChannelAll()))
        serviceScope.launch { catalog.load() }

        // The sleep timer's broadcast is sent by the app itself, which a not-exported receiver
        // still gets.
        val filter = IntentFilter(MusicHelper.ACTION_CLOSE)
        // The exported flag exists only from API 33, so older versions register without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(closeReceiver, filter)
        }
    }

    override fun onDestroy() {
        // The receiver goes first, so a late sleep-timer broadcast never reaches a released
        // session; cancelling the scope drops a load still running.
        unregisterReceiver(closeReceiver)
        serviceScope.cancel()
        releasePlayer()
        session.isActive = false
        session.release()
        super.onDestroy()
    }

    /**
     * Every client gets the same root, whose children are the channels.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
        BrowserRoot(ROOT_ID, null)

    /**
     * The root's children are the catalog's playable channels, sent once the catalog has loaded
     * (null when it failed to load).
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaItem>>) {
        // Only the root has children; any other id gets an empty list.
        if (parentId != ROOT_ID) {
            result.sendResult(mutableListOf())
            return
        }
        val sent = whenCatalogReady { loaded ->
            result.sendResult(
                if (loaded) {
                    // Only items with the playable flag are listed. An item with no flags key
                    // reads as 0 and is left out.
                    catalog.filter { it.flags and MediaItem.FLAG_PLAYABLE != 0 }
                        .map { MediaItem(it.description, it.flags) }
                        .toMutableList()
                } else {
                    // A null result tells the browser client that loading failed.
                    null
                }
            )
        }
        // A result neither sent nor detached when onLoadChildren returns is an error in
        // MediaBrowserServiceCompat. Detaching lets the whenReady action send it later.
        if (!sent) {
            result.detach()
        }
    }

    /**
     * Runs [action] once the catalog has loaded; a catalog that failed to load is loaded again
     * first. Returns true when [action] ran at once.
     */
    private fun whenCatalogReady(action: (Boolean) -> Unit): Boolean {
        // Resetting to INITIALIZING before whenReady makes the action wait for the new load
        // instead of running at once with false.
        if (catalog.state == STATE_ERROR) {
            catalog.state = STATE_INITIALIZING
            serviceScope.launch { catalog.load() }
        }
        return catalog.whenReady(action)
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPrepareFromMediaId(mediaId: String, extras: Bundle?) = prepareChannel(mediaId, false)

        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) = prepareChannel(mediaId, true)

        override fun onPrepareFromUri(uri: Uri, extras: Bundle?) = prepare(uriItem(uri), false)

        override fun onPlayFromUri(uri: Uri, extras: Bundle?) = prepare(uriItem(uri), true)

        /**
         * Play with nothing prepared does nothing. After a pause or stop, the current item starts
         * again from a new player.
         */
        override fun onPlay() {
            if (current != null) {
                startPlayer()
            }
        }

        override fun onPause() = pausePlayback()

        override fun onStop() = stopPlayback()

        /**
         * Seeks a prepared player; before play (a live stream starts anew) only the state's
         * position changes.
         */
        override fun onSeekTo(pos: Long) {
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                player?.seekTo(pos.toInt())
            }
            session.setPlaybackState(stateOf(state, pos))
        }
    }

    /**
     * Prepares (and with [play] starts) the catalog channel with [mediaId], waiting for the
     * catalog if it has not loaded yet.
     */
    private fun prepareChannel(mediaId: String, play: Boolean) {
        whenCatalogReady { loaded ->
            val item = if (loaded) catalog.find { it.id == mediaId } else null
            // A catalog that failed to load, or that has no channel with this id, gives ERROR.
            if (item == null) {
                setError("No channel $mediaId")
            } else {
                prepare(item, play)
            }
        }
    }

    /**
     * An item for a URI outside the catalog; its media id "" tells the app no channel plays.
     */
    private fun uriItem(uri: Uri): MediaMetadataCompat = MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri.toString())
        .build()

    /**
     * The state becomes PAUSED before the item's metadata is published, so a client that sees
     * the new item already finds it prepared. The metadata is published only when the item
     * changes: the app answers each new metadata by asking to play that channel, which after a
     * failure would otherwise repeat without end.
     */
    private fun prepare(item: MediaMetadataCompat, play: Boolean) {
        // Any running player is released first, so there is never more than one.
        releasePlayer()
        // Items from URIs all have the id "", so only their URI tells them apart.
        val changed = current.let { it == null || it.id != item.id || it.mediaUri != item.mediaUri }
        current = item
        setState(PlaybackStateCompat.STATE_PAUSED)
        if (changed) {
            session.setMetadata(item)
        }
        if (play) {
            startPlayer()
        }
    }

    /**
     * BUFFERING while a new player prepares the current item's stream, then PLAYING.
     */
    private fun startPlayer() {
        // Nothing plays before the first prepare.
        val item = current ?: return
        val url = item.mediaUri
        // The old player is released before the URL is checked, so a missing URL also ends
        // playback.
        releasePlayer()
        if (url.isNullOrEmpty()) {
            setError("No stream URL for ${item.id}")
            return
        }
        setState(PlaybackStateCompat.STATE_BUFFERING)

        val mediaPlayer = MediaPlayer()
        // The player is stored before it prepares, so a pause or stop while buffering releases it.
        player = mediaPlayer
        mediaPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        // prepareAsync returns at once; start and PLAYING happen here once the stream is ready.
        mediaPlayer.setOnPreparedListener { prepared ->
            prepared.start()
            setState(PlaybackStateCompat.STATE_PLAYING)
        }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            releasePlayer()
            setError("Player error $what/$extra")
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            true
        }
        // An unusable URL makes setDataSource throw IOException or IllegalArgumentException;
        // either one gives ERROR.
        try {
            mediaPlayer.setDataSource(url)
            mediaPlayer.prepareAsync()
        } catch (ex: IOException) {
            releasePlayer()
            setError("Cannot play $url: ${ex.message}")
        } catch (ex: IllegalArgumentException) {
            releasePlayer()
            setError("Cannot play $url: ${ex.message}")
        }
    }

    private fun pausePlayback() {
        // A pause with nothing prepared leaves the state unchanged.
        if (current != null) {
            releasePlayer()
            setState(PlaybackStateCompat.STATE_PAUSED)
        }
    }

    /**
     * Stop keeps current, so a later play starts the same item again.
     */
    private fun stopPlayback() {
        releasePlayer()
        setState(PlaybackStateCompat.STATE_STOPPED)
    }

    private fun releasePlayer() {
        player?.release()
        player = null
    }

    /**
     * The session is active only while buffering or playing.
     */
    private fun setState(newState: Int) {
        state = newState
        session.isActive = newState == PlaybackStateCompat.STATE_BUFFERING || newState == PlaybackStateCompat.STATE_PLAYING
        session.setPlaybackState(stateOf(newState))
    }

    private fun setError(message: String) {
        Log.e(TAG, message)
        // The error state has position 0 and speed 0, but it still offers ACTIONS, so a client can
        // retry with play or choose another channel.
        state = PlaybackStateCompat.STATE_ERROR
        session.isActive = false
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(PlaybackStateCompat.STATE_ERROR, 0, 0f)
                .setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, message)
                .build()
        )
    }

    /**
     * The speed is 1 only while PLAYING, so clients move the position forward only then.
     */
    private fun stateOf(stateCode: Int, position: Long = 0): PlaybackStateCompat =
        PlaybackStateCompat.Builder()
            .setActions(ACTIONS)
            .setState(stateCode, position, if (stateCode == PlaybackStateCompat.STATE_PLAYING) 1f else 0f)
            .build()

    companion object {
        private const val TAG = "MusicService"
        private const val ROOT_ID = "/"

        // The same actions are offered in every state, including ERROR.
        private const val ACTIONS = PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_STOP or
                PlaybackStateCompat.ACTION_SEEK_TO or
                PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
                PlaybackStateCompat.ACTION_PLAY_FROM_URI
    }
}
