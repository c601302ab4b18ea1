/*
 * Returns the same store URI string resource for any input string. A single shared instance is
 * passed to StoreLinks.openStore when the rate menu item is chosen.
 */
package com.valsara.nomedia.activity.folderContent;

import com.valsara.nomedia.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

final class StoreUriProvider extends Lambda implements Function1 {
   public static final StoreUriProvider INSTANCE = new StoreUriProvider();

   StoreUriProvider() {
      super(1);
   }

   public final int getStoreUriResId(String it) {
      Intrinsics.checkNotNullParameter(it, "it");
      return R.string.store_uri_g;
   }

   @Override
   public Object invoke(Object value) {
      return getStoreUriResId((String)value);
   }
}
