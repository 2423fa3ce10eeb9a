/*
 * Stand-in for Firebase JobDispatcher's driver: at the end of a job's execution window an alarm
 * starts the job's service with its tag and extras; cancel(tag) cancels that alarm.
 */
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayDriver {
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRAS";
    private static final Map<String, Job> scheduled = new HashMap<>();
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    private PendingIntent operation(Job job, int flags) {
        Intent intent = new Intent(context, job.service)
                .setData(Uri.fromParts("job", job.tag, null))
                .putExtra(EXTRA_TAG, job.tag)
                .putExtra(EXTRA_EXTRAS, job.extras);
        return PendingIntent.getService(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Package-private and returns nothing in this stub, unlike the library's driver, whose
     * schedule and cancel are public and return a result code.
     */
    synchronized void schedule(Job job) {
        if (!job.replaceCurrent && scheduled.containsKey(job.tag)) return;
        scheduled.put(job.tag, job);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + job.trigger.windowEnd * 1000L,
                operation(job, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    synchronized void cancel(String tag) {
        Job job = scheduled.remove(tag);
        PendingIntent pending = job == null ? null : operation(job, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            pending.cancel();
        }
    }

    static synchronized void ran(String tag) {
        scheduled.remove(tag);
    }
}
