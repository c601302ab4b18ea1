/*
 * Base main screen that connects a toolbar, a navigation drawer and an options menu to ad consent,
 * premium, rating, sharing, settings and rescan actions. onCreate sets the layout, makes the
 * toolbar the action bar, calls the setupContent hook, attaches the drawer toggle and navigation
 * listener, then starts a consent check whose callback records consentGiven. The activity listens
 * to its own drawer between onStart and onStop. Each time the drawer begins settling, it re-reads
 * the premium state to show or hide the remove-ads entry and the GDPR menu item. Views are looked
 * up through a lazily built id-to-view cache.
 */
package com.valsara.nomedia.activity.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.valsara.nomedia.R;
import com.valsara.nomedia.activity.SettingActivity;
import com.valsara.nomedia.application.AppApplication;
import com.valsara.nomedia.application.AppApplicationKt;

import app.folder.tree.AppModelKt;
import core.kit.ads.activity.AdActivity;
import core.kit.ads.consent.ConsentHelper;
import core.kit.ads.premium.PremiumManager;
import core.kit.support.store.AboutDialog;
import core.kit.support.store.RateManager;
import core.kit.support.store.StoreLinks;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;

public abstract class BaseMainActivity extends AdActivity implements DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {

  /**
   * Written only by GdprConsentCallback; it stays false until that callback runs, which keeps the
   * GDPR drawer item hidden.
   */
  private boolean consentGiven;
  /**
   * Maps layout ids to views for findCachedView; created on first use.
   */
  private HashMap viewCache;

  private final void rateApp() {
    // Opens the store page for the resource that RateStoreUriSelector picks.
    StoreLinks.openStore(this, RateStoreUriSelector.INSTANCE);
  }

  private final void shareApp() {
    Intent shareIntent = new Intent();
    shareIntent.setAction("android.intent.action.SEND");
    // The share text resource is parsed as HTML and sent as the text extra of a SEND intent.
    shareIntent.putExtra("android.intent.extra.TEXT", Html.fromHtml(this.getString(R.string.shareText)));
    shareIntent.setType("text/html");
    this.startActivity(shareIntent);
  }

  public View findCachedView(int resource) {
    if(this.viewCache == null) {
      this.viewCache = new HashMap();
    }

    View view = (View)this.viewCache.get(resource);
    // A cached null counts as a miss, so an id that is not in the layout is searched again on
    // every call.
    if(view == null) {
      view = this.findViewById(resource);
      this.viewCache.put(resource, view);
    }

    return view;
  }

  // State 2 is the settling state: refresh the ad-related drawer entries.
  @Override
  public void onDrawerStateChanged(int destination) {
    if(destination == 2) {
      // The remove-ads entry shows (0 is VISIBLE) only while ads are enabled; otherwise it is GONE
      // (8).
      if(PremiumManager.get(AppApplicationKt.getAppApplication(this)).adsEnabled()) {
        TextView removeAd = (TextView)this.findCachedView(R.id.removeAd);
        removeAd.setVisibility(0);
        ((TextView)this.findCachedView(R.id.removeAd)).setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(View it) {
            ((DrawerLayout)BaseMainActivity.this.findCachedView(R.id.drawerLayout)).closeDrawer(8388611);
            // Closes the drawer (8388611 is Gravity.START), then starts ad removal through the
            // default-argument helper with mask 1, so removeAds gets a null listener.
            AppApplication.consentListenerDefault(AppApplicationKt.getAppApplication(BaseMainActivity.this), null, 1, null);
          }
        });
      } else {
        TextView removeAd = (TextView)this.findCachedView(R.id.removeAd);
        removeAd.setVisibility(8);
      }

      NavigationView navView = (NavigationView)this.findCachedView(R.id.nav_view);
      Menu menu = navView.getMenu();
      MenuItem gdprItem = menu.findItem(R.id.nav_gdpr);
      boolean gdprVisible;
      // The GDPR item needs both a recorded consent and ads enabled; once ads are off it is hidden
      // whatever consentGiven holds.
      if(this.consentGiven && PremiumManager.get(AppApplicationKt.getAppApplication(this)).adsEnabled()) {
        gdprVisible = true;
      } else {
        gdprVisible = false;
      }

