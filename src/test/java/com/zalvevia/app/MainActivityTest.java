/*
 * Starts MainActivity through the runner and checks what the WebView is given: APK content by
 * default, the bundle named by ETKIN when it is newer, and a 404 page for unknown routes. It also
 * checks that start-up deletes bundle folders other than ETKIN and ONCEKI, and how the back key
 * and anaEkranMi choose between going back, warning and closing.
 */
package com.zalvevia.app;

import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class MainActivityTest extends UygulamaTesti {
    @Test
    public void baslangictaApkPaketiSunulur() throws Exception {
        cihaz.baslat();
        assertEquals("https://localhost", cihaz.webView().getUrl());
        assertThat(cihaz.komut("/"), allOf(startsWith("200\n"), containsString("<title>Zalvevia</title>")));
    }

    @Test
    public void klasorYoluEtkinPakettenSunulur() throws Exception {
        paket("2", 1800);
        ayarlar().edit().putString(GuncellemePlugin.ETKIN, "2").commit();
        cihaz.baslat();
        assertThat(cihaz.komut("/hesabim"), allOf(startsWith("200\n"), containsString("<title>2 hesabım</title>")));
    }

    @Test
    public void bulunamayanSayfa404NoktaliYolCapacitorden() throws Exception {
        cihaz.baslat();
        // A path with no match gives a 404 page. A path with a dot is answered from the APK's own
        // files, whose paket-surum.json carries zaman 1700.
        assertThat(cihaz.komut("/hesabim/ayarlar"), allOf(startsWith("404\n"), containsString("Sayfa bulunamadı")));
        assertEquals("200\n{\"zaman\": 1700}", cihaz.komut("/paket-surum.json"));
    }

    @Test
    public void apktanYeniOlmayanPaketKlasoruyleSilinir() throws Exception {
        // zaman 1700 equals the APK's, so the bundle is not newer and start-up removes it.
        File klasor = paket("1", 1700);
        ayarlar().edit().putString(GuncellemePlugin.ETKIN, "1").commit();
        cihaz.baslat();
        assertThat(cihaz.komut("/"), containsString("<title>Zalvevia</title>"));
        // klasor's parent is paketKlasoru itself, so the whole bundles folder must be gone and
        // ETKIN reset to "".
        assertFalse(klasor.getParentFile().exists());
        assertEquals("", ayarlar().getString(GuncellemePlugin.ETKIN, null));
    }

    @Test
    public void etkinVeOncekiDisindakiPaketlerSilinir() throws Exception {
        File bir = paket("1", 1800), iki = paket("2", 1800), uc = paket("3", 1800);
        ayarlar().edit().putString(GuncellemePlugin.ETKIN, "2").putString(GuncellemePlugin.ONCEKI, "1").commit();
        cihaz.baslat();
        assertThat(cihaz.komut("/"), containsString("<title>2</title>"));
        assertTrue(bir.exists() && iki.exists());
        assertFalse(uc.exists());
    }

    @Test
    public void geriTusuGecmisteGeriGiderAnaEkrandaIkiBasistaKapatir() throws Exception {
        cihaz.baslat();
        // With the entry pushed by baslat, history is start page, /, then /hesabim/ayarlar. The
        // first geri steps back to /; the second, on a main screen, only shows the toast; the
        // third closes.
        cihaz.komut("/");
        cihaz.komut("/hesabim/ayarlar");
        assertEquals("toast: -\nkapaniyor: false\nurl: https://localhost/", cihaz.komut("geri"));
        assertEquals("toast: Çıkmak için tekrar geri tuşuna basın\nkapaniyor: false\nurl: https://localhost/", cihaz.komut("geri"));
        assertThat(cihaz.komut("geri"), containsString("kapaniyor: true"));
    }

    @Test
    public void anaEkranlar() {
        for (String yol : new String[] {null, "", "/", "/index.html", "/hesabim", "/yonetim/"}) {
            assertTrue(yol, MainActivity.anaEkranMi(yol));
        }
        assertFalse(MainActivity.anaEkranMi("/hesabim/ayarlar"));
        // "/yonetimler" shares the prefix "/yonetim" but is not a main screen, so the check is not
        // a plain prefix match.
        assertFalse(MainActivity.anaEkranMi("/yonetimler"));
    }
}
