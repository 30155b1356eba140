package com.google.android.gms.common.a;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public final class InstantApps {
    private static Context cachedContext;
    private static Boolean cachedResult;

    // Tells whether the app runs as an instant app; the result is cached per application context.
    public static boolean isInstantApp(Context context) {
        boolean booleanValue;
        synchronized (InstantApps.class) {
            Context applicationContext = context.getApplicationContext();
            // Recomputes when nothing is cached or the application context changed; the class lock
            // guards both static fields.
            if (cachedContext == null || cachedResult == null || cachedContext != applicationContext) {
                cachedResult = null;
                // On Android O and later, PackageManager answers; otherwise the presence of the runtime
                // class decides.
                if (PlatformVersion.isAtLeastO()) {
                    cachedResult = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
                } else {
                    try {
                        context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                        cachedResult = Boolean.valueOf(true);
                    } catch (ClassNotFoundException e) {
                        cachedResult = Boolean.valueOf(false);
                    }
                }
                cachedContext = applicationContext;
                booleanValue = cachedResult.booleanValue();
            } else {
                booleanValue = cachedResult.booleanValue();
            }
        }
        return booleanValue;
    }
}
