package com.pelmemex.fieldops;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.work.Configuration;

/**
 * Starts what no screen starts: the outbox sync and the office-connected device checks, told when
 * the app's activities come to the foreground and leave it. WorkManager is initialised on demand
 * from this Configuration.
 */
public final class FieldOpsApplication extends Application implements Configuration.Provider {
    private int started;

    @Override public void onCreate() {
        super.onCreate();
        NativeAutoSync.initialize(this);
        ToolcheckDeviceSync.initialize(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) { if (started++ == 0) foreground(activity, true); }
            @Override public void onActivityStopped(Activity activity) { if (--started == 0) foreground(activity, false); }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    private static void foreground(Activity activity, boolean value) {
        NativeAutoSync.setForeground(activity, value);
        ToolcheckDeviceSync.foreground(activity, value);
    }

    @Override public Configuration getWorkManagerConfiguration() { return new Configuration.Builder().build(); }
}
