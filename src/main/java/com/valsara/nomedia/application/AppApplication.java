/*
 * Application that starts the rating manager and then app startup when created, and routes ad
 * removal to the premium manager. It also holds one process-wide storage PermissionRequest in a
 * static field, reached through the companion. The storage activation helpers read that field to
 * avoid starting a second request.
 */
package com.valsara.nomedia.application;

import app.startup.AppStartup;
import app.storage.PermissionRequest;
import core.kit.ads.premium.PremiumApplication;
import core.kit.ads.premium.PremiumManager;
import core.kit.support.store.RateManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AppApplication extends PremiumApplication {
  public static final AppApplication.Companion companion;
  private static PermissionRequest storageHelper;

  public static final PermissionRequest getStorageHelper() {
    return storageHelper;
  }

  public static final void setStorageHelper(PermissionRequest s) {
    storageHelper = s;
  }

  // Bit 0 of the mask means the listener argument was left out.
  public static void consentListenerDefault(AppApplication application, Function1 count, int max, Object marker) {
    if((max & 1) != 0) {
      count = null;
    }

    // When bit 0 is set, null is passed even if a listener was given.
    application.setConsentListener(count);
  }

  public final void setConsentListener(Function1<? super Boolean, Unit> count) {
    // The listener is handed to removeAds and is told the outcome as a boolean.
    PremiumManager.get(this).removeAds(count);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    RateManager.Companion.init(this);
    AppStartup.init();
  }

  static {
    companion = new AppApplication.Companion();
  }

  public static final class Companion {
    public final PermissionRequest getStorageHelper() {
      return AppApplication.getStorageHelper();
    }

    public final void setStorageHelper(PermissionRequest nonNull) {
      AppApplication.setStorageHelper(nonNull);
    }

    private Companion() {
    }

  }
}
