package app.storage;

import android.content.Intent;
import android.net.Uri;

import d.s;
import d.z.b.p;

final class ResultListener extends d.z.c.l implements d.z.b.l {
    final p onResult;
    final Intent intent;

    ResultListener(p onResult, Intent intent) {
        super(1);
        this.onResult = onResult;
        this.intent = intent;
    }

    /**
     * Maps verifyAccess codes: 1 gives granted plus the picked URI, 0 gives denied, and -1 is
     * ignored while the picker reopens.
     */
    public final void deliver(int it) {
        Uri treeUri = null;
        if (it == 0) {
            p callback = onResult;
            Boolean granted = Boolean.FALSE;
            callback.i(granted, null);
        } else if (it != 1) {
            // other results are ignored
        } else {
            p callback = onResult;
            Boolean granted = Boolean.TRUE;
            Intent intent = this.intent;
            // The result intent may be null, so a granted result can carry a null URI.
            if (intent != null) {
                treeUri = intent.getData();
            }
            callback.i(granted, treeUri);
        }
    }

    @Override
    public Object j(Object p1) {
        deliver(((Number) p1).intValue());
        return s.a;
    }
}
