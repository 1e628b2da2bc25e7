/*
 * Gates binding to the main app on this package's versionCode. While supportMiniVersion is still
 * 0, any non-negative versionCode passes, and a failed package lookup gives false.
 */
package com.brinedor.weather.widget;

import android.content.pm.PackageManager;

public class ConfigChecker {

    /** Binding the main app is allowed while it still supports this widget's versionCode. */
    public static boolean isEnabled() {
        App app = App.getInstance();
        try {
            int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            return app.getSupportMiniVersion() <= versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
