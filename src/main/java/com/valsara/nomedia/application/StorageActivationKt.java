/*
 * Starts storage access requests for the internal root and, when a second root exists, for the
 * first removable path. activateStorage returns null when access is already held or when a request
 * is already stored in AppApplication. Otherwise it builds a PermissionRequest, stores it, calls
 * requestAccess and returns it.
 */
package com.valsara.nomedia.application;

import androidx.fragment.app.FragmentActivity;

import com.valsara.nomedia.R;

import app.storage.PermissionRequest;
import app.storage.StorageManagerKt;
import app.storage.StorageRoots;

public final class StorageActivationKt {
  public static final PermissionRequest activateExternalStorage(FragmentActivity $receiver) {
    // Fewer than two roots means there is no removable storage to ask for; a count of 1 returns
    // null.
    if(StorageManagerKt.getStorageManager($receiver).getRootCount() < 2) {
      return null;
    } else {
      String removablePath = StorageManagerKt.getStorageManager($receiver).getRemovablePaths()[0];
      String help = $receiver.getString(R.string.treeHelpExtStorage);
      return activateStorage($receiver, 316, removablePath, true, help);
    }
  }

  public static final PermissionRequest activateInternalStorage(FragmentActivity $receiver) {
    String internalPath = StorageManagerKt.getStorageManager($receiver).getInternalPath();
    String help = $receiver.getString(R.string.treeHelpMainStorage);
    return activateStorage($receiver, 315, internalPath, true, help);
  }

  public static final PermissionRequest activateStorage(FragmentActivity $receiver, int auth, String path, boolean removable, String provider) {
    StorageRoots roots = StorageManagerKt.getStorageManager($receiver);
    // Removable paths must already be writable to skip the request, while other paths only need
    // path access.
    if(removable) {
      if(roots.hasWriteAccess(path)) {
        return null;
      }
    } else if(roots.hasPathAccess(path)) {
      return null;
    }

    AppApplication.Companion companion = AppApplication.companion;
    if(companion.getStorageHelper() != null) {
      return null;
    } else {
      String auth1 = $receiver.getString(R.string.permNeeded);
      String rat = $receiver.getString(R.string.rationaleStorage);
      PermissionRequest helper = new PermissionRequest($receiver, auth, path, removable, auth1, rat, provider);
      // Stored before requestAccess, so any activation call made while the request runs finds it
      // and returns null.
      companion.setStorageHelper(helper);
      helper.requestAccess($receiver);
      return helper;
    }
  }
}
