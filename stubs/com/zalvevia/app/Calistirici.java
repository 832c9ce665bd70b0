/*
 * The start runner: the host's part that a device does, here on Robolectric. It gives the device
 * a WebView package, launches MainActivity (and the update-server stand-in over a folder when one
 * is named), then runs each line of a command file and prints what comes back:
 * a JSON message posted to androidBridge, a path to request, "geri" (back key), "yeniden" (restart).
 */
package com.zalvevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Calistirici {
    public static void main(String[] args) throws Exception {
        System.setProperty("komutlar", args[0]);
        if (args.length > 1) System.setProperty("sunucu", args[1]);
        Result sonuc = JUnitCore.runClasses(Calistirici.class);
        sonuc.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(sonuc.wasSuccessful() ? 0 : 1);
    }

    ActivityController<MainActivity> uygulama;

    @Test
    public void calistir() throws Exception {
        // Started inside Robolectric, so that both ends of TLS use the same providers.
        if (System.getProperty("sunucu") != null) GuncellemeSunucusu.baslat(new File(System.getProperty("sunucu")));
        baslat();
        for (String satir : Files.readAllLines(Paths.get(System.getProperty("komutlar")))) {
            if (!satir.isBlank()) System.out.println("> " + satir + "\n" + komut(satir));
        }
    }

    public void baslat() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        // The WebView package is a fixed name and version here, whereas on a device it is
        // whichever WebView the system has installed.
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        uygulama = Robolectric.buildActivity(MainActivity.class).setup();
        bosta();
        // A device's WebView keeps each page it goes to in its history.
        shadowOf(webView()).pushEntryToHistory(webView().getUrl());
    }

    WebView webView() { return uygulama.get().getBridge().getWebView(); }

    void bosta() { shadowOf(Looper.getMainLooper()).idle(); }

    public String komut(String satir) throws Exception {
        if (satir.startsWith("{")) return mesaj(satir);
        if (satir.startsWith("/")) return iste(satir);
        if (satir.equals("geri")) {
            int toastlar = ShadowToast.shownToastCount();
            uygulama.get().getOnBackPressedDispatcher().onBackPressed();
            bosta();
            return "toast: " + (ShadowToast.shownToastCount() > toastlar ? ShadowToast.getTextOfLatestToast() : "-")
                + "\nkapaniyor: " + uygulama.get().isFinishing() + "\nurl: " + webView().getUrl();
        }
        if (satir.equals("yeniden")) {
            uygulama.pause().stop().destroy();
            baslat();
            return "url: " + webView().getUrl();
        }
        return "bilinmeyen komut";
    }

    // Posts the message as the web bundle does and waits for the reply sent back to the page.
    String mesaj(String json) throws Exception {
        String kimlik = "\"callbackId\":\"" + new org.json.JSONObject(json).getString("callbackId") + "\"";
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(json);
        for (int i = 0; i < 3000; i++) {
            bosta();
            String js = shadowOf(webView()).getLastEvaluatedJavascript();
            if (js != null && js.contains(kimlik)) {
                // What the plugin hands to the main thread after its reply runs too.
                CountDownLatch bitti = new CountDownLatch(1);
                uygulama.get().getBridge().execute(bitti::countDown);
                bitti.await();
                bosta();
                return js;
            }
            Thread.sleep(10);
        }
        return "yanıt yok";
    }

    // The WebView goes to the path and asks its client for it.
    String iste(String yol) throws Exception {
        String adres = uygulama.get().getBridge().getLocalUrl() + yol;
        shadowOf(webView()).pushEntryToHistory(adres);
        WebResourceResponse yanit = shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(adres); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            // This request always reports GET, main frame and no headers, whereas a WebView passes
            // each request's real method, frame and headers.
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        if (yanit == null) return "yanıt yok";
        // The script that Capacitor injects into pages is left out.
        String govde = new String(yanit.getData().readAllBytes(), "UTF-8").replaceAll("(?s)<script.*?</script>", "");
        return yanit.getStatusCode() + "\n" + govde.trim();
    }
}
