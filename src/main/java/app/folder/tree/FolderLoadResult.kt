package app.folder.tree

/**
 * A folder's rows removed (collapsed) or inserted below the folder at [position]: [count] rows.
 */
data class FolderLoadResult(val collapsed: Boolean, val position: Int, val count: Int)
