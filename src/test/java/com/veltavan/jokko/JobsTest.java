/*
 * Exercises the app's Android entry points under Robolectric: the main activity and its WebView
 * bridge, the messaging service that turns data pushes into call notifications or hands them to
 * the push plugin, and the broadcast receiver behind a call's reject action. Each test fires
 * pushes through `push`, then reads the posted notifications through the shadow notification
 * manager. It starts the activity with the exact Intents saved inside those notifications'
 * PendingIntents, so the tests follow the route a tap would take. Static state in `MainActivity`
 * and `PushNotificationsPlugin` outlives each test, which is why `installWebView` resets it before
 * every one.
 */
package com.veltavan.jokko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of the app, started the way Android starts them, with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobsTest.ShadowServiceWorkerController.class)
public class JobsTest {

  /** Stand-in for the host's service-worker controller, which Robolectric lacks. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    /**
     * Robolectric calls this in place of the real `getInstance`. The object it returns has no
     * service-worker settings and ignores any client it is given, so code that sets up service
     * workers can run without doing anything.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /**
   * Runs before every test, because the static fields reset below would otherwise carry over from
   * earlier tests. For example, a message kept in `lastMessage` would make the order of the tests
   * matter.
   */
  @Before
  public void installWebView() {
    // A device has an installed WebView package; Robolectric has none.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0";
    // The activity's WebView setup expects an installed WebView package, so one is registered here
    // before any activity is built.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    MainActivity.isForeground = false;
    PushNotificationsPlugin.staticBridge = null;
    PushNotificationsPlugin.lastMessage = null;
  }

  private static NotificationManager notificationManager() {
    return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
  }

  private static ShadowNotificationManager notifications() {
    return shadowOf(notificationManager());
  }

  /** Firebase's delivery of a data message to the service that the manifest declares. */
  private static RemoteMessage push(String... data) {
    // Arguments are read as key, value pairs: ("type", "call", "callId", "c1") adds two data
    // entries. An odd count throws at `data[i + 1]`.
    RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
    for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
    RemoteMessage built = message.build();
    // A new service is created for each push, and `onMessageReceived` is called directly, as
    // Firebase would call it. The message is returned so tests can check that the plugin kept this
    // very object.
    Robolectric.buildService(JokkoMessagingService.class).create().get().onMessageReceived(built);
    return built;
  }

  /**
   * Reads the Intent wrapped in the PendingIntent without sending it. Tests then pass that Intent
   * to `buildActivity` or `newIntent`.
   */
  private static Intent savedIntent(PendingIntent pending) {
    return shadowOf(pending).getSavedIntent();
  }

  private static String loadedUrl(MainActivity activity) {
    // Runs the main looper's pending tasks first, so that a URL load the bridge posted has
    // happened before the last loaded URL is read.
    ShadowLooper.idleMainLooper();
    return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
  }

