package com.quatanix.ehr.media.library

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat

/**
 * Properties on [MediaMetadataCompat.Builder] that [from] sets from a [JsonRadioChannel], each
 * kept under its standard METADATA_KEY_* key where one exists. Reading one back builds the
 * metadata so far and reads the key from it.
 */

/**
 * Key of the [android.support.v4.media.MediaBrowserCompat.MediaItem] flags (no standard key).
 */
const val METADATA_KEY_FLAGS = "com.quatanix.ehr.media.METADATA_KEY_FLAGS"

/**
 * Download status of an item that is only streamed.
 */
const val STATUS_NOT_DOWNLOADED = MediaDescriptionCompat.STATUS_NOT_DOWNLOADED

/**
 * Each getter builds a whole MediaMetadataCompat just to read one key, so a single read costs a
 * full build.
 */
var MediaMetadataCompat.Builder.id: String?
    get() = build().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
    set(value) {
        putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, value)
    }

var MediaMetadataCompat.Builder.title: String?
    get() = build().getString(MediaMetadataCompat.METADATA_KEY_TITLE)
    set(value) {
        putString(MediaMetadataCompat.METADATA_KEY_TITLE, value)
    }

/**
 * A duration that was never set reads as 0.
 */
var MediaMetadataCompat.Builder.duration: Long
    get() = build().getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
    set(value) {
        putLong(MediaMetadataCompat.METADATA_KEY_DURATION, value)
    }

var MediaMetadataCompat.Builder.mediaUri: String?
    get() = build().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
    set(value) {
        putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, value)
    }

/**
 * The flags are stored as a long because the metadata has no int values; MediaItem flags fit in an
 * Int, so the cast loses nothing.
 */
var MediaMetadataCompat.Builder.flags: Int
    get() = build().getLong(METADATA_KEY_FLAGS).toInt()
    set(value) {
        putLong(METADATA_KEY_FLAGS, value.toLong())
    }

var MediaMetadataCompat.Builder.displayTitle: String?
    get() = build().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
    set(value) {
        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, value)
    }

var MediaMetadataCompat.Builder.displaySubtitle: String?
    get() = build().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
    set(value) {
        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, value)
    }

var MediaMetadataCompat.Builder.displayIconUri: String?
    get() = build().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)
    set(value) {
        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, value)
    }

var MediaMetadataCompat.Builder.albumArtUri: String?
    get() = build().getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
    set(value) {
        putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, value)
    }

var MediaMetadataCompat.Builder.discNumber: Long
    get() = build().getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER)
    set(value) {
        putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, value)
    }

/**
 * Holds a MediaDescriptionCompat status such as STATUS_NOT_DOWNLOADED. It reads as 0 when unset.
 */
var MediaMetadataCompat.Builder.downloadStatus: Long
    get() = build().getLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS)
    set(value) {
        putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, value)
    }

/** Media id: the channel id as a decimal string. */
val MediaMetadataCompat.id: String?
    get() = getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)

/** The stream URL that MusicService plays. */
val MediaMetadataCompat.mediaUri: String?
    get() = getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)

/**
 * An item with no flags key reads as 0: neither browsable nor playable.
 */
val MediaMetadataCompat.flags: Int
    get() = getLong(METADATA_KEY_FLAGS).toInt()
