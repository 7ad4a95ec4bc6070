package com.veltavan.jokko;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Hérite du MessagingService du plugin et intercepte les messages data-only
 * de type "call" pour poster notre propre notification plein écran quand
 * l'app n'est pas au premier plan.
 *
 * Pour les autres types de message (ou sans type), on délègue au parent.
 */
public class JokkoMessagingService extends MessagingService {

  static final String CALL_CHANNEL_ID = "jokko_calls";
  static final String ACTION_REJECT = "com.veltavan.jokko.REJECT_CALL";

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // Only data messages typed "call" are intercepted; a null data map or any other type goes to
    // the parent unchanged.
    if (data != null && "call".equals(data.get("type"))) {
      String callId = data.get("callId");
      // A missing callId becomes empty, so callNotifId never sees null from this path, and
      // MainActivity then ignores taps because it rejects an empty callId.
      if (callId == null) callId = "";
      // Foreground : pas de notification d'appel, on laisse le parent
      // traiter le message normalement.
      if (MainActivity.isForeground) {
        super.onMessageReceived(message);
        return;
      }
      showIncomingCall(callId);
      return;
    }
    super.onMessageReceived(message);
  }

  /** Hash stable du callId → notification id déterministe pour cancel. */
  static int callNotifId(String callId) {
    // Valeur fixe quand aucun callId n'est fourni.
    if (callId == null) return 42;
    // Préfixe "call:" pour limiter les collisions avec d'autres ids de notification.
    return ("call:" + callId).hashCode();
  }

  private void showIncomingCall(String callId) {
    ensureChannel();
    // Request codes derive from notifId so PendingIntents of different calls stay separate; with a
    // shared code, FLAG_UPDATE_CURRENT would replace an earlier call's extras.
    int notifId = callNotifId(callId);

    // Tap sur la notification = ouverture normale, y compris écran verrouillé
    // grâce au setShowWhenLocked/setTurnScreenOn dans MainActivity.
    Intent openIntent = new Intent(this, MainActivity.class)
        .setAction(Intent.ACTION_MAIN)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(MainActivity.EXTRA_CALL_ID, callId)
        .putExtra(MainActivity.EXTRA_CALL_ACTION, "incoming");
    PendingIntent openPending = PendingIntent.getActivity(this, notifId, openIntent, piFlags());

    // "Répondre" — ouvre l'app avec l'action "answer".
    Intent answerIntent = new Intent(this, MainActivity.class)
        .setAction("JOKKO_ANSWER")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(MainActivity.EXTRA_CALL_ID, callId)
        .putExtra(MainActivity.EXTRA_CALL_ACTION, "answer");
    PendingIntent answerPending = PendingIntent.getActivity(this, notifId + 1, answerIntent, piFlags());

    // "Refuser" — broadcast vers CallActionReceiver qui efface la notif
    // sans ouvrir la WebView.
    Intent rejectIntent = new Intent(this, CallActionReceiver.class)
        .setAction(ACTION_REJECT)
        .putExtra(MainActivity.EXTRA_CALL_ID, callId);
    // The extra carries the callId so the receiver can rebuild the same notification id.
    PendingIntent rejectPending = PendingIntent.getBroadcast(this, notifId + 2, rejectIntent, piFlags());

    // The channel id must match ensureChannel(); from Android O the channel, not the builder,
    // decides sound, vibration and importance.
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CALL_CHANNEL_ID)
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle("Jokko")
        .setContentText("Appel entrant")
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        // Notification non balayable par l'utilisateur.
        .setOngoing(true)
        .setAutoCancel(true)
        .setContentIntent(openPending)
        .setFullScreenIntent(openPending, true)
        .addAction(android.R.drawable.sym_action_call, "Répondre", answerPending)
        .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Refuser", rejectPending);

    try {
      NotificationManagerCompat.from(this).notify(notifId, b.build());
    } catch (SecurityException e) {
      // Permission de notification refusée : on ignore.
    }
  }

  private void ensureChannel() {
    // Channels exist only from Android O; older versions take priority from the builder.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Channel settings cannot be changed by the app once created, so an existing channel is reused
    // as is.
    if (nm == null || nm.getNotificationChannel(CALL_CHANNEL_ID) != null) return;
    NotificationChannel ch = new NotificationChannel(CALL_CHANNEL_ID, "Appels", NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("Appels entrants Jokko");
    ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build());
    ch.enableVibration(true);
    // Wait 0 ms, then vibrate 1000 ms and pause 1000 ms, twice.
    ch.setVibrationPattern(new long[]{0, 1000, 1000, 1000, 1000});
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(ch);
  }

  private int piFlags() {
    // Apps targeting Android 12 or later must set a mutability flag; FLAG_UPDATE_CURRENT refreshes
    // the extras of a matching PendingIntent.
    return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
  }
}
