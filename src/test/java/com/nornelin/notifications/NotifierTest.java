/*
 * Robolectric tests that call Notifier's static entry points and send broadcasts to it as a
 * receiver, then inspect the shadowed notification tray and alarm manager. Each test first creates
 * the Unity proxy activity, so UnityPlayer.currentActivity is set before any Notifier call.
 * Delayed notifications are checked as pending alarms and delivered by sending the alarm's
 * PendingIntent and draining the main looper.
 */
package com.nornelin.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {

  private Application app;
  private ShadowNotificationManager tray;
  private ShadowAlarmManager alarms;

  @Before
  public void startGame() {
    // setup() runs onCreate, which stores this activity in UnityPlayer.currentActivity; this has
    // to happen before the shadows are read or Notifier is called.
    Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup();
    app = RuntimeEnvironment.getApplication();
    tray = shadowOf(app.getSystemService(NotificationManager.class));
    alarms = shadowOf(app.getSystemService(AlarmManager.class));
  }

  private void assertShown(int id, String title, String text, String ticker) {
    Notification notification = tray.getNotification(id);
    assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
    // tickerText is a CharSequence that is null when no ticker was given, so it is converted only
    // when present and compared against a null expectation otherwise.
    assertEquals(ticker, notification.tickerText == null ? null : notification.tickerText.toString());
  }

  /**
   * Sending the PendingIntent only queues the broadcast; idling the main looper delivers it to
   * Notifier before the caller asserts.
   */
  private void fire(ScheduledAlarm alarm) throws Exception {
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void showNotificationPutsItInTheTray() {
    Notifier.ShowNotification(7, "Crops", "Ready to harvest", "Harvest!");
    Notifier.ShowNotification(8, "Quiet", "No ticker", null);

    assertShown(7, "Crops", "Ready to harvest", "Harvest!");
    assertShown(8, "Quiet", "No ticker", null);
    Notification notification = tray.getNotification(7);
    // getIdentifier returns 0 when no drawable named app_icon exists, which the next line rules
    // out.
    int icon = app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName());
    assertTrue(icon != 0);
    assertEquals(icon, notification.getSmallIcon().getResId());
    assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
    assertEquals(UnityPlayerProxyActivity.class.getName(), tap.getComponent().getClassName());
  }

  @Test
  public void scheduleWithoutDelayShowsAtOnce() {
    // A delay of 0 returns 0, shows the notification immediately and schedules no alarm.
    assertEquals(0, Notifier.ScheduleNotification(5, "Now", "At once", null, 0));

    assertShown(5, "Now", "At once", null);
    assertEquals(0, alarms.getScheduledAlarms().size());
  }

  @Test
  public void clearAllEmptiesTheTrayAndKeepsAlarms() {
    Notifier.ShowNotification(1, "One", "First", null);
    Notifier.ScheduleNotification(2, "Two", "Later", null, 60);

    Notifier.ClearAllNotifications();

    assertEquals(0, tray.size());
    assertEquals(1, alarms.getScheduledAlarms().size());
  }

  @Test
  public void scheduledNotificationShowsWhenItsAlarmFires() throws Exception {
    long now = System.currentTimeMillis();
    // Scheduling id 9 twice leaves one alarm, the later one. The 3600 s delay is 3,600,000 ms past
    // now, and 5000 ms of slack covers the time spent between reading now and scheduling.
    assertEquals(9, Notifier.ScheduleNotification(9, "Early", "Old", "old", 60));
    assertEquals(9, Notifier.ScheduleNotification(9, "Energy", "Full again", "Play!", 3600));

    assertEquals(1, alarms.getScheduledAlarms().size());
    ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 3600_000) < 5000);
    assertEquals(0, tray.size());
    fire(alarm);
    assertShown(9, "Energy", "Full again", "Play!");
  }

  @Test
  public void clearScheduledCancelsOnlyThatId() {
    Notifier.ScheduleNotification(1, "One", "First", null, 60);
    Notifier.ScheduleNotification(2, "Two", "Second", null, 60);

    // No alarm exists for id 3, so both alarms stay.
    Notifier.ClearScheduledNotifications(3);
    assertEquals(2, alarms.getScheduledAlarms().size());
    Notifier.ClearScheduledNotifications(1);

    assertEquals(1, alarms.getScheduledAlarms().size());
    // The surviving alarm's request code is 2, which shows alarms are told apart by notification
    // id.
    assertEquals(2, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
  }

  @Test
  public void onReceiveShowsOnlyTitledBroadcastsAndDefaultsTheId() {
    // Text without a title produces no notification.
    app.sendBroadcast(new Intent(app, Notifier.class).putExtra("notification-text", "untitled"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, tray.size());

    // With no id extra, the notification is shown under id 2.
    app.sendBroadcast(new Intent(app, Notifier.class).putExtra("notification-title", "No id"));
    shadowOf(Looper.getMainLooper()).idle();
    assertShown(2, "No id", null, null);
  }
}
