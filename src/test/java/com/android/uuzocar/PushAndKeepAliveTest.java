/*
 * Checks how the app reacts to the push library's broadcasts and how it keeps its service running,
 * through Robolectric's shadows of broadcasts, the job scheduler and the alarm manager. setUp
 * clears the push token and marks the app neither running nor shown, the static state that the
 * receivers and ForPushActivity read or write.
 */
package com.android.uuzocar;

import static com.android.uuzocar.AppTests.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.android.tpush.XGPushBaseReceiver;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Issue 5 jobs 10 (push, through the push stand-in's intents) and 11 (keeping the service alive). */
@RunWith(RobolectricTestRunner.class)
public class PushAndKeepAliveTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Config.XGPushID = "";
        Config.APPIsRun = Config.APPIsShow = false;
    }

    /**
     * A broadcast reaches its receivers only when the main looper runs, so idle() follows every
     * send.
     */
    void push(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    static Intent feedback(String type) {
        return new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).putExtra("TYPE", type);
    }

    /**
     * Returns the last intent with that action among all broadcasts sent so far in the test, or
     * null if there is none.
     */
    Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) found = i;
        return found;
    }

    @Test
    public void pushIntentsReachTheAppsReceiver() {
        // a registration result stores the token; a failed one keeps it
        push(feedback("register").putExtra("token", "token-1"));
        push(feedback("register").putExtra("errorCode", 1).putExtra("token", "token-2"));
        assertEquals("token-1", Config.XGPushID);
        // The token is also saved in preferences and read back here, not only kept in the static
        // field.
        assertEquals("token-1", Config.GetData_String(app, "XGPushID"));

        // a text message is kept and, 800 ms later, passed on to the service
        push(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).putExtra("content", "ClearMileage"));
        assertEquals("ClearMileage", Config.GetData_String(app, "UuzoCar_UuzoXGPush"));
        // The message is saved at once, but its broadcast to the service is still queued at this
        // point.
        assertNull(lastBroadcast("UuzoCar_UuzoXGPush"));
        // idleFor advances the paused looper clock and runs the posts that fall due within 800 ms,
        // the delayed broadcast among them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("ClearMileage", lastBroadcast("UuzoCar_UuzoXGPush").getStringExtra("act"));

        // a notification click opens ForPushActivity with its custom content, "Alarm" without
        push(feedback("clicked").putExtra("custom_content", "{\"a\":1}"));
        // Without custom_content, the click sends "Alarm" as its content.
        push(feedback("clicked"));
        String[] contents = { "Alarm", "{\"a\":1}" }; // the last started comes first
        for (String content : contents) {
            // Each call takes the most recent start still unread, so the second click comes out
            // first.
            Intent click = shadowOf(app).getNextStartedActivity();
            assertEquals(ForPushActivity.class.getName(), click.getComponent().getClassName());
            assertEquals(content, click.getStringExtra("customContentString"));
        }
    }

    @Test
    public void forPushActivityOpensTheMainScreenOrTellsTheShownApp() {
        Intent click = new Intent(app, ForPushActivity.class).putExtra("customContentString", "Alarm");
        // Both flags are false from setUp, so the activity hands the content to MainActivity.
        ForPushActivity a = Robolectric.buildActivity(ForPushActivity.class, click).setup().get();
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Alarm", main.getStringExtra("customContentString"));
        assertTrue(a.isFinishing());

        // while the app is shown, the content goes out as a broadcast instead
        Config.APPIsRun = Config.APPIsShow = true;
        // With both flags now true, the same intent builds a fresh activity that broadcasts
        // instead of starting a screen.
        a = Robolectric.buildActivity(ForPushActivity.class, click).setup().get();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Alarm", lastBroadcast("customContentString").getStringExtra("customContentString"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void jobsAndTheMinuteAlarmKeepTheServiceRunning() throws Exception {
        // UuzoApplication scheduled the two jobs when it started
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(2, jobs.size());
        for (JobInfo job : jobs) {
            assertEquals(UuzoJobService.class.getName(), job.getService().getClassName());
            // Both jobs repeat every 15 * 60 * 1000 = 900000 ms.
            assertEquals(15 * 60 * 1000, job.getIntervalMillis());
            // The job with id 888888872 requires charging, and the other does not.
            assertEquals(job.getId() == 888888872, job.isRequireCharging());
        }
        // Clearing the started services first means the next check sees only what onStartJob
        // itself started.
        shadowOf(app).clearStartedServices();
        // onStartJob returns false, marking the job done at once after it starts UuzoService.
        assertFalse(Robolectric.buildService(UuzoJobService.class).create().get().onStartJob(null));
        assertEquals(UuzoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the alarm a minute ahead wakes SystemBroadcastReceiver, which restarts the service and sets the next one
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm removes the alarm it returns, so the null peek proves only one
        // alarm is pending. A second round finding an alarm proves the receiver set the next one.
        for (int round = 0; round < 2; round++) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertNull(alarms.peekNextScheduledAlarm());
            assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
            // The trigger time may differ from now plus one minute by up to 1000 ms.
            assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime, 1000);
            assertEquals(SystemBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            // send() fires the alarm's PendingIntent, and the idle after it delivers that intent
            // to SystemBroadcastReceiver.
            alarm.operation.send();
            idle();
            assertEquals(UuzoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }
}
