package app.folder.tree;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

/**
 * Extension helper resolving the shared AppModel instance scoped to an Application context.
 */
public final class AppModelKt {
    /**
     * Keys the lookup on the application context, never the caller's own context.
     */
    public static final AppModel getAppModel(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$appModel");
        return (AppModel) AppModel.Companion.getInstance(context.getApplicationContext());
    }
}
