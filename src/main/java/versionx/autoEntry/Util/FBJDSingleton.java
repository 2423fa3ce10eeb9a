/*
 * Returns one job dispatcher backed by the Google Play driver, built on the first call and rebuilt
 * only if a caller's application context differs from the stored one; the method is synchronized
 * so that concurrent first calls build it once.
 */
package versionx.autoEntry.Util;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;

/**
 * The application's one job dispatcher.
 */
public class FBJDSingleton {
    private static FirebaseJobDispatcher dispatcher;
    private static Context application;

    public static synchronized FirebaseJobDispatcher getInstance(Context context) {
        if (application != context.getApplicationContext()) {
            application = context.getApplicationContext();
            dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(application));
        }
        return dispatcher;
    }
}
