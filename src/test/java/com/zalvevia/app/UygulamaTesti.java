/*
 * Base for the app tests: each test gets its own Calistirici as cihaz. cagir wraps a plugin method
 * and its options into an androidBridge message with a fresh callbackId, paket lays out a bundle
 * folder directly, and ayarlar opens the preferences kept under AYAR.
 */
package com.zalvevia.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The app on a device (the start runner), driven as the web bundle and the user drive it. */
@RunWith(RobolectricTestRunner.class)
public abstract class UygulamaTesti {
    final Calistirici cihaz = new Calistirici();
    private int kimlik;

    /** Posts a plugin call as the web bundle does and returns the reply sent back to the page. */
    String cagir(String yontem, String secenekler) throws Exception {
        // ++kimlik numbers calls 1, 2, 3 within a test so mesaj can pick out the reply by
        // callbackId. JUnit makes a new instance per test, so numbering restarts at 1.
        return cihaz.komut("{\"callbackId\":\"" + ++kimlik + "\",\"pluginId\":\"Guncelleme\",\"methodName\":\""
            + yontem + "\",\"options\":" + secenekler + "}");
    }

    /** A downloaded bundle as indir leaves it: its index.html shows the name in the title. */
    File paket(String ad, long zaman) throws Exception {
        File klasor = new File(GuncellemePlugin.paketKlasoru(RuntimeEnvironment.getApplication()), ad);
        new File(klasor, "hesabim").mkdirs();
        Files.writeString(new File(klasor, "index.html").toPath(), "<title>" + ad + "</title>");
        Files.writeString(new File(klasor, "hesabim/index.html").toPath(), "<title>" + ad + " hesabım</title>");
        Files.writeString(new File(klasor, "paket-surum.json").toPath(), "{\"zaman\": " + zaman + "}");
        return klasor;
    }

    SharedPreferences ayarlar() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(GuncellemePlugin.AYAR, Context.MODE_PRIVATE);
    }
}
