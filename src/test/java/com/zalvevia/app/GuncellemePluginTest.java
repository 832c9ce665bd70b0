/*
 * Drives the update plugin's bridge calls bilgi, indir, uygula and hazir, then checks three
 * things: what the page is served, which folders stay under paketKlasoru, and what the ETKIN and
 * ONCEKI preferences hold. Each test gets a fresh temp folder behind a local HTTPS server. zip
 * writes archives into that folder and returns their digest, and indir passes address, digest and
 * version as the web bundle would. Bundles and preferences that start-up must see are prepared
 * before cihaz.baslat(). A paket made after it tests what uygula does with a bundle that appears
 * at run time.
 */
package com.zalvevia.app;

import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GuncellemePluginTest extends UygulamaTesti {
    private File sunucuKlasoru;
    private HttpsServer sunucu;

    // Started in each test, where Robolectric has set up the TLS provider that the app uses too.
    @Before
    public void sunucuyuBaslat() throws Exception {
        // A new folder per test means archives written by one test are never served in another.
        sunucuKlasoru = Files.createTempDirectory("sunucu").toFile();
        // GuncellemeSunucusu binds loopback port 443, a fixed port, so every test must stop its
        // server before the next one starts.
        sunucu = GuncellemeSunucusu.baslat(sunucuKlasoru);
    }

    @After
    public void sunucuyuDurdur() { sunucu.stop(0); }

    /** Puts a zip of the given name and content pairs on the server; returns its SHA-256. */
    String zip(String ad, String... girdiler) throws Exception {
        // The file name is also its path on the server, which is how KAYNAK + ad in the tests
        // reaches it.
        File dosya = new File(sunucuKlasoru, ad);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(dosya))) {
            // girdiler alternates entry name and content; an odd count throws
            // ArrayIndexOutOfBoundsException at girdiler[i + 1].
            for (int i = 0; i < girdiler.length; i += 2) {
                z.putNextEntry(new ZipEntry(girdiler[i]));
                z.write(girdiler[i + 1].getBytes("UTF-8"));
            }
        }
        // The finished file is hashed after the stream is closed. BigInteger(1, …) reads the
        // digest as positive and %064x pads to 64 hex digits, so a digest whose first byte is 0x0a
        // yields "0a…" rather than dropping the zero.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(dosya.toPath()))));
    }

    String indir(String adres, String ozet, String surum) throws Exception {
        // Values go into the JSON unescaped, so they must hold no quote or backslash.
        return cagir("indir", "{\"adres\":\"" + adres + "\",\"sha256\":\"" + ozet + "\",\"surum\":\"" + surum + "\"}");
    }

    @Test
    public void bilgi() throws Exception {
        cihaz.baslat();
        // With no bundle applied, the reply has an empty paket.
        assertThat(cagir("bilgi", "{}"), containsString("\"success\":true,\"data\":{\"kabuk_kodu\":1,\"kabuk_adi\":\"1.0\",\"paket\":\"\"}"));
    }

    @Test
    public void indirPaketiAcar() throws Exception {
        // zaman 1800 is above the 1700 of the APK's own paket-surum.json, as MainActivityTest
        // reads it.
        String ozet = zip("p.zip", "index.html", "<title>3</title>", "hesabim/index.html", "<title>3 hesabım</title>",
            "paket-surum.json", "{\"zaman\": 1800}");
        cihaz.baslat();
        assertThat(indir(GuncellemePlugin.KAYNAK + "p.zip", ozet, "3"), containsString("\"success\":true"));
        // indir unpacks under paketKlasoru into a folder named by surum.
        File klasor = new File(GuncellemePlugin.paketKlasoru(RuntimeEnvironment.getApplication()), "3");
        assertTrue(new File(klasor, "hesabim/index.html").isFile());
        // The next request is answered from bundle 3 with no restart in between.
        cagir("uygula", "{\"surum\":\"3\"}");
        assertThat(cihaz.komut("/hesabim"), allOf(startsWith("200\n"), containsString("<title>3 hesabım</title>")));
    }

    @Test
    public void hataliIndirmeReddedilirKlasorBirakmaz() throws Exception {
        String eksik = zip("eksik.zip", "hesabim/index.html", "x");
        String disari = zip("disari.zip", "index.html", "x", "../disari.html", "x");
        // Reversing keeps 64 hex digits, so the digest is well formed but does not match and fails
        // at verification. substring(1) leaves 63 digits and is refused earlier as invalid input.
        String baska = new StringBuilder(eksik).reverse().toString();
        cihaz.baslat();
        // In order: a host other than KAYNAK, a short digest, a version containing "..", a wrong
        // digest, an entry leading out of the folder, and an archive with no top-level index.html.
        String[][] durumlar = {
            {"https://baska.example/eksik.zip", eksik, "3", "Geçersiz güncelleme bilgisi."},
            {GuncellemePlugin.KAYNAK + "eksik.zip", eksik.substring(1), "3", "Geçersiz güncelleme bilgisi."},
            {GuncellemePlugin.KAYNAK + "eksik.zip", eksik, "../3", "Geçersiz güncelleme bilgisi."},
            {GuncellemePlugin.KAYNAK + "eksik.zip", baska, "3", "Paket doğrulanamadı."},
            {GuncellemePlugin.KAYNAK + "disari.zip", disari, "3", "Paket geçersiz."},
            {GuncellemePlugin.KAYNAK + "eksik.zip", eksik, "3", "Paket eksik."}};
        for (String[] durum : durumlar) {
            assertThat(indir(durum[0], durum[1], durum[2]), containsString("\"message\":\"" + durum[3] + "\""));
            // File.list gives null when paketKlasoru does not exist, which also counts as nothing
            // left.
            String[] kalan = GuncellemePlugin.paketKlasoru(RuntimeEnvironment.getApplication()).list();
            assertTrue(kalan == null || kalan.length == 0);
        }
    }

    @Test
    public void uygulaPaketiSunarSimdikiniOncekiYapar() throws Exception {
        // Bundle 1 is active from start, and bundle 2 appears only after start-up.
        paket("1", 1800);
        ayarlar().edit().putString(GuncellemePlugin.ETKIN, "1").commit();
        cihaz.baslat();
        paket("2", 1800);
        assertThat(cagir("uygula", "{\"surum\":\"2\"}"), containsString("\"success\":true"));
        assertThat(cihaz.komut("/"), containsString("<title>2</title>"));
        // The bundle that was active before uygula becomes ONCEKI.
        assertEquals("1", ayarlar().getString(GuncellemePlugin.ONCEKI, null));
    }

    @Test
    public void hazirSonrasiPaketKalir() throws Exception {
        paket("2", 1800);
        cihaz.baslat();
        cagir("uygula", "{\"surum\":\"2\"}");
        // hazir confirms the applied bundle, so the restart below keeps serving it.
        assertThat(cagir("hazir", "{}"), containsString("\"success\":true"));
        cihaz.komut("yeniden");
        assertThat(cihaz.komut("/"), containsString("<title>2</title>"));
    }

    @Test
    public void onaylanmayanPaketYenidenBaslayincaGeriAlinir() throws Exception {
        paket("1", 1800);
        paket("2", 1800);
        cihaz.baslat();
        // Bundle 1 is applied and confirmed with hazir, then bundle 2 is applied without it.
        cagir("uygula", "{\"surum\":\"1\"}");
        cagir("hazir", "{}");
        cagir("uygula", "{\"surum\":\"2\"}");
        cihaz.komut("yeniden");
        // After the restart, the unconfirmed bundle 2 is dropped, and bundle 1 is both served and
        // reported by bilgi.
        assertThat(cihaz.komut("/"), containsString("<title>1</title>"));
        assertThat(cagir("bilgi", "{}"), containsString("\"paket\":\"1\""));
    }

    @Test
    public void eksikPaketUygulanmaz() throws Exception {
        cihaz.baslat();
        assertThat(cagir("uygula", "{\"surum\":\"9\"}"), containsString("\"message\":\"Paket bulunamadı.\""));
        // The default "" lets both an absent and an empty ETKIN pass, so this only checks that no
        // version was stored.
        assertEquals("", ayarlar().getString(GuncellemePlugin.ETKIN, ""));
    }
}
