package com.valsara.nomedia.activity.folderContent;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.lifecycle.c0;
import androidx.lifecycle.d0;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsara.nomedia.R;

import c.b.a.ViewIds;
import app.storage.CachedDocument;
import c.c.h.LiveEvent;

import d.s;
import d.z.c.g;
import d.z.c.k;
import d.z.c.l;

import java.util.HashMap;

public final class FolderContentActivity extends BaseFolderContentActivity {
   public static final FolderContentActivity.Companion companion = new FolderContentActivity.Companion((g)null);
   /**
    * Static handoff. Set it through Companion before launch; the first onCreate without saved
    * state uses it and then clears it.
    */
   private static CachedDocument pendingDoc;
   private FolderContentViewModel viewModel;
   private final LiveEvent loadingObserver;
   private HashMap _$_findViewCache;

   public FolderContentActivity() {
      // Hides the progress bar once loading is done and shows the empty view when nothing was found.
      final class LoadingListener extends l implements d.z.b.l {
         LoadingListener() {
            super(1);
         }

         public final void onLoadingChanged(boolean finished) {
            if (finished) {
               ProgressBar progress = (ProgressBar)FolderContentActivity.this._$_findCachedViewById(ViewIds.progress);
               k.c(progress, "progress");
               progress.setVisibility(View.INVISIBLE);
               // The empty view is only ever shown here, never hidden again.
               if (FolderContentActivity.getViewModel(FolderContentActivity.this).getItemCount() == 0) {
                  ImageView emptyView = (ImageView)FolderContentActivity.this._$_findCachedViewById(ViewIds.emptyView);
                  k.c(emptyView, "emptyView");
                  emptyView.setVisibility(View.VISIBLE);
               }
            }
         }

         @Override
         public Object j(Object value) {
            onLoadingChanged((Boolean)value);
            return s.a;
         }
      }
      // Created once per activity, so the same observer is registered in onCreate.
      this.loadingObserver = new LiveEvent(new LoadingListener());
   }

   public static final FolderContentViewModel getViewModel(FolderContentActivity activity) {
      FolderContentViewModel model = activity.viewModel;
      if (model != null) {
         return model;
      } else {
         // Reached only if this runs before onCreate assigns viewModel.
         k.l("folderContentView");
         throw null;
      }
   }

   public static final void setPendingDoc(CachedDocument doc) {
      pendingDoc = doc;
   }

   public View _$_findCachedViewById(int id) {
      if (this._$_findViewCache == null) {
         this._$_findViewCache = new HashMap();
      }

      // A null lookup is stored too, but it reads back as a miss and triggers findViewById again.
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
      androidx.appcompat.app.a actionBar = this.G();
      if (actionBar != null) {
         actionBar.t(true);
      }

      Resources resources = this.getResources();
      k.c(resources, "resources");
      DisplayMetrics displayMetrics = resources.getDisplayMetrics();
      k.c(displayMetrics, "resources.displayMetrics");
      // Converts pixels to dp. For example, 1080 px at density 2.75 is about 392.7 dp, and 392.7 /
      // 96 ≈ 4.09 goes to d.a0.a.a for the span count.
      float widthDp = (float)displayMetrics.widthPixels;
      float density = displayMetrics.density;
      widthDp /= density;
      int spanCount = d.a0.a.a(widthDp / 96.0F);
      RecyclerView recyclerView = (RecyclerView)this._$_findCachedViewById(ViewIds.recyclerView);
      recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
      // Cell size is the dp width shared across the spans. With the example above and 4 spans,
      // that is about 98.2 dp.
      recyclerView.setAdapter(new FolderContentAdapter(this, d.a0.a.a(widthDp / spanCount)));
      c0 provided = (new d0(this)).a(FolderContentViewModel.class);
      k.c(provided, "ViewModelProvider(this).…entViewModel::class.java)");
      FolderContentViewModel model = (FolderContentViewModel)provided;
      this.viewModel = model;
      if (model == null) {
         k.l("folderContentView");
         throw null;
      } else {
         // Observing with the activity as owner ties updates to its lifecycle.
         model.getNotifier().f(this, this.loadingObserver);
         // After recreation the ViewModel already holds its document, so pendingDoc is only needed
         // on a fresh start.
         if (savedInstanceState == null) {
            boolean hasDoc;
            if (pendingDoc != null) {
               hasDoc = true;
            } else {
               hasDoc = false;
            }

            if (!hasDoc) {
               // A fresh start without setPendingDoc fails here.
               throw new IllegalArgumentException("No doc".toString());
            } else {
               FolderContentViewModel current = this.viewModel;
               if (current == null) {
                  k.l("folderContentView");
                  throw null;
               } else {
                  CachedDocument doc = pendingDoc;
                  k.b(doc);
                  current.setUri(doc);
                  // Cleared so a later launch cannot reuse a stale document.
                  pendingDoc = null;
               }
            }
         }
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(g marker) {
         this();
      }

      public final void setPendingDoc(CachedDocument doc) {
         FolderContentActivity.setPendingDoc(doc);
      }
   }
}
