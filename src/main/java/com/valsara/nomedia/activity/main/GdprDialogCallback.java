/*
 * Consent callback for the drawer's GDPR item. Whatever values the consent helper passes, it opens
 * the helper's consent form through its default-argument entry with mask 1 and a null value.
 */
package com.valsara.nomedia.activity.main;

import core.kit.ads.consent.ConsentHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

final class GdprDialogCallback extends Lambda implements Function3 {
  public static final GdprDialogCallback INSTANCE = new GdprDialogCallback();

  @Override
  public Object invoke(Object helper, Object consentString, Object params) {
    this.showGdprForm((ConsentHelper)helper, (String)consentString, (String)params);
    return Unit.INSTANCE;
  }

  public final void showGdprForm(ConsentHelper helper, String consentString, String params) {
    ConsentHelper.showFormDefault(helper, null, 1, null);
  }

  GdprDialogCallback() {
    super(3);
  }
}
