/*
 * Single-argument factory that the PermissionManager singleton holder calls to create its instance
 * from a Context; the holder gets this one shared, stateless INSTANCE.
 */
package app.storage;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

final class PermissionManagerFactory extends Lambda<PermissionManager> implements Function1<Context, PermissionManager> {
    public static final PermissionManagerFactory INSTANCE = new PermissionManagerFactory();

    PermissionManagerFactory() {
        super(1);
    }

    @Override
    public final PermissionManager invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "p1");
        return new PermissionManager(context, null);
    }
}
