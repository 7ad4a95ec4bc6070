package com.veltavan.jokko;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

/**
 * Opened by call notifications; forwards the callId to the web page as a URL hash.
 */
public class MainActivity extends BridgeActivity {

  // URL du serveur chargée dans la WebView.
  static final String SERVER_URL = "https://app.example";

  // Flag public consulté par JokkoMessagingService pour éviter de poster une
  // notif d'appel alors que l'app est déjà au premier plan.
  // Passe à true dans onResume et à false dans onStop.
  public static volatile boolean isForeground = false;

  // Extras transmis depuis les notifications de JokkoMessagingService.
  // Deux chemins possibles :
  //   - onNewIntent (Activity déjà créée) → évalue window.location.hash dans
  //     la page et déclenche un HashChangeEvent.
  //   - onCreate (cold start) → `loadUrl(SERVER_URL + "/#...")` recharge la
  //     page depuis le serveur avec le hash.
  static final String EXTRA_CALL_ID = "jokko_call_id";
  static final String EXTRA_CALL_ACTION = "jokko_call_action"; // "incoming" | "answer"

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The launch intent carries the notification extras; true selects the full page load path.
    handleCallIntent(getIntent(), true);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent() returning the latest notification intent instead of the first launch
    // intent.
    setIntent(intent);
    // singleTop : tap sur une 2ème notif alors que l'app est déjà ouverte.
    // WebView vivante → evaluateJavascript sur le hash.
    handleCallIntent(intent, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Cleared only in onStop, so an activity that is paused but still visible still counts as
    // foreground.
    isForeground = true;
  }

  @Override
  public void onStop() {
    super.onStop();
    isForeground = false;
    // L'app n'est plus visible : on lève l'affichage au-dessus du lockscreen.
    setLockScreenVisible(false);
  }

  private void handleCallIntent(Intent intent, boolean isColdStart) {
    if (intent == null) return;
    String callId = intent.getStringExtra(EXTRA_CALL_ID);
    String action = intent.getStringExtra(EXTRA_CALL_ACTION);
    // A normal launch, or a call message that had no callId, changes nothing.
    if (callId == null || callId.isEmpty()) return;

    // Affiche l'Activity au-dessus du keyguard et demande son déverrouillage.
    setLockScreenVisible(true);
    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    // requestDismissKeyguard exists only from API 27; older versions rely on FLAG_DISMISS_KEYGUARD
    // set by setLockScreenVisible.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && km != null) {
      try {
        km.requestDismissKeyguard(this, null);
      } catch (Exception ignored) {}
    }

    // Retire la notification d'appel correspondant à ce callId.
    try {
      // Same id formula as when posting, so this also clears an ongoing notification the user
      // cannot swipe away.
      NotificationManagerCompat.from(this).cancel(JokkoMessagingService.callNotifId(callId));
    } catch (Exception ignored) {}

    // Example: callId "a b" with action answer gives "#call=a%20b&a=answer"; encoding keeps the id
    // from splitting the hash parameters.
    String hash = "#call=" + Uri.encode(callId) + ("answer".equals(action) ? "&a=answer" : "");
    deliverToWeb(hash, isColdStart);
  }

  // Force l'affichage au-dessus du lockscreen (et allume l'écran) quand
  // visible est true ; annule ces réglages sinon.
  @TargetApi(Build.VERSION_CODES.O_MR1)
  private void setLockScreenVisible(boolean visible) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(visible);
      setTurnScreenOn(visible);
    } else {
      if (visible) {
        getWindow().addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
          WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
      } else {
        getWindow().clearFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
          WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
      }
    }
  }

  /**
   * useLoadUrl=true (cold start) : recharge la page depuis le serveur avec
   *   le hash.
   * useLoadUrl=false (warm resume) : on change le hash en JS et on déclenche
   *   un HashChangeEvent, sans recharger la page.
   */
  private void deliverToWeb(String hash, boolean useLoadUrl) {
    WebView wv;
    // If the WebView cannot be obtained, the call is dropped.
    try { wv = getBridge().getWebView(); } catch (Exception e) { return; }
    if (wv == null) return;

    if (useLoadUrl) {
      final String target = SERVER_URL + "/" + hash;
      // post runs the load on the WebView's UI thread.
      wv.post(new Runnable() {
        @Override public void run() { wv.loadUrl(target); }
      });
    } else {
      String js =
          "(function(){try{" +
            "window.location.hash=" + JSONObject.quote(hash) + ";" +
            "window.dispatchEvent(new HashChangeEvent('hashchange'));" +
          "}catch(e){}})()";
      wv.post(new Runnable() {
        @Override public void run() { wv.evaluateJavascript(js, null); }
      });
    }
  }
}
