/* Stand-in for Play Feature Delivery's SplitInstallHelper: no split APKs here, the library loads from the app. */
package com.google.android.play.core.splitinstall;

import android.content.Context;

public final class SplitInstallHelper {
    public static void loadLibrary(Context context, String libName) {
        System.loadLibrary(libName);
    }
}
