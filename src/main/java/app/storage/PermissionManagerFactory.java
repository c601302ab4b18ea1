package app.storage;

import android.content.Context;

import d.z.c.k;

/**
 * Function object that creates a PermissionManager from a Context for the singleton holder.
 */
final class PermissionManagerFactory extends d.z.c.j implements d.z.b.l<Context, PermissionManager> {
    public static final PermissionManagerFactory INSTANCE = new PermissionManagerFactory();

    PermissionManagerFactory() {
        super(1, PermissionManager.class, "<init>", "<init>(Landroid/content/Context;)V", 0);
    }

    @Override
    public final PermissionManager j(Context context) {
        k.d(context, "p1");
        return new PermissionManager(context, null);
    }
}
