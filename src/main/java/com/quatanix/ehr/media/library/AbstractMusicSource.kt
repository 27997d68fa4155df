package com.quatanix.ehr.media.library

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat

/**
 * Base of a [MusicSource]: keeps its [state] and runs the [whenReady] actions once loading ends.
 */
abstract class AbstractMusicSource : MusicSource {
    private val onReadyListeners = mutableListOf<(Boolean) -> Unit>()

    /**
     * Setting [STATE_INITIALIZED] or [STATE_ERROR] runs the waiting [whenReady] actions, with
     * true for initialized and false for error, on the thread that sets it.
     */
    @State
    var state: Int = STATE_CREATED
        set(value) {
            if (value == STATE_INITIALIZED || value == STATE_ERROR) {
                // The state is set and the list is taken under the same lock that whenReady uses.
                // An action added at that moment is either in the list or sees the final state.
                val listeners = synchronized(onReadyListeners) {
                    field = value
                    onReadyListeners.toList().also { onReadyListeners.clear() }
                }
                // The actions run outside the lock, so an action may call whenReady again without
                // blocking.
                listeners.forEach { listener -> listener(value == STATE_INITIALIZED) }
            } else {
                field = value
            }
        }

    /**
     * Runs [performAction] at once and returns true when loading has ended; otherwise keeps it
     * for the end of loading and returns false.
     */
    override fun whenReady(performAction: (Boolean) -> Unit): Boolean {
        val ready = synchronized(onReadyListeners) {
            when (state) {
                STATE_CREATED, STATE_INITIALIZING -> {
                    onReadyListeners += performAction
                    false
                }
                else -> true
            }
        }
        if (ready) {
            // A ready action runs on the caller's thread, before whenReady returns.
            performAction(state == STATE_INITIALIZED)
        }
        return ready
    }

    /**
     * Items whose title or display subtitle contains [query], ignoring case; [extras] are not
     * used.
     */
    override fun search(query: String, extras: Bundle): List<MediaMetadataCompat> =
        filter { item ->
            listOf(MediaMetadataCompat.METADATA_KEY_TITLE, MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
                .any { key -> item.getString(key)?.contains(query, ignoreCase = true) == true }
        }
}
