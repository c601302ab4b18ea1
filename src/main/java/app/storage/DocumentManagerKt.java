package app.storage;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

/**
 * Extension returning the shared `DocumentManager` for the current [Context].
 */
public final class DocumentManagerKt {
    public static final DocumentManager getDocumentManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$documentManager");
        // Passes the application context, so callers with any context give the holder the same
        // argument.
        return DocumentManager.factory.getInstance(context.getApplicationContext());
    }
}
