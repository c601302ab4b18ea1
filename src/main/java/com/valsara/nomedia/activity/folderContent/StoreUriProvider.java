package com.valsara.nomedia.activity.folderContent;

import com.valsara.nomedia.R;

import d.z.c.k;
import d.z.c.l;

final class StoreUriProvider extends l implements d.z.b.l {
   public static final StoreUriProvider INSTANCE = new StoreUriProvider();

   StoreUriProvider() {
      super(1);
   }

   /**
    * The argument is only null-checked, so the same string resource is returned for every input.
    */
   public final int getStoreUriResId(String it) {
      k.d(it, "it");
      return R.string.store_uri_g;
   }

   @Override
   public Object j(Object value) {
      return getStoreUriResId((String)value);
   }
}
