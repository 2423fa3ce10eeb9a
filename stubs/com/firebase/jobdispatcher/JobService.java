/* Stand-in for Firebase JobDispatcher's JobService: the started service hands the job to onStartJob. */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(GooglePlayDriver.EXTRA_TAG)) {
            String tag = intent.getStringExtra(GooglePlayDriver.EXTRA_TAG);
            Bundle extras = intent.getBundleExtra(GooglePlayDriver.EXTRA_EXTRAS);
            GooglePlayDriver.ran(tag);
            // The return value of onStartJob is ignored and onStopJob is never called here, while
            // the library waits for jobFinished when onStartJob returns true.
            onStartJob(new JobParameters(tag, extras == null ? new Bundle() : extras));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
