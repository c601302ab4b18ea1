package com.valsara.nomedia.service

import android.content.ContentResolver
import android.provider.DocumentsContract
import android.provider.MediaStore
import app.storage.CachedDocument
import app.storage.DocumentUris
import java.io.IOException

/**
 * Takes files out of the media store without deleting them.
 */
object MediaStoreBatch {
    /**
     * Deleting a media store row deletes its file too, so each file is renamed aside while its rows
     * are deleted by path, then renamed back. Returns how many files failed.
     */
    fun renameAndDelete(resolver: ContentResolver, files: List<CachedDocument>): Int {
        var failures = 0
        for (file in files) {
            try {
                val name = file.name ?: throw IOException("No name for ${file.uri}")
                val path = DocumentUris.uriToPath(file.uri)
                val aside = DocumentsContract.renameDocument(resolver, file.uri, "$name.aside")
                    ?: throw IOException("Cannot rename $path")
                try {
                    resolver.delete(MediaStore.Files.getContentUri("external"), "${MediaStore.MediaColumns.DATA}=?", arrayOf(path))
                } finally {
                    DocumentsContract.renameDocument(resolver, aside, name) ?: throw IOException("Cannot restore $path")
                }
            } catch (e: Exception) {
                failures++
            }
        }
        return failures
    }
}
