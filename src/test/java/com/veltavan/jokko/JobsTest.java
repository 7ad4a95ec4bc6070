package com.veltavan.jokko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of the app, started the way Android starts them, with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobsTest.ShadowServiceWorkerController.class)
public class JobsTest {

  /** Stand-in for the host's service-worker controller, which Robolectric lacks. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  @Before
  public void installWebView() {
    // A device has an installed WebView package; Robolectric has none.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    MainActivity.isForeground = false;
  }

  private static String loadedUrl(MainActivity activity) {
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
    assertTrue(MainActivity.isForeground);
    controller.stop();
    assertFalse(MainActivity.isForeground);
  }
}
