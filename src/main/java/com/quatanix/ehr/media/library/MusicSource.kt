package com.quatanix.ehr.media.library

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat

/**
 * Source of [MediaMetadataCompat] objects.
 *
 * Because Kotlin provides methods such as [Iterable.find] and [Iterable.filter],
 * this is a convenient interface to have on sources.
 */
interface MusicSource : Iterable<MediaMetadataCompat> {

    /**
     * Begins loading the data for this music source.
     */
    suspend fun load()

    /**
     * Performs [performAction] once the source is ready.
     */
    fun whenReady(performAction: (Boolean) -> Unit): Boolean

    /**
     * Performs a query against the [MusicSource].
     */
    fun search(query: String, extras: Bundle): List<MediaMetadataCompat>

    /**
     * Refreshes the data of this music source with any updates.
     */
    suspend fun update()
}

/**
 * Possible states of a [MusicSource].
 */
const val STATE_CREATED = 1
const val STATE_INITIALIZING = 2
const val STATE_INITIALIZED = 3
/**
 * Set by JsonSource.load on failure, together with an empty catalog.
 */
const val STATE_ERROR = 4

private const val TAG = "MusicSource"
