package app.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;

import app.common.singleton.SingletonHolder;

import kotlin.jvm.internal.Intrinsics;

/**
 * Checks and takes SAF URI permissions.
 */
public final class PermissionManager {
    private final Context context;
    private final ContentResolver contentResolver;

    /**
     * Captures the context and content resolver used for permission checks and grants.
     */
    private PermissionManager(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    public PermissionManager(Context context, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(context);
    }

    /**
     * Checks whether SAF read permission exists for the given path.
     */
    public final boolean hasReadPermission(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        // Paths are checked through their single-document URI form.
        return hasUriReadPermission(DocumentUris.INSTANCE.pathToSingleUri(path));
    }

    /**
     * Checks whether SAF write permission exists for the given path.
     */
    public final boolean hasWritePermission(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        return hasUriWritePermission(DocumentUris.INSTANCE.pathToSingleUri(path));
    }

    /**
     * Checks whether SAF read permission exists for the given URI.
     */
    public final boolean hasUriReadPermission(Uri singleUri) {
        Intrinsics.checkNotNullParameter(singleUri, "singleUri");
        // Tree URIs and other forms throw IllegalArgumentException rather than returning false.
        if (!DocumentUris.INSTANCE.isSingleDocumentUri(singleUri)) {
            throw new IllegalArgumentException("Uri " + singleUri + " is not a valid single uri");
        }
        // Binder reports the calling pid and uid; outside an incoming binder call these are this
        // app's own process.
        return this.context.checkUriPermission(
            singleUri,
            Binder.getCallingPid(),
            Binder.getCallingUid(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks whether SAF write permission exists for the given URI.
     */
    public final boolean hasUriWritePermission(Uri singleUri) {
        Intrinsics.checkNotNullParameter(singleUri, "singleUri");
        if (!DocumentUris.INSTANCE.isSingleDocumentUri(singleUri)) {
            throw new IllegalArgumentException("Uri " + singleUri + " is not a valid single uri");
        }
        // Same check as the read variant, but with the write grant flag.
        return this.context.checkUriPermission(
            singleUri,
            Binder.getCallingPid(),
            Binder.getCallingUid(),
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Takes persistable URI permissions on a tree URI; returns false if they are refused.
     */
    public final boolean takePersistablePermission(Uri treeUri, int modeFlags) {
        Intrinsics.checkNotNullParameter(treeUri, "treeUri");
        // Persistable grants are taken only on tree URIs; other URIs throw
        // IllegalArgumentException.
        if (!DocumentUris.INSTANCE.isTreeDocumentUri(treeUri)) {
            throw new IllegalArgumentException("Uri " + treeUri + " is not a valid tree uri");
        }
        try {
            // modeFlags must be read and/or write flags that were granted as persistable, or the
            // resolver throws SecurityException.
            this.contentResolver.takePersistableUriPermission(treeUri, modeFlags);
            return true;
        } catch (SecurityException ignored) {
            // A refused grant becomes false, while the IllegalArgumentException for a bad URI
            // still propagates.
            return false;
        }
    }

    public static final class Companion extends SingletonHolder<PermissionManager, Context> {
        private Companion() {
            super(PermissionManagerFactory.INSTANCE);
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final Companion factory = new Companion();
}
