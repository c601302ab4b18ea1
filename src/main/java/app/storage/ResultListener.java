/*
 * Turns an integer access-check outcome into the (granted, treeUri) callback: 1 gives true with
 * the picker result's URI, 0 gives false with null, and any other code, such as the -1 sent before
 * a retry, gives nothing.
 */
package app.storage;

import android.content.Intent;
import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

final class ResultListener extends Lambda implements Function1 {
    final Function2 onResult;
    final Intent intent;

    ResultListener(Function2 onResult, Intent intent) {
        super(1);
        this.onResult = onResult;
        this.intent = intent;
    }

    public final void deliver(int it) {
        Uri treeUri = null;
        if (it == 0) {
            Function2 callback = onResult;
            Boolean granted = Boolean.FALSE;
            callback.invoke(granted, null);
        } else if (it != 1) {
            // other results are ignored
        } else {
            Function2 callback = onResult;
            Boolean granted = Boolean.TRUE;
            Intent intent = this.intent;
            // With no result Intent, true is still reported but with a null URI.
            if (intent != null) {
                treeUri = intent.getData();
            }
            callback.invoke(granted, treeUri);
        }
    }

    @Override
    public Object invoke(Object p1) {
        deliver(((Number) p1).intValue());
        return Unit.INSTANCE;
    }
}
