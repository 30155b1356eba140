package com.google.android.gms.common.a;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public final class a_2 {
    private static Context a;
    private static Boolean b;

    // Tells whether the app runs as an instant app; the result is cached per application context.
    public static boolean a(Context context) {
        boolean booleanValue;
        synchronized (a_2.class) {
            Context applicationContext = context.getApplicationContext();
            // Recomputes when nothing is cached or the application context changed; the class lock
            // guards both static fields.
            if (a == null || b == null || a != applicationContext) {
                b = null;
                // On Android O and later, PackageManager answers; otherwise the presence of the runtime
                // class decides.
                if (PlatformVersion.isAtLeastO()) {
                    b = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
                } else {
                    try {
                        context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                        b = Boolean.valueOf(true);
                    } catch (ClassNotFoundException e) {
                        b = Boolean.valueOf(false);
                    }
                }
                a = applicationContext;
                booleanValue = b.booleanValue();
            } else {
                booleanValue = b.booleanValue();
            }
        }
        return booleanValue;
    }
}
