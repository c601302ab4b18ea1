/*
 * Shows the app's preferences, loaded from an XML resource, in a fragment, and uses a static
 * one-permit semaphore so that one instance of the screen stays open at a time. onResume tries to
 * take the permit without blocking and closes the activity if another instance has it. onPause
 * always closes the activity, and gives the permit back only if this instance took it.
 */
package com.valsara.nomedia.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import com.valsara.nomedia.R;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

public final class SettingActivity extends AppCompatActivity {
   // Lets only one settings screen be shown at a time.
   private static final Semaphore instanceLock;
   // Only the instance that took the permit gives it back.
   private boolean holdsLock;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      // Placing the fragment in android.R.id.content means the activity needs no layout of its
      // own.
      transaction.replace(android.R.id.content, new SettingActivity.SettingsFragment());
      transaction.commit();
   }

   @Override
   protected void onPause() {
      // Leaving the screen always ends it, so the permit is never held by an activity in the
      // background.
      this.finish();
      if (holdsLock) instanceLock.release();
      super.onPause();
   }

   @Override
   protected void onResume() {
      super.onResume();
      holdsLock = instanceLock.tryAcquire();
      if (!holdsLock) {
         this.finish();
      }

   }

   static {
      instanceLock = new Semaphore(1);
   }

   public static final class SettingsFragment extends PreferenceFragmentCompat {
      private HashMap _$_fvCache;

      @Override
      public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
         this.addPreferencesFromResource(R.xml.preferences);
      }

      /**
       * The cache is only cleared here, so the fragment can be reused after its view is destroyed.
       */
      public void _$_clearFindViewByIdCache() {
         if (this._$_fvCache != null) {
            this._$_fvCache.clear();
         }

      }

      @Override
      public void onDestroyView() {
         super.onDestroyView();
         this._$_clearFindViewByIdCache();
      }
   }
}
