package com.valsara.nomedia.activity.folderContent;

import android.view.Menu;
import android.view.MenuItem;

import com.valsara.nomedia.R;
import com.valsara.nomedia.application.AdsManager;

import c.c.a.e.BaseActivity;
import c.c.a.f.AdsConfig;
import c.c.b.c.RatePrompt;
import c.c.b.c.StoreLauncher;

import d.s;
import d.z.c.k;
import d.z.c.l;

public abstract class BaseFolderContentActivity extends BaseActivity {
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      k.d(menu, "menu");
      this.getMenuInflater().inflate(R.menu.activity_main_content_menu, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      k.d(item, "item");
      int itemId = item.getItemId();
      // Home acts as back. Handled items return true, and other ids fall through to super.
      if (itemId != android.R.id.home) {
         switch (itemId) {
            case R.id.action_ads:
               // The callback refreshes the menu so the ads item's visibility is checked again.
               AdsManager.get(this).requestRemoveAds(new BaseFolderContentActivity.MenuInvalidateCallback());
               break;
            case R.id.action_rate:
               StoreLauncher.open(this, StoreUriProvider.INSTANCE);
               break;
            default:
               return super.onOptionsItemSelected(item);
         }
      } else {
         this.onBackPressed();
      }

      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);
      // With no menu there is nothing to adjust, and it is still reported as shown.
      if (menu == null) {
         return true;
      } else {
         MenuItem menuItem = menu.findItem(R.id.action_rate);
         if (menuItem != null) {
            // The rate item shows only while the prompt is available, and the ads item only while
            // ads are enabled.
            menuItem.setVisible(RatePrompt.Companion.isAvailable(this));
         }

         menuItem = menu.findItem(R.id.action_ads);
         if (menuItem != null) {
            menuItem.setVisible(AdsConfig.get(this).isAdsEnabled());
         }

         return true;
      }
   }

   // Refreshes the menu once the ads action has finished.
   private final class MenuInvalidateCallback extends l implements d.z.b.l {
      MenuInvalidateCallback() {
         super(1);
      }

      /**
       * The result is ignored, and the menu is refreshed either way.
       */
      public final void onResult(boolean result) {
         BaseFolderContentActivity.this.invalidateOptionsMenu();
      }

      @Override
      public Object j(Object value) {
         onResult((Boolean)value);
         return s.a;
      }
   }
}
