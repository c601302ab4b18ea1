/*
 * Maps any string it receives to the same store URI string resource; the back-press rating prompt
 * hands it to StoreLinks.getStoreUri.
 */
package com.valsara.nomedia.activity.main;

import com.valsara.nomedia.R;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class BackStoreUriSelector extends Lambda implements Function1 {
  public static final BackStoreUriSelector INSTANCE = new BackStoreUriSelector();

  @Override
  public Object invoke(Object value) {
    return Integer.valueOf(this.resolveStoreUri((String)value));
  }

  public final int resolveStoreUri(String it) {
    // The argument is ignored, so every input yields this one resource id.
    return R.string.store_uri_g;
  }

  BackStoreUriSelector() {
    super(1);
  }
}
