package app.storage;

import android.content.Context;

import d.z.c.k;

/**
 * Extension returning the shared `PermissionManager` for the current [Context].
 */
public final class PermissionManagerKt {
    public static final PermissionManager getPermissionManager(Context context) {
        k.d(context, "$this$permissionManager");
        // Passes the application context, so callers with any context give the holder the same
        // argument.
        return PermissionManager.factory.getInstance(context.getApplicationContext());
    }
}
