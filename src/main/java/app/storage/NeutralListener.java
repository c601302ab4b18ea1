/*
 * Negative-button handler for the access warning dialog: on click it sends result code 0 to the
 * stored callback, which in the shown flow is a ResultListener.
 */
package app.storage;

import com.panaustikx.smartalert.SmartDialog;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

final class NeutralListener extends Lambda implements Function1 {
    final Function1 callback;

    NeutralListener(Function1 callback) {
        super(1);
        this.callback = callback;
    }

    public final boolean onNeutralClick(SmartDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // ResultListener treats code 0 as declined and reports false with a null URI.
        callback.invoke(0);
        return true;
    }

    @Override
    public Object invoke(Object p1) {
        return onNeutralClick((SmartDialog) p1);
    }
}
