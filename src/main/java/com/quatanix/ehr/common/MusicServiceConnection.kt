package com.quatanix.ehr.common

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Connects a [MediaBrowserCompat] to the media service named by [serviceComponent] and follows
 * its session through a [MediaControllerCompat]: the connection, the item now playing and the
 * playback state come out as [LiveData]. One instance per process, from [getInstance].
 */
class MusicServiceConnection(context: Context, serviceComponent: ComponentName) {
    /**
     * Each value starts non-null, so observers never receive null.
     */
    private val _isConnected = MutableLiveData(false)
    private val _nowPlaying = MutableLiveData(NOTHING_PLAYING)
    private val _playbackState = MutableLiveData(EMPTY_PLAYBACK_STATE)

    /** True while the browser is connected to the service. */
    val isConnected: LiveData<Boolean> = _isConnected

    /** The session's metadata; [NOTHING_PLAYING] (media id "") before any, never null. */
    val nowPlaying: LiveData<MediaMetadataCompat> = _nowPlaying

    /** The session's playback state; STATE_NONE before any, never null. */
    val playbackState: LiveData<PlaybackStateCompat> = _playbackState

    /** The session's transport controls; only available once [isConnected] is true. */
    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController.transportControls

    /**
     * The application context keeps the process-wide instance from holding on to an Activity.
     */
    private val appContext = context.applicationContext ?: context
    private val connectionCallback = ConnectionCallback()
    /**
     * Declared after connectionCallback because property initializers run in order. connect() is
     * asynchronous; its outcome arrives through the callback.
     */
    private val mediaBrowser = MediaBrowserCompat(appContext, serviceComponent, connectionCallback, null)
        .apply { connect() }
    /**
     * Reading transportControls before onConnected throws, as this is not yet set.
     */
    private lateinit var mediaController: MediaControllerCompat

    private inner class ConnectionCallback : MediaBrowserCompat.ConnectionCallback() {
        /**
         * Builds the controller from the session token and follows it.
         */
        override fun onConnected() {
            mediaController = MediaControllerCompat(appContext, mediaBrowser.sessionToken).apply {
                registerCallback(MediaControllerCallback())
            }
            // postValue because browser callbacks need not arrive on the main thread; values
            // posted in quick succession may reach observers only as the last one.
            _isConnected.postValue(true)
        }

        override fun onConnectionSuspended() {
            _isConnected.postValue(false)
        }

        override fun onConnectionFailed() {
            _isConnected.postValue(false)
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            _playbackState.postValue(state ?: EMPTY_PLAYBACK_STATE)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            _nowPlaying.postValue(metadata ?: NOTHING_PLAYING)
        }

        /**
         * The service's session is gone, so the connection counts as lost.
         */
        override fun onSessionDestroyed() {
            // The controller is not rebuilt here; that happens on the next onConnected.
            connectionCallback.onConnectionSuspended()
        }
    }

    companion object {
        @Volatile
        private var instance: MusicServiceConnection? = null

        /**
         * Once an instance exists, the context and component of later calls are ignored.
         */
        fun getInstance(context: Context, serviceComponent: ComponentName): MusicServiceConnection =
            instance ?: synchronized(this) {
                instance ?: MusicServiceConnection(context, serviceComponent).also { instance = it }
            }
    }
}

/** State before the session reports any. */
private val EMPTY_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.Builder()
    .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
    .build()

/** Metadata before the session reports any: media id "" means nothing is playing. */
private val NOTHING_PLAYING: MediaMetadataCompat = MediaMetadataCompat.Builder()
    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
    .build()
