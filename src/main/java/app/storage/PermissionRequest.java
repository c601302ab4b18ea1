/*
 * Drives the Storage Access Framework flow for gaining access to one path. requestAccess shows a
 * help dialog whose dismissal launches the tree picker; the host must pass the picker's result to
 * handleActivityResult, which on success checks the real URI permission and otherwise offers retry
 * or cancel. Each retry relaunches the picker, so the cycle repeats through handleActivityResult
 * until access is confirmed or the user cancels. The outcome reaches onValidate as (true, tree
 * URI) or (false, null). Directory requests need write access, file requests read access.
 */
package app.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.panaustikx.smartalert.SmartAlertType;
import com.valsara.nomedia.R;
import com.panaustikx.smartalert.SmartDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.Arrays;
import java.util.Locale;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

/**
 * Provides helper routines for requesting and validating SAF permissions for storage roots.
 */
public final class PermissionRequest {
    /**
     * Passed to startActivityForResult so the host can match the picker result and route it back
     * to handleActivityResult.
     */
    private final int requestCode;
    private final String dialogTitle;
    private final String rationale;
    private final String treeHelp;
    /**
     * Chooses write rather than read access, both in the picker flags and in the later permission
     * check.
     */
    private final boolean isDirectory;
    /**
     * Converted to SAF URIs for the picker's initial location and the permission check, and
     * compared with known roots to label the warning message.
     */
    private final String path;
    private final PermissionManager permissionManager;
    /**
     * Used only to name the internal or first removable root in the warning message.
     */
    private final StorageRoots storageManager;

