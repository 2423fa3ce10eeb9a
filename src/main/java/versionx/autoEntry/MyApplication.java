/*
 * Keeps one pending print job for the whole app and counts resumed activities through lifecycle
 * callbacks it registers on itself; isActivityVisible is true while that count is above zero.
 */
package versionx.autoEntry;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import versionx.autoEntry.GetterSetter.Print;

/**
 * Holds the slip that waits for the printer, and tracks whether one of the app's activities is in
 * the foreground (resumed) for the alert job.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Static so it can be read without the application instance. It is raised on each resume and
     * lowered on each pause, so it counts activities between those two calls.
     */
    private static int resumedActivities;
    private Print print;

    @Override
    public void onCreate() {
        super.onCreate();
        // Reset when the process creates the application, before the callbacks are registered.
        resumedActivities = 0;
        registerActivityLifecycleCallbacks(this);
    }

    public static boolean isActivityVisible() {
        return resumedActivities > 0;
    }

    public Print getPrint() {
        return print;
    }

    public void setPrint(Print print) {
        this.print = print;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
