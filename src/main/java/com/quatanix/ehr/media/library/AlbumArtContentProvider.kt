package com.quatanix.ehr.media.library

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL
import java.security.MessageDigest

/**
 * Serves remote channel images as content URIs on [AUTHORITY], so media browser clients can read
 * them without network access of their own. Each image is downloaded once into the cache dir.
 */
class AlbumArtContentProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.quatanix.ehr.albumart"

        /**
         * Maps a remote http(s) image [uri] to content://[AUTHORITY]/<encoded uri>; the remote
         * URI travels in the path, so the mapping needs no stored table. An empty [uri] is
         * returned as it is. [color] is not used: nothing reads it from the image.
         */
        @Suppress("UNUSED_PARAMETER")
        fun mapUri(uri: Uri, color: Int?): Uri {
            // An empty URI stays empty and is not mapped to a content URI.
            if (uri.toString().isEmpty()) {
                return uri
            }
            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath(uri.toString())
                .build()
        }
    }

    /**
     * Nothing is set up here; the cache dir is made on the first open.
     */
    override fun onCreate() = true

    /**
     * Returns the cached image of the remote URI that [uri] carries, downloading it first when it
     * is not cached yet; the descriptor is read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Without a context the provider has no cache dir, so it returns no file.
        val context = context ?: return null
        val remote = uri.lastPathSegment?.let { Uri.parse(it) }
        // Only http and https URIs are downloaded; anything else is reported as a missing file.
        if (remote == null || (remote.scheme != "http" && remote.scheme != "https")) {
            throw FileNotFoundException("Not a remote image: $uri")
        }

        val dir = File(context.cacheDir, "albumart").apply { mkdirs() }
        val file = File(dir, fileName(remote))
        if (!file.exists()) {
            // Downloaded to a temporary file first, so a broken download is never served.
            val temp = File.createTempFile("download", null, dir)
            try {
                URL(remote.toString()).openStream().use { input ->
                    temp.outputStream().use { output -> input.copyTo(output) }
                }
                // A failed move counts as a failed download.
                if (!temp.renameTo(file)) {
                    throw IOException("Cannot move the image to $file")
                }
            } catch (ex: IOException) {
                // openFile declares only FileNotFoundException, so every I/O failure is passed on
                // as one.
                throw FileNotFoundException("Cannot download $remote: ${ex.message}")
            } finally {
                // After a successful move the temporary file no longer exists, so this removes
                // only what a failed download left behind.
                temp.delete()
            }
        }
        // The mode the client asks for is ignored; the file is always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Cache file name: the SHA-256 of the remote URI in hex.
     */
    private fun fileName(remote: Uri): String =
        MessageDigest.getInstance("SHA-256")
            .digest(remote.toString().toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }

    /**
     * The provider only serves files: it reports no type, and queries and writes change nothing.
     */
    override fun getType(uri: Uri): String? = null

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
