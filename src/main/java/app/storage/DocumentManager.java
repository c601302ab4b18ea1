package app.storage;

import android.content.Context;
import android.net.Uri;

import app.common.singleton.SingletonHolder;

import kotlin.jvm.internal.Intrinsics;

/**
 * Resolves documents from single and tree URIs.
 */
public final class DocumentManager {
    /**
     * getDocumentManager always supplies the application context here.
     */
    private final Context context;

    /**
     * Creates the manager tied to the given context.
     */
    private DocumentManager(Context context) {
        this.context = context;
    }

    /**
     * The marker is ignored; this overload is what DocumentManagerFactory calls to reach the
     * private constructor.
     */
    public DocumentManager(Context context, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(context);
    }

    /**
     * Returns a [CachedDocument] representing the supplied single document URI.
     */
    public final CachedDocument getDocument(Uri singleUri) {
        Intrinsics.checkNotNullParameter(singleUri, "singleUri");
        return CachedDocument.Companion.fromSingleUri(this.context, singleUri);
    }

    /**
     * Resolves a tree URI into a cached document root.
     */
    public final CachedDocument getTreeDocument(Uri treeUri) {
        Intrinsics.checkNotNullParameter(treeUri, "treeUri");
        return CachedDocument.Companion.fromTreeUri(this.context, treeUri);
    }

    /**
     * Convenience helper that converts a filesystem path to a tree document wrapper.
     */
    public final CachedDocument getTreeDocumentFromPath(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        // The path is turned into a tree URI, then resolved like any other tree URI.
        Uri uri = DocumentUris.INSTANCE.pathToTreeUri(path);
        return getTreeDocument(uri);
    }

    /**
     * Returns true if the URI resolves to a document that is a file.
     */
    public final boolean exists(Uri singleUri) {
        Intrinsics.checkNotNullParameter(singleUri, "singleUri");
        CachedDocument document = getDocument(singleUri);
        // A null lookup and a document that is a directory both count as not existing.
        return document != null && document.isFile();
    }

    /**
     * Checks document existence using a filesystem path hint.
     */
    public final boolean existsPath(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        // Uses the single-document URI form of the path, not the tree form.
        return exists(DocumentUris.INSTANCE.pathToSingleUri(path));
    }

    /**
     * Singleton holder that builds its one DocumentManager through DocumentManagerFactory from a
     * Context argument.
     */
    public static final class Companion extends SingletonHolder<DocumentManager, Context> {
        private Companion() {
            super(DocumentManagerFactory.INSTANCE);
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final Companion factory = new Companion();
}
