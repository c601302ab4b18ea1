/*
 * Single-argument factory that the DocumentManager singleton holder calls to build its instance
 * from a Context; the holder gets this one shared, stateless INSTANCE rather than a new lambda.
 */
package app.storage;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

final class DocumentManagerFactory extends Lambda<DocumentManager> implements Function1<Context, DocumentManager> {
    public static final DocumentManagerFactory INSTANCE = new DocumentManagerFactory();

    DocumentManagerFactory() {
        super(1);
    }

    @Override
    public final DocumentManager invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "p1");
        return new DocumentManager(context, null);
    }
}
