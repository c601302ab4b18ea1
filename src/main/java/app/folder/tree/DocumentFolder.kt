/*
 * Models one folder in a tree of document folders whose checked, mark, selected and expanded
 * states spread from a node to its children through their own setters, so a change reaches the
 * whole subtree. Each child touched by a checked, mark or selected change, and each node cleared
 * by clearSelection, is posted to a shared Observable that the companion exposes as registry.
 * loadChildDirs lists subfolders on a background coroutine, then adds, sorts and initialises the
 * child nodes on the main dispatcher, copying the parent's check and selection state or the
 * updater queue state. Equality, hashing and ordering all use the document URI.
 */
package app.folder.tree

import app.storage.CachedDocument
import com.valsara.nomedia.service.MSUpdaterService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import common.events.Observable

class DocumentFolder(val document: CachedDocument, level: Int) :
		TreeNode(level), Comparable<DocumentFolder>
{
	init {
		// The root at level 0 may wrap a non-directory document; any deeper node must be a
		// directory.
		if (level > 0 && !document.isDirectory)
			throw IllegalArgumentException("${document.uri} is not a directory")
	}

	companion object {
		private val updateQueue = Observable<DocumentFolder>()

		val registry: Observable<DocumentFolder>
			get() = updateQueue
	}

	var childrenLoaded = false
	var modified = false
	var visible = true

	private var scanJob: Job? = null

	@Volatile
	var childrenLoading = false
		private set(value) {
			// At level 0 the flag stays false, so the root passes the check in loadChildDirs
			// every time.
			if (level > 0) field = value
		}

	@Volatile
	var expanded = false
		set(value) {
			// Collapsing calls each child's setter in turn, so the whole subtree collapses;
			// expanding leaves children as they are.
			if (field == value) return
			field = value
			if (!value)
				forEach { it.expanded = false }
		}

	var checked = false
		set(value) {
			if (value != field) {
				field = value
				if (value)
					forEach {
						it.checked = true
						updateQueue.post(it)
					}
				else if (mark != 1)
					forEach {
						it.checked = false
						updateQueue.post(it)
					}
			}
		}

	// 1 checks all children; -1 and 0 uncheck them unless this folder is checked
	@Volatile
	var mark = -1
		set(value) {
			if (field == value) return
			field = value
			when (value) {
				1 -> forEach { it.checked = true; updateQueue.post(it) }

				-1, 0 -> if (!checked)
					forEach { it.checked = false; updateQueue.post(it) }

				else -> throw IllegalArgumentException("Illegal mark value: $value")
			}
		}

	var loadJob: Job? = null

	@Volatile
	var selected = false
		set(value) {
			if (field == value) return
			field = value
			// Selecting a folder selects and hides every descendant; deselecting leaves children
			// alone, which is what clearSelection is for.
			if (value)
				forEach {
					it.selected = true
					it.visible = false
					updateQueue.post(it)
				}
		}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		// Exact class match, so a subclass instance never equals a DocumentFolder.
		if (other?.javaClass != DocumentFolder::class.java) return false
		other as DocumentFolder
		return document.uri == other.document.uri
	}

	override fun compareTo(other: DocumentFolder) = document.uri.compareTo(other.document.uri)

	fun findNode(searchedDoc: CachedDocument): DocumentFolder? {
		// Depth-first pre-order search; documents match by URI, so the first node with that URI is
		// returned.
		if (this.document == searchedDoc) return this
		forEach {
			it.findNode(searchedDoc)?.apply { return this }
		}
		return null
	}

	override fun hashCode(): Int = document.uri.hashCode()

	fun cancelScan() {
		scanJob?.let {
			it.cancel()
			scanJob = null
		}
		forEach { it.cancelScan() }
	}

	fun clearSelection() {
		if (selected) {
			selected = false
			visible = true
			updateQueue.post(this)
		}
		forEach { it.clearSelection() }
	}

	suspend fun loadChildDirs(child: () -> Unit) {
		// Check and set happen under one lock, so two callers cannot both start a scan of this
		// node.
		synchronized(this) {
			if (childrenLoading)
				throw IllegalArgumentException("Children already loaded or loading")
			childrenLoading = true
		}
		// The scan is only launched here, not awaited, so the function returns before the children
		// exist; the callback runs once they have been added.
		scanJob = GlobalScope.launch {
			val children = document.listChildren(true)
			withContext(Dispatchers.Main) {
				if (children.isNotEmpty()) {
					if (children.size > 1)
						children.sortWith(Comparator { a, b -> a.uri.compareTo(b.uri) })
					for (c in children) {
						val d = addChild(c)
						// A new child is checked if the parent is checked or marked 1, and each
						// assignment also posts the child.
						d.checked = this@DocumentFolder.checked || this@DocumentFolder.mark == 1
						if (selected) {
							d.selected = true
							d.visible = false
						} else {
							// When the parent is not selected, a child counts as selected, and is
							// hidden, only if the updater service already has it queued.
							d.selected = MSUpdaterService.isQueued(c)
							d.visible = !d.selected
						}
					}
				}
				child()
				scanJob = null
			}
		}
	}

}
