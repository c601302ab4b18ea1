/*
 * Hosts the folder tree screen. On a fresh start, it asks the app model to scan. It shows a wait
 * dialog while the model's scanning state is true. It also shows notices when the background
 * updater service starts, or when the service finishes with recorded failures. The folderList
 * RecyclerView gets a FolderAdapter, which observes the same model's streams. Activity results for
 * request codes 315 and 316 go to the PermissionRequest held by the application. Afterwards the
 * model is told to carry on.
 */
package com.valsara.nomedia.activity.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.common.live.LiveEvent;
import app.common.prefs.PreferenceUtil;
import app.folder.tree.AppModel;
import app.folder.tree.AppModelKt;
import app.storage.PermissionRequest;
import app.storage.StorageManagerKt;
import app.storage.StorageRoots;

import com.valsara.nomedia.R;
import com.valsara.nomedia.application.AppApplication;
import com.valsara.nomedia.service.MSUpdaterService;
import com.panaustikx.smartalert.SmartAlert;
import com.panaustikx.smartalert.SmartAlertType;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;

/**
 * This is the main activity for the application.
 */
public final
class MainActivity extends BaseMainActivity {

    /**
     * Assigned in onCreate. The callbacks below that use it assume onCreate has already run.
     */
    private AppModel model;
    /**
     * Non-null only while the scan's wait dialog is showing.
     */
    private SmartAlert progressDialog;
    /**
     * Non-null while the processing notice is open. Its dismiss callback clears it.
     */
    private SmartAlert serviceNotice;

    /**
     * Looks up a view once and then serves it from viewCache2. The map is created on first use.
     */
    @Override
    public View findCachedView(int id) {
        if (this.viewCache2 == null) {
            this.viewCache2 = new HashMap<Integer, View>();
        }

        View view = (View)this.viewCache2.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache2.put(id, view);
        }

