/*
 * Stand-in for Firebase JobDispatcher, which no reachable registry serves: jobs are handed to the
 * driver, which schedules them for real through the framework's AlarmManager.
 */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        driver.schedule(job);
    }

    public int cancel(String tag) {
        driver.cancel(tag);
        return 0;
    }
}
