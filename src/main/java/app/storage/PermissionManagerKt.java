package app.storage;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

/**
 * Extension returning the shared `PermissionManager` for the current [Context].
 */
public final class PermissionManagerKt {
    public static final PermissionManager getPermissionManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$permissionManager");
        // Passes the application context, so callers with any context give the holder the same
        // argument.
        return PermissionManager.factory.getInstance(context.getApplicationContext());
    }
}
