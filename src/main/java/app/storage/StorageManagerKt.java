package app.storage;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

/**
 * Convenience accessor for the scoped `StorageRoots` manager associated with the current [Context].
 */
public final class StorageManagerKt {
    public static final StorageRoots getStorageManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$storageManager");
        // Passes the application context, so callers with any context resolve through the same
        // argument.
        return (StorageRoots) StorageRoots.Companion.getInstance(context.getApplicationContext());
    }
}
