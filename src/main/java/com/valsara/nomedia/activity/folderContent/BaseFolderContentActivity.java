/*
 * Shared options menu for the folder content screens. The home button goes back, one item starts
 * ad removal through PremiumManager, and one item opens the store listing. onPrepareOptionsMenu
 * hides the rate item when RateManager says rating is not possible, and hides the ads item once
 * ads are off. After ad removal the callback calls invalidateOptionsMenu, which makes
 * onPrepareOptionsMenu run again so the ads item can disappear.
 */
package com.valsara.nomedia.activity.folderContent;

import android.view.Menu;
import android.view.MenuItem;

import com.valsara.nomedia.R;

import core.kit.ads.activity.AdActivity;
import core.kit.ads.premium.PremiumManager;
import core.kit.support.store.RateManager;
import core.kit.support.store.StoreLinks;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

public abstract class BaseFolderContentActivity extends AdActivity {
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      Intrinsics.checkNotNullParameter(menu, "menu");
      this.getMenuInflater().inflate(R.menu.activity_main_content_menu, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intrinsics.checkNotNullParameter(item, "item");
      int itemId = item.getItemId();
      // The home button is checked first and handled as a back press.
      if (itemId != android.R.id.home) {
         switch (itemId) {
            case R.id.action_ads:
               PremiumManager.get(this).removeAds(new BaseFolderContentActivity.MenuInvalidateCallback());
               break;
            case R.id.action_rate:
               StoreLinks.openStore(this, StoreUriProvider.INSTANCE);
               break;
            // Any item not handled here goes to the superclass, and its result is returned as is.
            default:
               return super.onOptionsItemSelected(item);
         }
      } else {
         this.onBackPressed();
      }

      // True tells the framework that the selection was handled.
      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);
      // With no menu there is nothing to show or hide, but true is still returned.
      if (menu == null) {
         return true;
      } else {
         MenuItem menuItem = menu.findItem(R.id.action_rate);
         if (menuItem != null) {
            menuItem.setVisible(RateManager.Companion.canRate(this));
         }

         menuItem = menu.findItem(R.id.action_ads);
         if (menuItem != null) {
            menuItem.setVisible(PremiumManager.get(this).adsEnabled());
         }

         return true;
      }
   }

   // Refreshes the menu once the ads action has finished.
   private final class MenuInvalidateCallback extends Lambda implements Function1 {
      MenuInvalidateCallback() {
         super(1);
      }

      /**
       * The result is ignored, because the menu is refreshed whether or not ads were removed.
       */
      public final void onResult(boolean result) {
         BaseFolderContentActivity.this.invalidateOptionsMenu();
      }

      @Override
      public Object invoke(Object value) {
         onResult((Boolean)value);
         return Unit.INSTANCE;
      }
   }
}