        return view;
    }

    private final LiveEvent dialogObserver;
    private final LiveEvent updateObserver;

    private HashMap viewCache2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // request codes of the storage permission requests
        if (requestCode == 315 || requestCode == 316) {
            // This is the request saved when the permission prompt was issued. A null value means
            // no request is pending, and the result is ignored.
            PermissionRequest request = AppApplication.companion.getStorageHelper();
            if (request != null) {
                request.handleActivityResult(this, resultCode, data,
                    new Function2() {

                        public void handle(boolean value, Uri uri) {
                            // Clears the pending request first. Persistent tree access is taken
                            // only when access was granted and a URI came back. onPermissionU is
                            // called on both grant and denial.
                            AppApplication.companion.setStorageHelper(null);

                            if (value && uri != null) {
                                StorageManagerKt
                                    .getStorageManager(MainActivity.this).takeTreeAccess(uri);
                            }

                            MainActivity.this.model.onPermissionU();
                        }

                        @Override
                        public Object invoke(Object p1, Object p2) {
                            this.handle((boolean)p1, (Uri)p2);
                            return Unit.INSTANCE;
                        }
                    });
            }
        }
    }

    public MainActivity() {
        final class ProgressToggleCallback extends Lambda implements Function1 {

            ProgressToggleCallback() {
                super(1);
            }

            /**
             * On true, it throws if a wait dialog already exists; otherwise it shows a new one. On
             * false, it cancels any existing dialog. dlg stays null on false, so the field is
             * always reset.
             */
            public void handle(boolean value) {
                SmartAlert dlg = null;
                if (value) {
                    if (MainActivity.this.progressDialog != null) {
                        throw new IllegalArgumentException("A dialog is active".toString());
                    }

                    dlg = new SmartAlert(MainActivity.this, SmartAlertType.Progress, false, false, true);
                    dlg.setTitleText(MainActivity.this.getString(R.string.WaitPlease));
                    dlg.setIndeterminate(true);
                    dlg.showAlert();
                }
                else {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                }

                MainActivity.this.progressDialog = dlg;
            }

            @Override
            public Object invoke(Object obj) {
                handle((Boolean)obj);
                return Unit.INSTANCE;
            }
        }

        dialogObserver = new LiveEvent(new ProgressToggleCallback());

        // On true, shows the processing notice, but only when neither dialog is held and
        // "ServiceStart" is unset or true. On false, warns only if the service recorded failures.
        final class ServiceToggleCallback extends Lambda implements Function1 {

            ServiceToggleCallback() {
                super(1);
            }

            public void handle(boolean value) {
                if (value) {
                    if (MainActivity.this.progressDialog == null && MainActivity.this.serviceNotice == null) {
                        boolean allow = PreferenceUtil.getPreferences(MainActivity.this)
                            .getBoolean("ServiceStart", true);

                        if (allow) {
                            // This notice has its own field, so a scan that starts while it is
                            // open still gets its wait dialog.
                            final SmartAlert dlg = new SmartAlert(MainActivity.this, SmartAlertType.CustomImage, true,
                                true, false);
                            dlg.setImageRes(R.drawable.info);
                            dlg.setTitleText(MainActivity.this.getString(R.string.ProcessingTitle));
                            dlg.setMessageRes(R.string.ProcessingMsg);

                            final class ServiceStartCallback extends Lambda implements Function2 {

                                ServiceStartCallback() {
                                    super(2);
                                }

                                public void handle(SmartAlert dlg, boolean value)
                                {
                                    // Ticking the checkbox stores ServiceStart as false, so later
                                    // service starts skip this notice.
                                    PreferenceUtil.getPreferences(MainActivity.this).edit()
                                        .putBoolean("ServiceStart", !value).apply();
                                }

                                @Override
                                public Object invoke(Object obj1, Object obj2) {
                                    this.handle((SmartAlert)obj1, (boolean) obj2);
                                    return Unit.INSTANCE;
                                }
                            }

                            dlg.setCheckBox(true, false, new ServiceStartCallback());

                            final class DismissCallback extends Lambda
                                implements Function1 {

                                DismissCallback() {
                                    super(1);
                                }

                                public void handle(SmartAlert dlg)
                                {
                                    MainActivity.this.serviceNotice = null;
                                }

                                @Override
                                public Object invoke(Object obj) {
                                    this.handle((SmartAlert)obj);
                                    return Unit.INSTANCE;
                                }
                            }

                            dlg.setOnDismiss(new DismissCallback());
                            dlg.showAlert();
                            MainActivity.this.serviceNotice = dlg;
                        }
                    }
                }
                else {
                    // The failure warning ignores the ServiceStart preference and is not held in a
                    // field, so nothing tracks or dismisses it here.
                    if (MSUpdaterService.Companion.getHasFailures()) {
                        final SmartAlert dlg = new SmartAlert(MainActivity.this,
                            SmartAlertType.Warning, true, true, false);
                        dlg.setTitleRes(R.string.FailureTitle);
                        dlg.setMessageRes(R.string.FailureMsg);
                        dlg.showAlert();
                    }
                }
            }

            @Override
            public Object invoke(Object obj) {
                handle((Boolean)obj);
                return Unit.INSTANCE;
            }
        }

        updateObserver = new LiveEvent(new ServiceToggleCallback());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = AppModelKt.getAppModel(this);

        // savedInstanceState is null only on first creation, so a recreated activity does not
        // start another scan.
        if (savedInstanceState == null) {
            model.scanU();
        }

        // Both observers are bound to this activity's lifecycle.
        model.getScanningState().observe(this, dialogObserver);
        MSUpdaterService.Companion.getRunningState().observe(this, updateObserver);

        RecyclerView view = (RecyclerView)findCachedView(R.id.folderList);
        Intrinsics.checkNotNullExpressionValue(view, "it");
        // The adapter starts observing the model's scanning state only when RecyclerView attaches
        // it.
        view.setAdapter(new FolderAdapter(this));
    }

}
