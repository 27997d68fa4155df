package com.quatanix.ehr.media.library

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Represents the state of a [MusicSource].
 *
 * @see STATE_CREATED
 * @see STATE_INITIALIZING
 * @see STATE_INITIALIZED
 * @see STATE_ERROR
 */
@Retention(AnnotationRetention.SOURCE)
@IntDef(STATE_CREATED, STATE_INITIALIZING, STATE_INITIALIZED, STATE_ERROR)
annotation class State
