/*
 * Returns one store URI string resource for any input string; rateApp passes it to
 * StoreLinks.openStore.
 */
package com.valsara.nomedia.activity.main;

import com.valsara.nomedia.R;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class RateStoreUriSelector extends Lambda implements Function1 {
  public static final RateStoreUriSelector INSTANCE = new RateStoreUriSelector();

  @Override
  public Object invoke(Object value) {
    return Integer.valueOf(this.resolveStoreUri((String)value));
  }

  public final int resolveStoreUri(String it) {
    // The argument is never read, so each call gives the same resource id.
    return R.string.store_uri_g;
  }

  RateStoreUriSelector() {
    super(1);
  }
}
