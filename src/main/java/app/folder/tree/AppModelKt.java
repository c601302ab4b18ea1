package app.folder.tree;

import android.content.Context;

import d.z.c.k;

/**
 * Extension helper resolving the shared AppModel instance scoped to an Application context.
 */
public final class AppModelKt {
    /**
     * Keys the lookup on the application context, never the caller's own context.
     */
    public static final AppModel getAppModel(Context context) {
        k.d(context, "$this$appModel");
        return (AppModel) AppModel.Companion.getInstance(context.getApplicationContext());
    }
}
