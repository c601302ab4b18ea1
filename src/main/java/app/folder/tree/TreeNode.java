package app.folder.tree;

import app.storage.CachedDocument;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Base class for folder trees, providing access to the children {@link DocumentFolder} elements.
 * @param level The nesting value of the node, within the {@link RootNode} the top level node would be level `0`
 *
 */
public abstract class TreeNode implements Iterable<DocumentFolder> {
    /**
     * TreeSet keeps children sorted and silently drops a node that compares equal to one already
     * present.
     */
    private final TreeSet<DocumentFolder> children;

    private final int level;

    public TreeNode(int level) {
        this.level = level;
        this.children = new TreeSet<>();
    }

    /**
     * Creates a child node one level deeper for the given document and adds it.
     */
    protected final DocumentFolder addChild(CachedDocument child) {
        Intrinsics.checkNotNullParameter(child, "child");
        // The child sits one level below this node, so under RootNode (level -1) it is 0.
        DocumentFolder node = new DocumentFolder(child, this.level + 1);
        this.children.add(node);
        return node;
    }

    /**
     * Returns true if child nodes are available
     */
    public final boolean hasChildren() {
        return !this.children.isEmpty();
    }

    /**
     * Returns the current node level
     */
    public final int getLevel() {
        return this.level;
    }

    /**
     * Removes all child nodes.
     */
    protected void clear() {
        synchronized (this) {
            this.children.clear();
            Unit unit = Unit.INSTANCE;
        }
    }

    /**
     * Iterates over the child nodes in their sorted order.
     */
    @Override
    public Iterator<DocumentFolder> iterator() {
        // This is the live TreeSet iterator; it fails fast if children change during iteration.
        Iterator<DocumentFolder> iterator = this.children.iterator();
        Intrinsics.checkNotNullExpressionValue(iterator, "childrenDir.iterator()");
        return iterator;
    }

}
