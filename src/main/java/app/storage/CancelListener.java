package app.storage;

import com.panaustikx.smartalert.SmartDialog;

import d.z.b.p;
import d.z.c.k;

final class CancelListener extends d.z.c.l implements d.z.b.l {
    final p onResult;

    CancelListener(p onResult) {
        super(1);
        this.onResult = onResult;
    }

    public final boolean onCancelClick(SmartDialog it) {
        k.d(it, "it");
        // Cancelling the rationale reports not granted with a null URI, the same as a cancel in
        // verifyAccess.
        onResult.i(Boolean.FALSE, null);
        return true;
    }

    @Override
    public Object j(Object p1) {
        return onCancelClick((SmartDialog) p1);
    }
}
