/*
 * Wraps an Android DocumentFile with its Context, caching its name, MIME type, parent, directory
 * and virtual flags on first read, so later changes to the document are not reflected. It also
 * offers child lookup, creation and listing that keep only single-document URIs. Equality, hashing
 * and ordering all go by the URI.
 */
package app.storage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

class CachedDocument(private val documentFile: DocumentFile, private val context: Context) : Comparable<CachedDocument>
{
	companion object {
		/**
		 * Returns null when DocumentFile cannot build a document for the URI.
		 */
		fun fromSingleUri(context: Context, singleUri: Uri) =
				DocumentFile.fromSingleUri(context, singleUri)?.let { CachedDocument(it, context) }

		fun fromTreeUri(context: Context, treeUri: Uri) =
				DocumentFile.fromTreeUri(context, treeUri)?.let { CachedDocument(it, context) }
	}

	private val lazyName: String? by lazy { documentFile.name }

	private val lazyMimeType: String? by lazy { documentFile.type }

	private val lazyParent: CachedDocument? by lazy { documentFile.parentFile?.run { CachedDocument(this, context) } }

	private val lazyIsDirectory: Boolean by lazy { documentFile.isDirectory }

	private val lazyIsVirtual: Boolean by lazy { documentFile.isVirtual }

	val name: String?
		get() = lazyName

	val mimeType: String?
		get() = lazyMimeType

	val isDirectory: Boolean
		get() = lazyIsDirectory

	val uri: Uri
		get() = documentFile.uri

	override fun compareTo(other: CachedDocument) =
			documentFile.uri.compareTo(other.documentFile.uri)

	fun hasChild(displayName: String): Boolean {
		if (!isDirectory)
			return false

		// The child path is the folder path, plus a slash if it lacks one, plus the name: "/a/b"
		// and "c" give "/a/b/c", and so does "/a/b/".
		val sb = StringBuilder(DocumentUris.uriToPath(uri))
		if (!sb.endsWith("/"))
			sb.append("/")
		sb.append(displayName)

		return DocumentManagerKt.getDocumentManager(context).existsPath(sb.toString())
	}

	fun createChild(mimeType: String, displayName: String) =
			documentFile.createFile(mimeType, displayName)?.let { CachedDocument(it, context) }

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other?.javaClass != CachedDocument::class.java) return false
		other as CachedDocument
		return documentFile.uri == other.documentFile.uri
	}

	fun exists() = documentFile.exists()

	fun delete() = documentFile.delete()

	fun forEachChild(filter: (CachedDocument) -> Boolean) {
		// Only entries with a single-document URI reach the filter; the lambda yields true for
		// every other entry.
		DocumentTree.forEachChild(documentFile, context) {
			val uri = it.uri
			if (DocumentUris.isSingleDocumentUri(uri))
				filter(CachedDocument(it, context))
			else
				true
		}
	}

	fun findChild(displayName: String): CachedDocument? {
		if (!isDirectory) return null

		val sb = StringBuilder(DocumentUris.uriToPath(uri))
		if (!sb.endsWith("/"))
			sb.append("/")
		sb.append(displayName)
		val childUri = DocumentUris.pathToSingleUri(sb.toString())

		// The child must exist as a file: the function returns null for a non-directory parent, a
		// URI DocumentFile rejects, or a child that is not a file such as a subfolder.
		val exists = fromSingleUri(context, childUri)?.let {
			if (it.isFile()) CachedDocument(DocumentTree.openChild(documentFile, context, childUri), context)
			else return null
		}
		return exists
	}

	override fun hashCode(): Int = documentFile.uri.hashCode()

	fun isFile() = documentFile.isFile

	fun listChildren(foldersOnly: Boolean) =
			DocumentTree.listChildren(documentFile, context, foldersOnly).asSequence()
					.mapNotNull {
						val uri = it.uri
						// Entries without a single-document URI are dropped, so the array can be
						// shorter than the raw listing.
						if (DocumentUris.isSingleDocumentUri(uri))
							CachedDocument(it, context)
						else
							null
					}
					.toList().toTypedArray()

	fun listChildrenFiltered(filter: (DocumentFile) -> Boolean) =
			DocumentTree.listChildren(documentFile, context, false).asSequence()
					.mapNotNull {
						val uri = it.uri
						// The filter runs on the raw DocumentFile and only after the URI check
						// passes, so it never sees the dropped entries.
						if (DocumentUris.isSingleDocumentUri(uri) && filter(it))
							CachedDocument(it, context)
						else null
					}
					.toList().toTypedArray()

	override fun toString() = documentFile.toString()
}
