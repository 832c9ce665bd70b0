/*
 * Hosts the Capacitor bridge, registers the update plugin and at creation points the bridge at the
 * bundle returned by GuncellemePlugin.acilistaEtkinPaket, or leaves it on the APK assets when that
 * is null. A custom page client serves extensionless GET paths on the bridge host as folder
 * index.html pages from the same source, falling back to 404.html. Back presses walk web history
 * away from main screens and need two presses within two seconds to leave from one.
 */
package com.zalvevia.app;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BridgeActivity {
    /**
     * Source folder for intercepted pages; null means APK assets. Set at launch and by
     * paketiYukle.
     */
    private File etkinPaket;
    /**
     * Time of the last back press on a main screen; starting at 0 makes the first press only show
     * the toast.
     */
    private long sonGeri = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge built there includes the plugin.
        registerPlugin(GuncellemePlugin.class);
        super.onCreate(savedInstanceState);
        bridge.setWebViewClient(new SayfaIstemcisi(bridge));
        etkinPaket = GuncellemePlugin.acilistaEtkinPaket(this);
        if (etkinPaket != null) bridge.setServerBasePath(etkinPaket.getAbsolutePath());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView w = bridge.getWebView();
                String url = w.getUrl();
                // A null URL counts as the root path, which is a main screen.
                String yol = url == null ? "/" : Uri.parse(url).getPath();
                // Ana ekranda değilse geçmişte geri git; ana ekranda iki basışla çık.
                if (!anaEkranMi(yol) && w.canGoBack()) { w.goBack(); return; }
                long simdi = System.currentTimeMillis();
                // Presses at 10000 and 11500 ms differ by 1500 and finish; a press at 12500 after
                // that would restart the window.
                if (simdi - sonGeri < 2000) finish();
                else {
                    sonGeri = simdi;
                    Toast.makeText(MainActivity.this, "Çıkmak için tekrar geri tuşuna basın", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    static boolean anaEkranMi(String yol) {
        if (yol == null || yol.isEmpty()) return true;
        // Yolu sondaki eğik çizgiyle normalleştirip ana ekran yollarıyla karşılaştır.
        String y = yol.endsWith("/") ? yol : yol + "/";
        // "/hesabim" becomes "/hesabim/" and matches; "/hesabim/ayar/" does not, so back navigates
        // history there.
        return y.equals("/") || y.equals("/index.html/") || y.equals("/hesabim/") || y.equals("/yonetim/");
    }

    /**
     * Keeps the page client and the bridge's file server on the same folder after uygula switches
     * bundles.
     */
    void paketiYukle(File klasor) {
        etkinPaket = klasor;
        bridge.setServerBasePath(klasor.getAbsolutePath());
    }

    class SayfaIstemcisi extends BridgeWebViewClient {
        private final Bridge bridge;
        SayfaIstemcisi(Bridge bridge) { super(bridge); this.bridge = bridge; }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri u = request.getUrl();
            String yol = u.getPath();
            // A last segment without a dot counts as a folder: "/" and "/hesabim" do, "/app.js"
            // does not.
            boolean klasor = yol != null && !yol.substring(yol.lastIndexOf('/') + 1).contains(".");
            if (yol != null && bridge.getHost().equalsIgnoreCase(u.getHost())
                    && "GET".equals(request.getMethod()) && klasor) {
                // Uzantısız yollar için klasördeki index.html sunulur; yoksa 404.html.
                String dosya = (yol.endsWith("/") ? yol : yol + "/") + "index.html";
                WebResourceResponse y = sayfa(dosya, 200);
                if (y == null) y = sayfa("/404.html", 404);
                // If 404.html is missing too, the request goes to the bridge's default handling.
                if (y != null) return y;
            }
            return super.shouldInterceptRequest(view, request);
        }

        // Sayfayı etkin paketten ya da APK varlıklarından okur; bulunamazsa null döner.
        private WebResourceResponse sayfa(String dosya, int durum) {
            try {
                // Etkin paket varsa dosya oradan, yoksa APK'dan okunur.
                InputStream akis = etkinPaket != null
                    ? new java.io.FileInputStream(new File(etkinPaket, dosya.substring(1)))
                    : bridge.getContext().getAssets().open("public" + dosya);
                // Capacitor köprü betiği sayfaya eklenir.
                akis = bridge.getLocalServer().getJavaScriptInjectedStream(akis);
                Map<String, String> basliklar = new HashMap<>();
                basliklar.put("Cache-Control", "no-cache");
                return new WebResourceResponse("text/html", "utf-8", durum,
                        durum == 200 ? "OK" : "Not Found", basliklar, akis);
            } catch (IOException e) {
                return null;
            }
        }
    }
}
