package app.storage

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile

/**
 * Walks the children of a tree document through its documents provider. A provider that refuses
 * (no access granted yet) gives no children.
 */
object DocumentTree {
    /**
     * Calls [filter] for each child of [doc] until it answers false.
     */
    fun forEachChild(doc: DocumentFile, context: Context, filter: (DocumentFile) -> Boolean) {
        for (uri in childUris(doc, context, false)) {
            if (!filter(openChild(doc, context, uri))) return
        }
    }

    /**
     * Opens [childUri], a document under the tree of [doc], as a tree document.
     */
    fun openChild(doc: DocumentFile, context: Context, childUri: Uri): DocumentFile =
        DocumentFile.fromTreeUri(context, childUri)
            ?: throw IllegalArgumentException("$childUri is not a document under ${doc.uri}")

    /**
     * The children of [doc]; with [foldersOnly], its sub-folders alone.
     */
    fun listChildren(doc: DocumentFile, context: Context, foldersOnly: Boolean): List<DocumentFile> =
        childUris(doc, context, foldersOnly).map { openChild(doc, context, it) }

    private fun childUris(doc: DocumentFile, context: Context, foldersOnly: Boolean): List<Uri> {
        val uri = doc.uri
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri))
        val result = ArrayList<Uri>()
        try {
            context.contentResolver.query(
                childrenUri,
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE),
                null, null, null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    if (foldersOnly && cursor.getString(1) != DocumentsContract.Document.MIME_TYPE_DIR) continue
                    result.add(DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)))
                }
            }
        } catch (e: SecurityException) {
        }
        return result
    }
}
