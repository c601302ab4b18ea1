/*
 * Gives any context its AppApplication by casting the application context; a null context fails
 * the Kotlin parameter check first.
 */
package com.valsara.nomedia.application;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

/**
 * Extension returning the running [AppApplication] from any [Context].
 */
public final class AppApplicationKt {
    public static final AppApplication getAppApplication(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$appApplication");
        return (AppApplication) context.getApplicationContext();
    }
}
