/*
 * Cancel-button handler for the picker rationale dialog: on click it reports a refusal by passing
 * false and a null URI to the stored two-argument result callback.
 */
package app.storage;

import com.panaustikx.smartalert.SmartDialog;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

final class CancelListener extends Lambda implements Function1 {
    final Function2 onResult;

    CancelListener(Function2 onResult) {
        super(1);
        this.onResult = onResult;
    }

    public final boolean onCancelClick(SmartDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // The null URI tells the callback that no tree was chosen.
        onResult.invoke(Boolean.FALSE, null);
        return true;
    }

    @Override
    public Object invoke(Object p1) {
        return onCancelClick((SmartDialog) p1);
    }
}
