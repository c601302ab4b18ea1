package app.folder.tree

import app.storage.CachedDocumentFile
import com.valsara.nomedia.service.MSUpdaterService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.common.events.UpdateQueue

/**
 * Nodes above level 0 must be directories; the root at level 0 may be any document. Equality,
 * hashing and ordering go by document URI only.
 */
class FolderBean(val doc: CachedDocumentFile, level: Int) :
		TreeNode(level), Comparable<FolderBean>
{
	init {
		if (level > 0 && !doc.isDirectory)
			throw IllegalArgumentException("${doc.uri} is not a directory")
	}

	companion object {
		/**
		 * One queue shared by every node of every tree; each node whose state was changed by a
		 * parent is enqueued here.
		 */
		private val updateQueue = UpdateQueue<FolderBean>()

		val registry: UpdateQueue<FolderBean>
			get() = updateQueue
	}

	var childrenLoaded = false
	var visible = true

	private var scanJob: Job? = null

	@Volatile
	var childrenLoading = false
		private set(value) {
			// At level 0 the flag stays false, so the root passes the check in loadChildDirsT
			// every time.
			if (level > 0) field = value
		}

	@Volatile
	var expanded = false
		set(value) {
			if (field == value) return
			field = value
			// Collapsing closes the whole subtree; expanding opens only this node.
			if (!value)
				forEach { it.expanded = false }
		}

	var checked = false
		set(value) {
			if (value != field) {
				field = value
				if (value)
					// Each child's own setter carries the change further down.
					forEach {
						it.checked = true
						updateQueue.enqueue(it)
					}
				else if (mark == 0)
					forEach {
						it.checked = false
						updateQueue.enqueue(it)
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
				1 -> forEach { it.checked = true; updateQueue.enqueue(it) }

				-1, 0 -> if (!checked)
					forEach { it.checked = false; updateQueue.enqueue(it) }

				else -> throw IllegalArgumentException("Illegal mark value: $value")
			}
		}

	var loadJob: Job? = null

	@Volatile
	var selected = false
		set(value) {
			if (field == value) return
			field = value
			// Deselecting does not cascade; clearSelection resets the subtree.
			if (value)
				forEach {
					it.selected = true
					it.visible = false
					updateQueue.enqueue(it)
				}
		}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		// Exact class match, so a subclass instance never equals a FolderBean.
		if (other?.javaClass != FolderBean::class.java) return false
		other as FolderBean
		return doc.uri == other.doc.uri
	}

	override fun compareTo(other: FolderBean) = doc.uri.compareTo(other.doc.uri)

	fun findNode(searchedDoc: CachedDocumentFile): FolderBean? {
		// Depth-first; document equality compares URIs.
		if (this.doc == searchedDoc) return this
		forEach {
			it.findNode(searchedDoc)?.apply { return this }
		}
		return null
	}

	override fun hashCode(): Int = doc.uri.hashCode()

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
			updateQueue.enqueue(this)
		}
		forEach { it.clearSelection() }
	}

	suspend fun loadChildDirsT(child: () -> Unit) {
		// Check and set under one lock so a second caller throws instead of starting another scan.
		synchronized(this) {
			if (childrenLoading)
				throw IllegalArgumentException("Children already loaded or loading")
			childrenLoading = true
		}
		scanJob = GlobalScope.launch {
			val children = doc.listChildren(true)
			withContext(Dispatchers.Main) {
				if (children.isNotEmpty()) {
					if (children.size > 1)
						// Sorted by URI, the same order compareTo uses.
						children.sortWith(Comparator { a, b -> a.uri.compareTo(b.uri) })
					for (c in children) {
						val d = addChild(c)
						// A parent that is checked or has mark 1 checks every new child.
						d.checked = this@FolderBean.checked || this@FolderBean.mark == 1
						if (selected) {
							d.selected = true
							d.visible = false
						} else {
							// Selected children are kept hidden.
							d.selected = MSUpdaterService.isSelected(c)
							d.visible = !d.selected
						}
					}
				}
				// Runs on Main after the children are added, even when none were found.
				child()
				scanJob = null
			}
		}
	}

}
