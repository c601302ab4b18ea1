package app.storage;

import android.content.Context;

import d.z.c.k;

/**
 * Function object that creates a DocumentManager from a Context for the singleton holder.
 */
final class DocumentManagerFactory extends d.z.c.j implements d.z.b.l<Context, DocumentManager> {
    public static final DocumentManagerFactory INSTANCE = new DocumentManagerFactory();

    DocumentManagerFactory() {
        super(1, DocumentManager.class, "<init>", "<init>(Landroid/content/Context;)V", 0);
    }

    @Override
    public final DocumentManager j(Context context) {
        k.d(context, "p1");
        return new DocumentManager(context, null);
    }
}