    public PermissionRequest(
        Context context,
        int requestCode,
        String path,
        boolean isDirectory,
        String dialogTitle,
        String rationale,
        String treeHelp
    ) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(dialogTitle, "dialogTitle");
        Intrinsics.checkNotNullParameter(rationale, "rationale");
        Intrinsics.checkNotNullParameter(treeHelp, "treeHelp");
        this.requestCode = requestCode;
        this.path = path;
        this.isDirectory = isDirectory;
        this.dialogTitle = dialogTitle;
        this.rationale = rationale;
        this.treeHelp = treeHelp;
        // Both managers are shared instances resolved through the application context.
        this.storageManager = StorageManagerKt.getStorageManager(context);
        this.permissionManager = PermissionManagerKt.getPermissionManager(context);
    }

    /**
     * Shows the tree help dialog and launches the picker once it is dismissed.
     */
    private final void showRationaleDialog(final FragmentActivity activity, final Fragment fragment) {
        SmartDialog dialog = new SmartDialog(activity);
        dialog.setTitle(dialogTitle);
        dialog.setMessage(treeHelp);
        // The Ok button gets no handler; the picker is started from the dismiss listener below
        // instead.
        dialog.setNegativeButton(activity.getString(R.string.Ok));
        final class ConfirmListener extends Lambda implements Function1 {
            ConfirmListener() {
                super(1);
            }
            public final void onConfirmClick(SmartDialog it) {
                Intrinsics.checkNotNullParameter(it, "it");
                startPicker(PermissionRequest.this, activity, fragment);
            }
            @Override
            public Object invoke(Object p1) {
                onConfirmClick((SmartDialog) p1);
                return Unit.INSTANCE;
            }
        }
        dialog.setOnDismissListener(new ConfirmListener());

        dialog.show();
    }

    /**
     * Validates current permission state with optional retry, providing user feedback as needed.
     */
    private final void verifyAccess(
        final FragmentActivity activity,
        final Fragment fragment,
        final Function1<? super Integer, Unit> callback
    ) {
        // Checks the app's current grant on the path's single-document URI, e.g. a directory
        // request calls hasWritePermission.
        boolean hasAccess = isDirectory ? permissionManager.hasWritePermission(path) : permissionManager.hasReadPermission(path);
        if (hasAccess) {
            // Code 1 means granted; ResultListener maps it to (true, picked URI).
            Integer num = 1;
            callback.invoke(num);
            return;
        }
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.getDefault();
        String string = activity.getString(R.string.CheckNotGranted);
        Intrinsics.checkNotNullExpressionValue(string, "activity.getString(R.string.CheckNotGranted)");
        Object[] objArr = new Object[1];
        String path = this.path;
        // Labels the path: the internal root shows the localized internal-storage name, the first
        // removable root the removable name, any other path appears verbatim.
        objArr[0] = Intrinsics.areEqual(path, storageManager.getInternalPath())
            ? activity.getString(R.string.InternalStorage)
            : (Intrinsics.areEqual(path, storageManager.getRemovablePaths()[0]) ? activity.getString(R.string.RemovableStorage) : this.path);
        String message = String.format(locale, string, Arrays.copyOf(objArr, 1));
        Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(locale, format, *args)");

        SmartDialog dialog = new SmartDialog(activity, SmartAlertType.Warning, false, false, true);
        dialog.setTitle(activity.getString(R.string.NotGrantedTitle));
        dialog.setMessage(message + "\n\n" + activity.getString(R.string.MessageFooter));
        final class PositiveListener extends Lambda implements Function1 {
            PositiveListener() {
                super(1);
            }
            public final boolean onPositiveClick(SmartDialog it) {
                Intrinsics.checkNotNullParameter(it, "it");
                // Sends -1 first, which ResultListener ignores, so onValidate is not called yet;
                // the relaunched picker's result comes back through handleActivityResult and
                // starts a fresh check.
                callback.invoke(-1);
                startPicker(PermissionRequest.this, activity, fragment);
                return true;
            }
            @Override
            public Object invoke(Object p1) {
                return onPositiveClick((SmartDialog) p1);
            }
        }
        dialog.setPositiveButton(activity.getString(R.string.Retry), new PositiveListener());
        // Cancel sends code 0 through NeutralListener, ending the flow as (false, null).
        dialog.setNegativeButton(activity.getString(R.string.Cancel), new NeutralListener(callback));
        dialog.show();
    }

    /**
     * Creates the SAF tree picker intent and launches it via Activity or delegated Fragment.
     */
    private final void launchPicker(FragmentActivity activity, Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Asks for read access, write only for directories, and a persistable grant so the chosen
        // tree can be kept after the activity ends.
        intent.setFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION
            | (isDirectory ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0)
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        );
        // The initial-location extra is added only from API 26 (Android O); earlier versions open
        // the picker without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra("android.provider.extra.INITIAL_URI", DocumentUris.INSTANCE.pathToTreeUri(path));
        }
        // Whichever component starts the picker receives its result; the shown entry points pass a
        // null fragment, so the activity launches it.
        if (fragment == null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Processes the SAF picker result and either invokes validation or cancellation handling.
     */
    private final void handleResult(
        final FragmentActivity activity,
        final Fragment fragment,
        int resultCode,
        Intent data,
        final Function2<? super Boolean, ? super Uri, Unit> onValidate
    ) {
        // -1 is Activity.RESULT_OK; even then the grant is checked for this path rather than
        // assumed from the result.
        if (resultCode == -1) {
            // ResultListener keeps data so a confirmed grant is reported with the picked tree URI.
            verifyAccess(activity, fragment, new ResultListener(onValidate, data));
            return;
        }

        // Any other result code, such as a cancelled picker, shows the rationale with retry and
        // cancel choices.
        SmartDialog dialog = new SmartDialog(activity, SmartAlertType.Warning, false, false, true);
        dialog.setTitle(dialogTitle);
        dialog.setMessage(rationale + "\n\n" + activity.getString(R.string.MessageFooter));
        final class RetryListener extends Lambda implements Function1 {
            RetryListener() {
                super(1);
            }
            public final boolean onRetryClick(SmartDialog it) {
                Intrinsics.checkNotNullParameter(it, "it");
                startPicker(PermissionRequest.this, activity, fragment);
                return true;
            }
            @Override
            public Object invoke(Object p1) {
                return onRetryClick((SmartDialog) p1);
            }
        }
        dialog.setPositiveButton(activity.getString(R.string.Retry), new RetryListener());
        // Cancel reports (false, null) straight to onValidate without another check.
        dialog.setNegativeButton(activity.getString(R.string.Cancel), new CancelListener(onValidate));
        dialog.show();
    }

    /**
     * Triggers the rationale dialog and subsequent picker launch for the provided activity.
     */
    public final void requestAccess(FragmentActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // The activity, not a fragment, starts the picker, so it must pass its activity result for
        // this request code to handleActivityResult.
        showRationaleDialog(activity, null);
    }

    /**
     * Launches the SAF picker for the given request.
     */
    public static final void startPicker(
        PermissionRequest request,
        FragmentActivity activity,
        Fragment fragment
    ) {
        // Static so the dialog listener classes can relaunch the picker for the enclosing request.
        request.launchPicker(activity, fragment);
    }

    /**
     * Handles the SAF picker result, requiring explicit validation callbacks.
     */
    public final void handleActivityResult(
        FragmentActivity activity,
        int resultCode,
        Intent data,
        Function2<? super Boolean, ? super Uri, Unit> onValidate
    ) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(onValidate, "onValidate");
        handleResult(activity, null, resultCode, data, onValidate);
    }
}
