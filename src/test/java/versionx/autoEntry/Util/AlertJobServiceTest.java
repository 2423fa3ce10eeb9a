/*
 * Tests the overdue-vehicle alert path with a threshold of one minute in the group config. An
 * entry under today's sync node makes the open main screen schedule an alarm whose intent starts
 * AlertJobService. Here the alarms are played by hand. The tests check the overdue write, the thr
 * flags, the sound and the bell. They also check that a not-yet-overdue entry is rescheduled, that
 * removing an entry cancels its alarm and that concurrent jobs keep their own entries.
 */
package versionx.autoEntry.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import versionx.autoEntry.AppTest;
import versionx.autoEntry.MainActivity;
import versionx.autoEntry.R;
import versionx.autoEntry.activity.ThresholdActivity;

public class AlertJobServiceTest extends AppTest {
    /**
     * Today's date-only value keys the sync node, so these entries sit where the app watches for
     * today's vehicles.
     */
    private final long today = CommonMethods.getOnlyDate(System.currentTimeMillis());
    private final String sync = "autoEntry/sync/autoHistory/b1/g1/" + today;

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Plays the alarm of the next scheduled job: the service it starts runs the job. */
    private void runNextJob() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent job = shadowOf(alarm.operation).getSavedIntent();
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        Robolectric.buildService(AlertJobService.class, job).create().startCommand(0, 1);
        idle();
    }

    private MainActivity startWithEntry(long in) {
        loggedIn();
        db("autoEntry/config/b1/g1/thr").setValue(1);
        db(sync + "/k1").setValue(map("reg", "KA01AB1234", "in", in));
        return startApp();
    }

    @Test
    public void anOverdueVehicleIsWrittenFlaggedRungAndListedFromTheBell() {
        // Registers playback info for the alert sound's resource URI, so the shadow media player
        // can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://versionx.autoEntry/raw/threashold_sound")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Five minutes ago, but never before the start of today, so the entry stays in today's
        // node. With a one-minute threshold it is overdue either way. At 00:02 it would be two
        // minutes ago.
        long in = Math.max(today, System.currentTimeMillis() - 5 * 60 * 1000);
        MainActivity activity = startWithEntry(in);
        main.pause();
        runNextJob();

        assertEquals("KA01AB1234", read("autoEntry/threshold/b1/g1/k1/reg").getValue());
        assertEquals(true, read(sync + "/k1/thr").getValue());
        // History is kept per month, and the month is taken from the entry's in time, not from
        // now.
        assertEquals(true, read("autoEntry/autoHistory/b1/g1/" + CommonMethods.getMonth(in) + "/k1/thr").getValue());
        assertTrue(AlertJobService.mediaPlayer.isPlaying());
        ImageView bell = activity.findViewById(R.id.iv_notify);
        assertEquals(R.drawable.ic_notifications_red, shadowOf(bell.getDrawable()).getCreatedFromResId());

        main.resume();
        // The tap must stop the sound, turn the bell back to black and open the overdue list.
        bell.performClick();
        assertFalse(AlertJobService.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_notifications_black, shadowOf(bell.getDrawable()).getCreatedFromResId());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThresholdActivity.class.getName(), open.getComponent().getClassName());
        ThresholdActivity overdue = Robolectric.buildActivity(ThresholdActivity.class, open).setup().get();
        idle();
        // ThresholdActivity sets its ListView directly as the content view, so it is the content
        // frame's first child.
        ListView list = (ListView) ((android.view.ViewGroup) overdue.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((String) list.getAdapter().getItem(0)).startsWith("KA01AB1234"));
    }

    @Test
    public void aVehicleInForExactlyTheThresholdIsOverdue() {
        loggedIn();
        db("autoEntry/config/b1/g1/thr").setValue(1);
        startApp();
        // Added now, the entry's job is played at once, with the whole minute just elapsed.
        db(sync + "/k1").setValue(map("reg", "KA01AB1234", "in", System.currentTimeMillis() - 60 * 1000));
        idle();
        runNextJob();
        assertEquals(true, read(sync + "/k1/thr").getValue());
    }

    @Test
    public void aVehicleNotYetOverdueIsCheckedAgainAndAnExitCancelsItsJob() {
        // Entered just now with a one-minute threshold, so the first job finds nothing overdue and
        // must schedule a later check.
        startWithEntry(System.currentTimeMillis());
        runNextJob();
        assertFalse(read("autoEntry/threshold").exists());
        assertNotNull(alarms().getNextScheduledAlarm());

        // Removing the entry from today's node counts as its exit and must cancel the pending
        // alarm.
        db(sync + "/k1").removeValue();
        idle();
        assertNull(alarms().getNextScheduledAlarm());

        // A closed main screen no longer watches today's entries.
        main.destroy();
        db(sync + "/k2").setValue(map("reg", "MH02XY5678", "in", System.currentTimeMillis()));
        idle();
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void twoJobsStartedTogetherEachCheckTheirOwnEntryAgain() {
        // Both expected keys are built from this one value, so the rescheduled jobs' times can be
        // matched exactly.
        long now = System.currentTimeMillis();
        startWithEntry(now);
        db(sync + "/k2").setValue(map("reg", "MH02XY5678", "in", now - 1000));
        idle();
        // The one service runs both jobs before either job's server read comes back.
        AlertJobService service = Robolectric.buildService(AlertJobService.class).create().get();
        // Iterates over a copy because cancel removes alarms from the list being read.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms())) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
            service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 1);
        }
        idle();

        Set<String> again = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // The job's data travels in the jobdispatcher extras bundle, under hisKey and inTime.
            android.os.Bundle job = shadowOf(alarm.operation).getSavedIntent().getBundleExtra("com.firebase.jobdispatcher.EXTRAS");
            again.add(job.getString("hisKey") + "@" + job.getLong("inTime"));
        }
        // Each rescheduled job must keep its own key and time. A mix-up would show up as, say,
        // k1@(now - 1000).
        assertEquals(new HashSet<>(java.util.Arrays.asList("k1@" + now, "k2@" + (now - 1000))), again);
        // Gone out, the entries' jobs are cancelled by the open screen.
        db(sync).removeValue();
        idle();
    }
}
