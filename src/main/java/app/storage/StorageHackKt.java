package app.storage;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

/**
 * Extension resolving the cached [StorageVolumes] instance tied to the application context.
 */
public final class StorageHackKt {
    public static final StorageVolumes getStorageHack(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$storageHack");
        // Passes the application context, so callers with any context resolve through the same
        // argument.
        return (StorageVolumes) StorageVolumes.Companion.getInstance(context.getApplicationContext());
    }
}
