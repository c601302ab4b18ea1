package app.folder.tree;

import app.storage.CachedDocument;

import kotlin.jvm.internal.Intrinsics;

/**
 * Root container of the document tree, holding top-level [DocumentFolder] children.
 */
public final class RootNode extends TreeNode {

    public RootNode() {
        // Level -1 makes top-level documents level 0, because addChild adds one.
        super(-1);
    }

    /**
     * Clears the tree, cancelling active scans.
     */
    @Override
    public void clear() {
        // Each child's scan is cancelled before super.clear() drops the children.
        for (DocumentFolder node : this) {
            node.cancelScan();
        }
        super.clear();
    }

    /**
     * Adds a top-level child node for the given document.
     */
    public final void addDocument(CachedDocument doc) {
        Intrinsics.checkNotNullParameter(doc, "doc");
        addChild(doc);
    }

    /**
     * Searches all top-level nodes and their descendants for the given document.
     */
    public final DocumentFolder findDocument(CachedDocument searchedDoc) {
        Intrinsics.checkNotNullParameter(searchedDoc, "searchedDoc");
        // Returns the first match in sorted child order, or null when no subtree holds the
        // document.
        for (DocumentFolder node : this) {
            DocumentFolder found = node.findNode(searchedDoc);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Clears the current folder selection throughout the whole document tree.
     */
    public final void refresh() {
        for (DocumentFolder node : this) {
            node.clearSelection();
        }
    }
}
