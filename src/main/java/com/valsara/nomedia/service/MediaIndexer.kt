package com.valsara.nomedia.service

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import app.storage.CachedDocument
import app.storage.DocumentUris

/**
 * Adds files to the media store.
 */
object MediaIndexer {
    /**
     * Inserts a media store row for each file; returns how many failed.
     */
    fun index(context: Context, files: List<CachedDocument>): Int {
        var failures = 0
        for (file in files) {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DATA, DocumentUris.uriToPath(file.uri))
            values.put(MediaStore.MediaColumns.MIME_TYPE, file.mimeType)
            try {
                if (context.contentResolver.insert(MediaStore.Files.getContentUri("external"), values) == null) failures++
            } catch (e: Exception) {
                failures++
            }
        }
        return failures
    }
}
