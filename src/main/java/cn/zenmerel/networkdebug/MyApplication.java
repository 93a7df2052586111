/*
 * Stores the application context in a static field during onCreate for getContext, so a caller
 * that runs before Application.onCreate gets null. It also installs a VM policy built with no
 * checks enabled.
 */
package cn.zenmerel.networkdebug;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

/**
 * Keeps the application context for code that has no Activity at hand.
 */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The app shares files by file:// Uri (ApplicationFunction.shareApplication,
        // SystemUtil.shareFile), which the default policy refuses from API 24.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    public static Context getContext() {
        return context;
    }
}