      gdprItem.setVisible(gdprVisible);
    }

  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Every selection, matched or not, falls through to closing the drawer and returning true.
    switch(item.getItemId()) {
      case R.id.nav_about:
        String version = this.getString(R.string.app_version);
        AboutDialog.show(this, version, 2020, R.string.PrivacyURL);
        break;
      case R.id.nav_gdpr:
        // Starts a fresh consent check whose callback opens the consent form.
        new ConsentHelper(this, GdprDialogCallback.INSTANCE);
        break;
      default:
        break;
      case R.id.nav_rate:
        this.rateApp();
        break;
      case R.id.nav_setting:
        this.startActivity(new Intent(this, SettingActivity.class));
        break;
      case R.id.nav_share:
        this.shareApp();
        break;
    }

    ((DrawerLayout)this.findCachedView(R.id.drawerLayout)).closeDrawer(8388611);
    return true;
  }

  @Override
  public void onDrawerSlide(View drawerView, float slideOffset) {
  }

  // Close the drawer first; otherwise offer the rating prompt before leaving.
  @Override
  public void onBackPressed() {
    if(((DrawerLayout)this.findCachedView(R.id.drawerLayout)).isDrawerOpen(8388611)) {
      ((DrawerLayout)this.findCachedView(R.id.drawerLayout)).closeDrawer(8388611);
    } else if(RateManager.Companion.shouldPromptOnExit(this)) {
      // The back-press prompt needs a store URI; a null result throws instead of skipping the
      // prompt.
      Uri uri = StoreLinks.getStoreUri(this, BackStoreUriSelector.INSTANCE);
      if(uri == null) {
        throw new NullPointerException();
      }

      // The prompt's exit callback runs the plain back action, so the screen still closes after
      // the prompt.
      StoreLinks.showRatePrompt(this, uri, new BaseMainActivity.BackPressExitCallback());
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_main);
    View toolbarView = this.findViewById(R.id.toolbar);
    Toolbar toolbar = (Toolbar)toolbarView;
    this.setSupportActionBar(toolbar);
    // Runs after the toolbar is the action bar and before the drawer toggle exists.
    this.setupContent();
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, (DrawerLayout)this.findCachedView(R.id.drawerLayout), toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    ((DrawerLayout)this.findCachedView(R.id.drawerLayout)).addDrawerListener(toggle);
    // Syncs the toggle icon with the drawer's current open or closed state.
    toggle.syncState();
    ((NavigationView)this.findCachedView(R.id.nav_view)).setNavigationItemSelectedListener(this);
    // The callback stores the consent result in consentGiven for later drawer refreshes.
    new ConsentHelper(this, new BaseMainActivity.GdprConsentCallback());
  }

  /**
   * Hook for subclasses to set up their content once the toolbar is the action bar; the main
   * screen sets up its list after onCreate instead.
   */
  protected void setupContent() {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.activity_main_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDrawerClosed(View drawerView) {
  }

  @Override
  public void onDrawerOpened(View drawerView) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch(item.getItemId()) {
      case R.id.action_ads:
        // The listener invalidates the menu, so onPrepareOptionsMenu re-checks whether the ads
        // item should stay visible.
        AppApplicationKt.getAppApplication(this).setConsentListener(new BaseMainActivity.MenuRefreshCallback());
        handled = true;
        break;
      case R.id.action_rate:
        this.rateApp();
        handled = true;
        break;
      case R.id.rescan:
        AppModelKt.getAppModel(this).scanU();
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // With no menu there is nothing to adjust, but the menu is still reported as shown.
    if(menu == null) {
      return true;
    }

    MenuItem rateItem = menu.findItem(R.id.action_rate);
    if(rateItem != null) {
      // The rate item stays visible only while the rating manager allows rating.
      rateItem.setVisible(RateManager.Companion.canRate(this));
    }

    MenuItem adsItem = menu.findItem(R.id.action_ads);
    if(adsItem != null) {
      adsItem.setVisible(PremiumManager.get(this).adsEnabled());
    }

    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    ((DrawerLayout)this.findCachedView(R.id.drawerLayout)).closeDrawer(8388611);
  }

  @Override
  protected void onStart() {
    super.onStart();
    ((DrawerLayout)this.findCachedView(R.id.drawerLayout)).addDrawerListener(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    ((DrawerLayout)this.findCachedView(R.id.drawerLayout)).removeDrawerListener(this);
  }

  /**
   * This is the consent callback from onCreate; it ignores both strings and keeps only
   * checkConsent(true).
   */
  private class GdprConsentCallback extends Lambda<Unit> implements Function3<ConsentHelper, String, String, Unit> {
    GdprConsentCallback() {
      super(3);
    }

    @Override
    public Unit invoke(ConsentHelper helper, String consentString, String params) {
      BaseMainActivity.this.consentGiven = helper.checkConsent(true);
      return Unit.INSTANCE;
    }
  }

  /**
   * This is the exit action for the rating prompt. It calls the superclass onBackPressed directly,
   * skipping this class's drawer and prompt checks, so the prompt is not shown again.
   */
  private class BackPressExitCallback extends Lambda<Unit> implements Function0<Unit> {
    BackPressExitCallback() {
      super(0);
    }

    public void run() {
      BaseMainActivity.super.onBackPressed();
    }

    @Override
    public Unit invoke() {
      run();
      return Unit.INSTANCE;
    }
  }

  /**
   * This is the ad-removal listener for the ads menu item; it ignores the boolean and only
   * rebuilds the options menu.
   */
  private class MenuRefreshCallback extends Lambda<Unit> implements Function1<Boolean, Unit> {
    MenuRefreshCallback() {
      super(1);
    }

    public void refreshMenu(boolean start) {
      BaseMainActivity.this.invalidateOptionsMenu();
    }

    @Override
    public Unit invoke(Boolean start) {
      refreshMenu(start);
      return Unit.INSTANCE;
    }
  }
}
