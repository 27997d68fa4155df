package com.quatanix.ehr.media.library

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
