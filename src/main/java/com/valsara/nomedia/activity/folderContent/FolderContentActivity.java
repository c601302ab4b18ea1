/*
 * Shows the contents of one folder as a grid sized to the screen width. The caller passes the
 * folder through the static pendingDoc, using Companion.setPendingDoc, before the activity starts.
 * On the first creation, onCreate hands that document to the view model and clears it, and throws
 * if none was set. When the activity is recreated from saved state, it relies on the view model
 * that ViewModelProvider kept. A LiveEvent wrapping LoadingListener observes the view model's
 * notifier and updates the progress and empty views.
 */
package com.valsara.nomedia.activity.folderContent;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsara.nomedia.R;

import app.storage.CachedDocument;
import app.common.live.LiveEvent;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;

public final class FolderContentActivity extends BaseFolderContentActivity {
   public static final FolderContentActivity.Companion companion = new FolderContentActivity.Companion((DefaultConstructorMarker)null);
   /**
    * Static, so it is shared by all instances. It must be set before the activity is created, and
    * it is cleared once used.
    */
   private static CachedDocument pendingDoc;
   private FolderContentViewModel viewModel;
   /**
    * Built in the constructor so that onCreate can register it with the notifier straight away.
    */
   private final LiveEvent loadingObserver;
   private HashMap _$_findViewCache;

   public FolderContentActivity() {
      // Hides the progress bar once loading is done and shows the empty view when nothing was found.
      final class LoadingListener extends Lambda implements Function1 {
         LoadingListener() {
            super(1);
         }

         public final void onLoadingChanged(boolean finished) {
            if (finished) {
               ProgressBar progress = (ProgressBar)FolderContentActivity.this._$_findCachedViewById(R.id.progress);
               Intrinsics.checkNotNullExpressionValue(progress, "progress");
               progress.setVisibility(View.INVISIBLE);
               // The empty image appears only after loading ends with zero items, never while the
               // progress bar is still showing.
               if (FolderContentActivity.getViewModel(FolderContentActivity.this).getCount() == 0) {
                  ImageView emptyView = (ImageView)FolderContentActivity.this._$_findCachedViewById(R.id.emptyView);
                  Intrinsics.checkNotNullExpressionValue(emptyView, "emptyView");
                  emptyView.setVisibility(View.VISIBLE);
               }
            }
         }

         @Override
         public Object invoke(Object value) {
            onLoadingChanged((Boolean)value);
            return Unit.INSTANCE;
         }
      }
      this.loadingObserver = new LiveEvent(new LoadingListener());
   }

   /**
    * Throws if it is called before onCreate assigns the view model.
    */
   public static final FolderContentViewModel getViewModel(FolderContentActivity activity) {
      FolderContentViewModel model = activity.viewModel;
      if (model != null) {
         return model;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("folderContentView");
         throw null;
      }
   }

   public static final void setPendingDoc(CachedDocument doc) {
      pendingDoc = doc;
   }

   /**
    * Looks views up by id and caches them in a map that is created on first use. A cached null is
    * not trusted, so that id is looked up again and stored again.
    */
   public View _$_findCachedViewById(int id) {
      if (this._$_findViewCache == null) {
         this._$_findViewCache = new HashMap();
      }

      View cached = (View)this._$_findViewCache.get(id);
      View view = cached;
      if (cached == null) {
         view = this.findViewById(id);
         this._$_findViewCache.put(id, view);
      }

      return view;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_folder_content);
      this.onCreateOptionsMenuSetup();
      androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      Resources resources = this.getResources();
      Intrinsics.checkNotNullExpressionValue(resources, "resources");
      DisplayMetrics displayMetrics = resources.getDisplayMetrics();
      Intrinsics.checkNotNullExpressionValue(displayMetrics, "resources.displayMetrics");
      // Converts pixels to dp. For example, 1080 px at density 2.75 is about 392.7 dp, and 392.7 /
      // 96 ≈ 4.09 is rounded for the span count.
      float widthDp = (float)displayMetrics.widthPixels;
      float density = displayMetrics.density;
      widthDp /= density;
      int spanCount = MathKt.roundToInt(widthDp / 96.0F);
      RecyclerView recyclerView = (RecyclerView)this._$_findCachedViewById(R.id.recyclerView);
      recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
      // Each cell is the screen width divided by the span count. For example, 392.7 dp over 4
      // spans gives 98.2, which rounds to 98.
      recyclerView.setAdapter(new FolderContentAdapter(this, MathKt.roundToInt(widthDp / spanCount)));
      ViewModel provided = (new ViewModelProvider(this)).get(FolderContentViewModel.class);
      Intrinsics.checkNotNullExpressionValue(provided, "ViewModelProvider(this).…entViewModel::class.java)");
      FolderContentViewModel model = (FolderContentViewModel)provided;
      this.viewModel = model;
      if (model == null) {
         Intrinsics.throwUninitializedPropertyAccessException("folderContentView");
         throw null;
      } else {
         // The observer is bound to this activity's lifecycle, so it gets no updates after the
         // activity is destroyed.
         model.getNotifier().observe(this, this.loadingObserver);
         // Only the first creation reads pendingDoc. After a configuration change, the kept view
         // model already holds the document.
         if (savedInstanceState == null) {
            boolean hasDoc;
            if (pendingDoc != null) {
               hasDoc = true;
            } else {
               hasDoc = false;
            }

            if (!hasDoc) {
               throw new IllegalArgumentException("No doc".toString());
            } else {
               FolderContentViewModel current = this.viewModel;
               if (current == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("folderContentView");
                  throw null;
               } else {
                  CachedDocument doc = pendingDoc;
                  Intrinsics.checkNotNull(doc);
                  current.setUri(doc);
                  // Clearing the document makes a later launch with no new document fail, rather
                  // than quietly reusing the old one.
                  pendingDoc = null;
               }
            }
         }
      }
   }

   /**
    * Gives callers a static-style way to set the pending document before they start the activity.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public final void setPendingDoc(CachedDocument doc) {
         FolderContentActivity.setPendingDoc(doc);
      }
   }
}
