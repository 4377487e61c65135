package com.nornelin.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayerProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's and the device's part around Notifier, printing Notifier's log lines. The
 * default test run skips it; start it with {@code mvn -B -q test -Dtest=UnityExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

  @Test
  public void play() throws Exception {
    // This sends Log output to the console so Notifier's lines are printed.
    ShadowLog.stream = System.out;
    // the game starts
    Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup();

    // the game's scripts call the plug-in
    Notifier.ShowNotification(1, "Welcome back", "Your crops are ready", "Harvest time");
    Notifier.ScheduleNotification(2, "Energy full", "Come back and play", null, 60);
    Notifier.ScheduleNotification(3, "Daily bonus", "Claim your reward", null, 3600);
    // This cancels id 3, so the next alarm fired below is id 2's.
    Notifier.ClearScheduledNotifications(3);

    // the device fires the alarm that is due
    AlarmManager alarmManager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
    shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
    // The receiver runs only when the main looper is idled.
    shadowOf(Looper.getMainLooper()).idle();

    // the game clears the tray
    Notifier.ClearAllNotifications();
  }
}
