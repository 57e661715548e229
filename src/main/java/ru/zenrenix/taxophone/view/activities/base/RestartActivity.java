/*
 * Restarts the app by building a restart task from the package's launch intent, starting it and
 * then exiting the process with status 0. If there is no package manager or launch intent, nothing
 * happens.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;

@SuppressLint("Registered")
public class RestartActivity extends ConnectivityActivity {
    protected void restartApp() {
        PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                intent = Intent.makeRestartActivityTask(intent.getComponent());
                startActivity(intent);
                Runtime.getRuntime().exit(0);
            }
        }
    }
}
