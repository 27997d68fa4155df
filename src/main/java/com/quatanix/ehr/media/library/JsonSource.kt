package com.quatanix.ehr.media.library

import android.graphics.Color
import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Format of an incoming JSON catalog: a "status" field, which must be "ok" for the
 * catalog to be used, and a "data" array of [JsonRadioChannel] entries.
 */

private class JsonCatalog {
    var status = ""
    var data = mutableListOf<JsonRadioChannel>()
}

/**
 * Music source that builds its catalog from a remote JSON file.
 */
class JsonSource(private val source: Uri) : AbstractMusicSource() {
    private var catalog: List<MediaMetadataCompat> = emptyList()

    init {
        // The source reports initializing from construction until load finishes.
        state = STATE_INITIALIZING
    }

    override fun iterator(): Iterator<MediaMetadataCompat> = catalog.iterator()

    /**
     * A failed download or non-"ok" status empties the catalog and sets STATE_ERROR.
     */
    override suspend fun load() {
        updateCatalog(source)?.let { updatedCatalog ->
            catalog = updatedCatalog
            state = STATE_INITIALIZED
        } ?: run {
            catalog = emptyList()
            state = STATE_ERROR
        }
    }

    /**
     * Unlike load, a failed refresh keeps the previous catalog and leaves state unchanged.
     */
    override suspend fun update() {
        updateCatalog(source)?.let { updatedCatalog ->
            catalog = updatedCatalog
        }
    }

    /**
     * Function to connect to a remote URI and download/process the JSON file that corresponds to
     * [MediaMetadataCompat] objects.
     */
    private suspend fun updateCatalog(catalogUri: Uri): List<MediaMetadataCompat>? {
        return withContext(Dispatchers.IO) {
            val jsonCatalog: JsonCatalog = try {
                downloadJson(catalogUri)
            } catch (ex: IOException) {
                // Only IOException is turned into null here, which load and update treat as
                // failure.
                return@withContext null
            }

            // Check to make sure that the CATALOG is in the correct format
            if (jsonCatalog.status != "ok") {
                return@withContext null
            }

            jsonCatalog.data.map { jsonRadioChannel ->

                var color:Int? = null

                val colorText = jsonRadioChannel.color.lowercase(Locale.getDefault())
                // Runs on the lowercased string, so "RGB(10, 20, 30)" also gives Color.rgb(10, 20,
                // 30); any other format leaves color null.
                val p = Pattern.compile("""rgb *\( *([0-9]+), *([0-9]+), *([0-9]+) *\)""")
                val m = p.matcher(colorText)
                if (m.matches()) {
                    val r = m.group(1).toInt()
                    val g = m.group(2).toInt()
                    val b = m.group(3).toInt()
                    color = Color.rgb(r, g, b)
                }

                val displayIcon = AlbumArtContentProvider.mapUri(Uri.parse(jsonRadioChannel.image_url), color)

                val albumArt = AlbumArtContentProvider.mapUri(Uri.parse(jsonRadioChannel.image_url), color)

                // from() first sets both icon URIs to raw image_url; the apply block then replaces
                // them with the mapped URIs.
                MediaMetadataCompat.Builder()
                        .from(jsonRadioChannel)
                        .apply {
                            displayIconUri = displayIcon.toString()

                            albumArtUri = albumArt.toString()
                        }
                        .build()
            }
                    .toList()
                    // Copy each metadata bundle into its description's extras.
                    .onEach { metadata ->
                        metadata.description.extras?.putAll(metadata.bundle)
                    }
        }
    }

    /**
     * Blocking network read; called only inside withContext(Dispatchers.IO) in updateCatalog.
     */
    private fun downloadJson(catalogUri: Uri): JsonCatalog {
        val catalogConn = URL(catalogUri.toString())
        val reader = BufferedReader(InputStreamReader(catalogConn.openStream()))
        return reader.use { Gson().fromJson(it, JsonCatalog::class.java) }
    }
}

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
