package app.storage;

import com.panaustikx.smartalert.SmartDialog;

import d.z.c.k;

final class NeutralListener extends d.z.c.l implements d.z.b.l {
    final d.z.b.l callback;

    NeutralListener(d.z.b.l callback) {
        super(1);
        this.callback = callback;
    }

    public final boolean onNeutralClick(SmartDialog it) {
        k.d(it, "it");
        // 0 means cancelled; ResultListener reports this as not granted with a null URI.
        callback.j(0);
        return true;
    }

    @Override
    public Object j(Object p1) {
        return onNeutralClick((SmartDialog) p1);
    }
}
