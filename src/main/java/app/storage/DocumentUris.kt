package app.storage

import android.net.Uri
import java.util.regex.Pattern

/**
 * Utility object to handle Storage Access Framework content Uris
 */
object DocumentUris {
    private val treePattern =
        Pattern.compile("^content://com\\.android\\.externalstorage\\.documents/tree/(.+?)%3A(.*)$")
    private val singlePattern =
        Pattern.compile("^content://com\\.android\\.externalstorage\\.documents/tree/(.+?)%3A/document/(.+?)%3A(.*)$")
    private val simplePattern =
        Pattern.compile("^content://com\\.android\\.externalstorage\\.documents/document/(.+?)%3A(.*)$")

    private fun relativePath(path: String): String? {
        val label = StorageVolumes.labelForPath(path) ?: return null
        val volumePath = StorageVolumes.pathForLabel(label)!!

        return if (path.length == volumePath.length) ""
        else Uri.encode(path.substring(volumePath.length + 1))
    }

    /**
     * Split a content Uri of form /document to its volume label and relative path
     */
    private fun splitSimpleUri(uri: Uri): List<String> {
        require(uri.scheme == "content") { "Scheme for uri $uri should be 'content'" }
        require(uri.authority == "com.android.externalstorage.documents") { "Authority for uri $uri should be 'com.android.externalstorage.documents'" }
        require(uri.encodedPath?.startsWith("/document/") == true) { "path for uri $uri should start with '/document/'" }

        val match = Uri.decode(uri.encodedPath).substring(10).split(':')
        require(match.size == 2) { "Illegal simple uri $uri" }
        return match
    }

    /**
     * Split a content Uri of form /tree/document/... to its volume label and relative path
     */
    private fun splitSingleUri(uri: Uri): List<String> {
        require(uri.scheme == "content") { "Scheme for uri $uri should be 'content'" }
        require(uri.authority == "com.android.externalstorage.documents") { "Authority for uri $uri should be 'com.android.externalstorage.documents'" }
        require(uri.encodedPath?.startsWith("/tree/") == true) { "path for uri $uri should start with '/tree/'" }

        val match = Uri.decode(uri.encodedPath).substring(6).split(':', limit = 3)

        require(match.size == 3) { "Illegal single uri $uri" }
        require(match[1] == "/document/${match[0]}") { "Illegal single uri $uri" }

        return match
    }

    /**
     * Split a content Uri of form /tree/... to its volume label and relative path
     */
    private fun splitTreeUri(uri: Uri): List<String> {
        require(uri.scheme == "content") { "Scheme for uri $uri should be 'content'" }
        require(uri.authority == "com.android.externalstorage.documents") { "Authority for uri $uri should be 'com.android.externalstorage.documents'" }
        require(uri.encodedPath?.startsWith("/tree/") == true) { "path for uri $uri should start with '/tree/'" }

        val match = Uri.decode(uri.encodedPath).substring(6).split(':')

        require(match.size == 2) { "Illegal tree uri $uri" }
        return match
    }

    /**
     * Check whether this [Uri] points to a simple document.
     *
     * A simple document uri looks like this:
     * ```
     * content://com.android.externalstorage.documents/document/XXXX-XXXX%3Arelative_path/to/document
     * ```
     */
    fun isSimpleDocumentUri(uri: Uri): Boolean {
        val matcher = simplePattern.matcher(uri.toString())

        if (!matcher.matches())
            return false

        val relPath = matcher.group(2)!!
        return !relPath.endsWith("/")
    }

    /**
     * Check whether this [Uri] points to a single document.
     *
     * A single document uri looks like this:
     * ```
     * content://com.android.externalstorage.documents/tree/XXXX-XXXX%3A/document/XXXX-XXXX%3Arelative_path/to/document
     * ```
     */
    fun isSingleDocumentUri(uri: Uri): Boolean {
        val matcher = singlePattern.matcher(uri.toString())

        if (!matcher.matches())
            return false

        if (matcher.group(1) != matcher.group(2))
            return false

        val relPath = matcher.group(3)!!
        return !relPath.endsWith("/")
    }

    /**
     * Check whether this [Uri] points to a tree.
     *
     * A tree uri looks like this:
     * ```
     * content://com.android.externalstorage.documents/tree/XXXX-XXXX%3Arelative_path/to/tree
     * ```
     */
    fun isTreeDocumentUri(uri: Uri): Boolean {
        val matcher = treePattern.matcher(uri.toString())

        if (!matcher.matches())
            return false

        val relPath = matcher.group(2)!!
        return !relPath.endsWith("/")
    }

    /**
     * Convert a simple document content Uri to a path
     */
    fun simpleUriToPath(uri: Uri): String {
        val (label, relativePath) = splitSimpleUri(uri)
        val storagePath = StorageVolumes.pathForLabel(label)
            ?: throw IllegalArgumentException("$uri is not a valid simple uri.")
        val sep = if (relativePath.isEmpty() || relativePath.startsWith("/")) "" else "/"
        return "$storagePath$sep${relativePath}"
    }

    /**
     * Convert a path to a single document content Uri
     */
    fun pathToSingleUri(path: String): Uri {
        val label = StorageVolumes.labelForPath(path) ?: throw IllegalArgumentException("$path is not a valid storage.")
        val relative = relativePath(path)

        return Uri.Builder().scheme("content")
            .authority("com.android.externalstorage.documents")
            .encodedPath("/tree/$label%3A/document/$label%3A${relative}")
            .build()
    }

    /**
     * Convert a single [Uri] to the path it represents.
     */
    fun singleUriToPath(uri: Uri): String {
        val match = splitSingleUri(uri)
        val relativePath = match[2]
        val storagePath = StorageVolumes.pathForLabel(match[0])
            ?: throw IllegalArgumentException("$uri is not a valid single uri.")
        val sep = if (relativePath.isEmpty() || relativePath.startsWith("/")) "" else "/"
        return "$storagePath$sep${relativePath}"
    }

    /**
     * Convert a path to a tree content Uri
     */
    fun pathToTreeUri(path: String): Uri {
        val label = StorageVolumes.labelForPath(path) ?: throw IllegalArgumentException("$path is not a valid storage.")
        val relative = relativePath(path)!!
        return Uri.Builder().scheme("content")
            .authority("com.android.externalstorage.documents")
            .encodedPath("/tree/$label%3A$relative")
            .build()
    }

    /**
     * Convert a tree [Uri] to the path it represents.
     */
    fun treeUriToPath(uri: Uri): String {
        val (label, relativePath) = splitTreeUri(uri)
        val storagePath = StorageVolumes.pathForLabel(label)
            ?: throw IllegalArgumentException("$uri is not a valid tree uri.")
        val sep = if (relativePath.isEmpty() || relativePath.startsWith("/")) "" else "/"
        return "$storagePath$sep${relativePath}"
    }

    /**
     * Convert a [Uri] to the filesystem path it represents.
     */
    fun uriToPath(uri: Uri): String {
        return when {
            isSingleDocumentUri(uri) -> singleUriToPath(uri)
            isTreeDocumentUri(uri) -> treeUriToPath(uri)
            isSimpleDocumentUri(uri) -> simpleUriToPath(uri)
            else -> throw IllegalArgumentException("Unrecognized uri $uri")
        }
    }
}
