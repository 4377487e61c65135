/*
 * Posts, schedules and clears Android status-bar notifications for a Unity game. Immediate
 * notifications go through showNotification, which builds a notification whose tap opens the Unity
 * proxy activity. Delayed ones pack id, title, text and ticker into a broadcast aimed back at this
 * receiver and hand it to AlarmManager; when the alarm fires, onReceive unpacks the extras and
 * shows it. The public methods read UnityPlayer.currentActivity, so a Unity activity must be
 * running. ClearScheduledNotifications cancels an alarm by rebuilding a PendingIntent whose
 * request code is the same id that ScheduleNotification used.
 */
package com.nornelin.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import java.util.Calendar;

public class Notifier extends BroadcastReceiver {

  /**
   * Fallback id used when a received alarm intent carries no id extra.
   */
  private static final int NOTIFICATION_ID_DEFAULT = 2;
  private static final String NOTIFICATION_ID = "notification-id";

  private static final String NOTIFICATION_TEXT = "notification-text";
  private static final String NOTIFICATION_TITLE = "notification-title";
  private static final String NOTIFICATION_TICKER = "notification-ticker";

  /**
   * The tap PendingIntent always uses this code and the same target, so every notification shares
   * one content intent.
   */
  private static final int REQUEST_CODE_UNITY_ACTIVITY = 1001;
  private static final String TAG = "AHOY-" + Notifier.class.getSimpleName();

  private static PendingIntent getContentIntent(Context context) {

    Intent notificationIntent = new Intent(context, UnityPlayerProxyActivity.class);
    // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this code and target instead of
    // creating a second one.
    return PendingIntent.getActivity(context, REQUEST_CODE_UNITY_ACTIVITY, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static NotificationCompat.Builder buildNotification(Context context, PendingIntent contentIntent, String title, String message, String ticker) {

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

    builder.setContentTitle(title);
    builder.setContentText(message);

    // The ticker is optional, so null leaves it unset.
    if (ticker != null) {
      builder.setTicker(ticker);
    }

    builder.setContentIntent(contentIntent);
    builder.setWhen(System.currentTimeMillis());
    // Tapping the notification also removes it from the status bar.
    builder.setAutoCancel(true);

    Resources res = context.getResources();
    // The icon is found by name at runtime; getIdentifier returns 0 if the package has no drawable
    // called app_icon.
    builder.setSmallIcon(res.getIdentifier("app_icon", "drawable", context.getPackageName()));

    return builder;
  }

  private static void showNotification(int id, Context context, String title, String message, String ticker) {

    PendingIntent contentIntent = getContentIntent(context);
    Notification notification = buildNotification(context, contentIntent, title, message, ticker).build();
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // Posting again with an id already on screen replaces that notification.
    notificationManager.notify(id, notification);
    Log.i(TAG, "showNotification: " + title + " - " + message + " - " + ticker);
  }

  /**
   * Unity-facing entry point; the current Unity activity serves as the Context.
   */
  public static void ShowNotification(int id, String title, String message, String ticker) {
    Log.i(TAG, "ShowNotification: " + title + " - " + message + " - " + ticker);
    Notifier.showNotification(id, UnityPlayer.currentActivity, title, message, ticker);
  }

  /**
   * Returns the id that was scheduled, or 0 when the notification was shown at once; for example
   * secondsFromNow 30 sets an alarm for now plus 30 seconds and returns id.
   */
  public static int ScheduleNotification(int id, String title, String message, String ticker, int secondsFromNow) {

    // shown right away; nothing is scheduled, so 0 is returned
    if (secondsFromNow <= 0) {
      ShowNotification(id, title, message, ticker);
      id = 0;
    } else {

      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(System.currentTimeMillis());
      calendar.add(Calendar.SECOND, secondsFromNow);
      Context context = UnityPlayer.currentActivity.getApplicationContext();

      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

      Intent notificationIntent = new Intent(context, Notifier.class);
      notificationIntent.putExtra(NOTIFICATION_ID, id);
      notificationIntent.putExtra(NOTIFICATION_TEXT, message);
      notificationIntent.putExtra(NOTIFICATION_TITLE, title);
      notificationIntent.putExtra(NOTIFICATION_TICKER, ticker);

      // The id is the request code, so each id gets its own alarm; scheduling the same id again
      // updates the stored extras, and set() with an equal PendingIntent replaces the earlier
      // alarm.
      PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      // RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm fires.
      alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), contentIntent);
      Log.i(TAG, "ScheduleNotification: " + title + " - " + message + " - " + ticker);
    }

    return id;
  }

  public static void ClearAllNotifications() {
    Log.i(TAG, "ClearAllNotifications");
    NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancelAll();
  }

  public static void ClearScheduledNotifications(int id) {

    Log.i(TAG, "ClearScheduledNotifications: " + id);
    Context context = UnityPlayer.currentActivity.getApplicationContext();
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    // matches the scheduled broadcast by request code and target; extras are ignored
    Intent notificationIntent = new Intent(context, Notifier.class);
    // Flag 0 creates the PendingIntent if none exists, in which case cancel has nothing to remove.
    PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, notificationIntent, 0);

    try {
      alarmManager.cancel(contentIntent);
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
  }

  private static SharedPreferences getPref(Context context) {
    return context.getSharedPreferences("ahoyScheduledNotifications", Context.MODE_PRIVATE);
  }

  private static String getPrefKey() {
    return "cancelled";
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    // Intents missing the id extra fall back to NOTIFICATION_ID_DEFAULT, 2.
    int id = intent.getIntExtra(NOTIFICATION_ID, NOTIFICATION_ID_DEFAULT);
    String title = intent.getStringExtra(NOTIFICATION_TITLE);
    String text = intent.getStringExtra(NOTIFICATION_TEXT);
    String ticker = intent.getStringExtra(NOTIFICATION_TICKER);

    // Broadcasts without a title extra show nothing.
    if (title != null) {
      Log.i(TAG, "ScheduleNotification RECEIVED: " + title + " - " + text + " - " + ticker);
      showNotification(id, context, title, text, ticker);
    }

  }


}
