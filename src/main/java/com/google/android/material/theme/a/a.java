package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Both attribute arrays are built in the static block, and the index order inside each one matters
 * to the reads below.
 */
public class a {
   private static final int[] a;
   private static final int[] b;

   // Wraps the context with the style's theme overlay unless it already carries that overlay.
   public static Context c(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      int styleResId = b(context, attrs, defStyleAttr, defStyleRes);
      // A d_2 context whose c() already equals the resolved style is returned as is, so repeated
      // calls do not stack wrappers.
      boolean alreadyWrapped = context instanceof ContextThemeWrapper && ((ContextThemeWrapper)context).getThemeResId() == styleResId;
      if (styleResId != 0 && !alreadyWrapped) {
         Context wrapped = new ContextThemeWrapper(context, styleResId);
         int themeId = a(context, attrs);
         if (themeId != 0) {
            // Passing true lets this theme override values the overlay already set.
            wrapped.getTheme().applyStyle(themeId, true);
         }

         return wrapped;
      }

      return context;
   }

   private static int b(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      TypedArray array = context.obtainStyledAttributes(attrs, b, defStyleAttr, defStyleRes);
      // 0 means no overlay was found, and c() then returns the original context.
      int styleResId = array.getResourceId(0, 0);
      array.recycle();
      return styleResId;
   }

   // Prefers the first attribute's theme and falls back to the second one.
   private static int a(Context context, AttributeSet attrs) {
      TypedArray array = context.obtainStyledAttributes(attrs, a);
      int themeId = array.getResourceId(0, 0);
      int fallbackId = array.getResourceId(1, 0);
      array.recycle();
      if (themeId == 0) {
         themeId = fallbackId;
      }

      return themeId;
   }

   static {
      // Index 0 is read first and index 1 is the fallback in a().
      a = new int[]{android.R.attr.theme, R.attr.theme};
      b = new int[]{R.attr.materialThemeOverlay};
   }
}
