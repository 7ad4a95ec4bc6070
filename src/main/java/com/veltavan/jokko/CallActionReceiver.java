package com.veltavan.jokko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * Action "Refuser" de la notification d'appel entrant.
 *
 * Retire la notification directement ici, sans ouvrir MainActivity ni
 * passer par le code web.
 */
public class CallActionReceiver extends BroadcastReceiver {
  /**
   * Cancel only works when callNotifId gets the same callId as when posting; any failure to cancel
   * is swallowed.
   */
  @Override
  public void onReceive(Context ctx, Intent intent) {
    if (intent == null) return;
    if (!JokkoMessagingService.ACTION_REJECT.equals(intent.getAction())) return;
    String callId = intent.getStringExtra(MainActivity.EXTRA_CALL_ID);
    try {
      NotificationManagerCompat.from(ctx).cancel(JokkoMessagingService.callNotifId(callId));
    } catch (Exception e) {
      // ignoré
    }
  }
}
