/*
 * Raises an alert when a parked vehicle has stayed past a configured time limit, and otherwise
 * re-arms the check for later. When the job starts, it reads the vehicle's history key and entry
 * time from the job extras and the limit in minutes from the login preferences. It then does one
 * read of that vehicle's sync record. If the record still exists and the limit has passed, it
 * plays a looping alarm (only when no activity is visible) and marks the vehicle as over threshold
 * in three database locations. If the limit has not passed, it hands the vehicle back to the
 * scheduler with the elapsed seconds.
 */
package versionx.autoEntry.Util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

import versionx.autoEntry.Firebase.PersistentDatabase;
import versionx.autoEntry.MyApplication;

public class AlertJobService extends JobService {
    /**
     * Static, so every job instance reuses one player; an alarm started by one job keeps looping
     * after that job ends.
     */
    public static MediaPlayer mediaPlayer;
    private SharedPreferences loginSp;
    int alarmCount = 0;
    private int threTm;
    /**
     * Overwritten on each job start, so these two hold the values of the most recent job rather
     * than of any particular alarm.
     */
    public static String hisKey;
    public static long dtTm;
    @Override
    public boolean onStartJob(final JobParameters job) {
        if(mediaPlayer==null){
            mediaPlayer=new MediaPlayer();
        }
        final Context context=this;
        loginSp=getApplicationContext().getSharedPreferences("LoginSp_AutoEntry", Context.MODE_PRIVATE);
        hisKey=job.getExtras().getString("hisKey");
        dtTm=job.getExtras().getLong("inTime");
        // The stored limit is in minutes and is turned into seconds here, so it can be compared
        // with insec. For example, thr = 30 gives 1800; a missing value gives 0, which makes every
        // existing record count as overdue.
        threTm=loginSp.getInt("thr",0)*60;
        // The elapsed time since entry, in whole seconds: an entry 125,400 ms ago gives 125. It is
        // fixed here, before the asynchronous read, so the comparisons below use the time the job
        // started.
        final long insec=(System.currentTimeMillis()-dtTm)/1000;
        final DatabaseReference throsholdRef= PersistentDatabase.getDatabase().getReference("autoEntry/threshold/"+loginSp.getString("BizId","")+"/"+loginSp.getString("GroupId","")+"/"+job.getExtras().getString("hisKey"));
        final DatabaseReference autoHisRef=PersistentDatabase.getDatabase().getReference("autoEntry/autoHistory/"+loginSp.getString("BizId","")+"/"+loginSp.getString("GroupId","")+"/"+CommonMethods.getMonth(job.getExtras().getLong("inTime"))+"/"+job.getExtras().getString("hisKey"));
        DatabaseReference  syncHisRef=PersistentDatabase.getDatabase().getReference("autoEntry/sync/autoHistory/"+loginSp.getString("BizId","")+"/"+loginSp.getString("GroupId","")+"/"+CommonMethods.getOnlyDate(job.getExtras().getLong("inTime"))+"/"+job.getExtras().getString("hisKey"));
        // Keeps this node mirrored in the local cache, so the single-value read below can be
        // answered from disk while the device is offline.
        syncHisRef.keepSynced(true);
         syncHisRef.addListenerForSingleValueEvent(new ValueEventListener() {
             @Override
             public void onDataChange(DataSnapshot dataSnapshot) {
                 try {
                     // A vehicle that has been in for the threshold or longer is overdue.
                     if(dataSnapshot.exists() && dataSnapshot.getKey().equalsIgnoreCase(job.getExtras().get("hisKey").toString()) && threTm<=insec) {
                         if(!MyApplication.isActivityVisible()) {
                             Intent intent = new Intent("versionx.autoEntry.NOTIFICATION");
                             sendBroadcast(intent);
                             // The player has to be back in its idle state before setDataSource
                             // will accept a source. Resetting it here lets a second overdue
                             // vehicle replace the alarm that is already playing.
                             mediaPlayer.reset();
                             playAlarm(context);
                         }
                         FBJDSingleton.getInstance(context).cancel(job.getExtras().getString("hisKey"));
                         HashMap<String, Object> objectMap = new HashMap<>();
                         HashMap<String, Object> objectThreMap = new HashMap<>();
                         objectMap.put("reg",job.getExtras().getString("regNo"));
                         objectMap.put("in",job.getExtras().getLong("inTime"));
                         throsholdRef.updateChildren(objectMap);
                         objectThreMap.put("thr",true);
                         // The thr flag is written only when the record has an "in" child. This
                         // stops the update from creating a partial record that holds nothing but
                         // the flag.
                         if(dataSnapshot.hasChild("in") && dataSnapshot.child("in").exists()) {
                             dataSnapshot.getRef().updateChildren(objectThreMap);
                             autoHisRef.updateChildren(objectThreMap);
                         }
                     }else{
                         // The record is missing or does not match, and the limit has not passed
                         // yet: the job is rescheduled and is given the seconds already elapsed.
                         // When the limit has passed but the record is gone, the vehicle has
                         // presumably left, so the job is only cancelled.
                         if (threTm>insec) {
                             FBJDSingleton.getInstance(context).cancel(job.getTag());
                             CommonMethods.scheduleVerseNotificationService(context, job.getExtras().getString("regNo"),job.getExtras().getLong("inTime"), job.getExtras().getString("hisKey"), insec);
                         } else {
                             FBJDSingleton.getInstance(context).cancel(job.getTag());
                             stopSelf();
                         }
                     }
                }catch (Exception e){
                     Crashlytics.log(e.toString());
                 }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Returning false tells the dispatcher that this job has no work still running. The
        // database callback above runs later on its own.
        return false;
    }

    /**
     * Stops the shared static player, whichever job instance started it.
     */
    private void stopAlarm(int position) {
        mediaPlayer.stop();
    }

    private void playAlarm(Context context) {
        try {
            // Points to the app's own raw sound resource through an android.resource URI built
            // from the package name.
            String path = "android.resource://" + CommonMethods.getPackageName(context) + "/raw/threashold_sound";
            Uri sound = Uri.parse(path);
            mediaPlayer.setDataSource(this, sound);

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The alarm is skipped when the ring stream is muted. Because it plays on the ring
            // stream, the user's ringer volume controls it.
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setLooping(true);
                // prepare() is synchronous and loads the local resource before start(). Any
                // failure in this block is swallowed, so no alarm plays and nothing is reported.
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means that a job stopped by the dispatcher is not retried.
        return false;
    }
}