  @Test
  public void startLoadsTheServerWithThePushPlugin() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    String url = loadedUrl(activity);
    System.out.println("MainActivity started, WebView loaded " + url);
    assertEquals(MainActivity.SERVER_URL, url);
    assertNotNull(activity.getBridge().getPlugin("PushNotifications"));
    // `isForeground` follows the activity's lifecycle: `setup()` leaves the activity resumed and
    // sets the flag, and `stop()` clears it.
    assertTrue(MainActivity.isForeground);
    controller.stop();
    assertFalse(MainActivity.isForeground);
  }

  @Test
  public void callRingsOnItsChannel() {
    // Two different callIds must give two separate notifications, so `callNotifId` maps each call
    // to its own notification id.
    push("type", "call", "callId", "c1");
    push("type", "call", "callId", "c2");
    ShadowNotificationManager shadow = notifications();
    assertEquals(2, shadow.size());
    NotificationChannel channel = notificationManager().getNotificationChannel(JokkoMessagingService.CALL_CHANNEL_ID);
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), channel.getSound());
    assertTrue(Arrays.equals(new long[]{0, 1000, 1000, 1000, 1000}, channel.getVibrationPattern()));
    assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());

    Notification call = shadow.getNotification(JokkoMessagingService.callNotifId("c1"));
    assertEquals(JokkoMessagingService.CALL_CHANNEL_ID, call.getChannelId());
    assertEquals("Jokko", call.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Appel entrant", call.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(Notification.CATEGORY_CALL, call.category);
    // The ongoing flag means the call notification stays in place until code cancels it.
    assertTrue((call.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals("incoming", savedIntent(call.fullScreenIntent).getStringExtra(MainActivity.EXTRA_CALL_ACTION));
    assertEquals("c1", savedIntent(call.contentIntent).getStringExtra(MainActivity.EXTRA_CALL_ID));
    assertEquals("Répondre", call.actions[0].title);
    assertEquals("answer", savedIntent(call.actions[0].actionIntent).getStringExtra(MainActivity.EXTRA_CALL_ACTION));
    assertEquals("Refuser", call.actions[1].title);
    // The reject action is sent as a broadcast, not an activity start, so rejecting is handled
    // without opening the page.
    assertTrue(shadowOf(call.actions[1].actionIntent).isBroadcastIntent());
  }

  @Test
  public void otherPushesGoToThePushPlugin() {
    // With the app in the background, a push that is not a call goes to the plugin instead of
    // ringing. In the foreground, even a call goes to the plugin, and nothing is posted.
    RemoteMessage chat = push("type", "chat", "text", "salut");
    assertSame(chat, PushNotificationsPlugin.lastMessage);
    MainActivity.isForeground = true;
    RemoteMessage call = push("type", "call", "callId", "c1");
    assertSame(call, PushNotificationsPlugin.lastMessage);
    assertEquals(0, notifications().size());
    // The plugin hands the kept message to the page once the bridge loads it.
    Robolectric.buildActivity(MainActivity.class).setup();
    // Starting the activity lets the plugin deliver the kept message, which clears `lastMessage`.
    assertNull(PushNotificationsPlugin.lastMessage);
  }

  @Test
  public void rejectCancelsOnlyThatCall() throws Exception {
    push("type", "call", "callId", "c1");
    push("type", "call", "callId", "c2");
    ShadowNotificationManager shadow = notifications();
    // `actions[1]` is the reject action. Idling the looper delivers the broadcast before the
    // checks run.
    shadow.getNotification(JokkoMessagingService.callNotifId("c1")).actions[1].actionIntent.send();
    ShadowLooper.idleMainLooper();
    assertNull(shadow.getNotification(JokkoMessagingService.callNotifId("c1")));
    assertNotNull(shadow.getNotification(JokkoMessagingService.callNotifId("c2")));
  }

  @Test
  public void openingOrAnsweringHandsTheCallToThePage() {
    // The space in "a b" shows that the id is percent-encoded when it is placed in the URL hash.
    push("type", "call", "callId", "a b");
    Notification call = notifications().getNotification(JokkoMessagingService.callNotifId("a b"));
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, savedIntent(call.actions[0].actionIntent)).setup();
    MainActivity activity = controller.get();
    assertEquals(MainActivity.SERVER_URL + "/#call=a%20b&a=answer", loadedUrl(activity));
    // Opening the call from its notification cancels that notification and lets the activity show
    // over the lock screen.
    assertEquals(0, notifications().size());
    assertTrue(shadowOf(activity).getShowWhenLocked());

    // The page is already loaded, so this new Intent does not change the URL. Instead, JavaScript
    // sets the hash and dispatches 'hashchange'. The content intent carries no action, so the hash
    // ends without "&a=".
    controller.newIntent(savedIntent(call.contentIntent));
    assertEquals(MainActivity.SERVER_URL + "/#call=a%20b&a=answer", loadedUrl(activity));
    String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    assertTrue(js, js.contains("window.location.hash=\"#call=a%20b\";") && js.contains("'hashchange'"));
    controller.stop();
    // Stopping the activity turns off showing over the lock screen.
    assertFalse(shadowOf(activity).getShowWhenLocked());
  }

  @Test
  public void callWithoutIdRingsButLeavesThePageAlone() {
    // A call with no callId still rings, under the notification id for "". Opening or answering it
    // leaves the page at `SERVER_URL`, runs no JavaScript, skips the lock-screen flag and keeps
    // the notification.
    push("type", "call");
    Notification call = notifications().getNotification(JokkoMessagingService.callNotifId(""));
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, savedIntent(call.contentIntent)).setup();
    MainActivity activity = controller.get();
    controller.newIntent(savedIntent(call.actions[0].actionIntent));
    assertEquals(MainActivity.SERVER_URL, loadedUrl(activity));
    assertNull(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    assertFalse(shadowOf(activity).getShowWhenLocked());
    assertEquals(1, notifications().size());
  }

  @Test
  public void rejectIgnoresOtherIntents() {
    push("type", "call", "callId", "c1");
    // A null Intent and an Intent with a different action are both ignored, even when the call id
    // matches, so the one call notification remains.
    new CallActionReceiver().onReceive(RuntimeEnvironment.getApplication(), null);
    new CallActionReceiver().onReceive(RuntimeEnvironment.getApplication(),
        new Intent("other").putExtra(MainActivity.EXTRA_CALL_ID, "c1"));
    assertEquals(1, notifications().size());
  }
}
