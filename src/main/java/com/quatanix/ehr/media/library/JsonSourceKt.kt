package com.quatanix.ehr.media.library

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat

/**
 * Extension method for [MediaMetadataCompat.Builder] to set the fields from
 * our JSON constructed object
 */
fun MediaMetadataCompat.Builder.from(jsonRadioChannel: JsonRadioChannel): MediaMetadataCompat.Builder {
    // A channel without an id in the JSON gets the media id "-1".
    id = jsonRadioChannel.id.toString()
    title = jsonRadioChannel.name
    duration = -1L
    // Only the AAC stream becomes the playable URI; the HLS, OGG and MP3 URLs are not used.
    mediaUri = jsonRadioChannel.stream_aac_url
    flags = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE

    displayTitle = jsonRadioChannel.name
    displaySubtitle = jsonRadioChannel.description
    displayIconUri = jsonRadioChannel.image_url
    albumArtUri = jsonRadioChannel.image_url
    // Channel kind encoded in decimal digits: stream (1), top channel (10), live radio (100).
    discNumber = 0
            .plus(if (jsonRadioChannel.is_stream) 1 else 0)
            .plus(if (jsonRadioChannel.is_top_channel) 10 else 0)
            .plus(if (jsonRadioChannel.is_live_radio) 100 else 0)
            .toLong()

    // Every channel is marked not downloaded.
    downloadStatus = STATUS_NOT_DOWNLOADED
    return this
}
