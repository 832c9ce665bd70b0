/*
 * Downloaded web bundles are kept under files/paket/<name>, and the "homa_guncelleme" preferences
 * record the active bundle, the previous one and an unconfirmed flag. indir downloads a zip on a
 * background thread, checks its SHA-256, unpacks it into a ".yeni" staging folder and renames that
 * into place. uygula makes a ready bundle active, sets the flag and asks MainActivity to load it,
 * and hazir clears the flag. At the next launch acilistaEtkinPaket rolls back if the flag is still
 * set, drops downloaded bundles not newer than the APK's own bundle, and prunes other folders.
 */
package com.zalvevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/** Web paketlerini indirir, doğrular, açar ve etkinleştirir. */
@CapacitorPlugin(name = "Guncelleme")
public class GuncellemePlugin extends Plugin {
    static final String KAYNAK = "https://guncelleme-sunucu.example/";
    static final String AYAR = "homa_guncelleme";
    /**
     * Preference keys: name of the active bundle, name of the bundle active before it, and a flag
     * that stays true until the applied bundle calls hazir.
     */
    static final String ETKIN = "etkin", ONCEKI = "onceki", ONAYSIZ = "onaysiz";
    // Downloads share the cache zip and may share a bundle name, so they run one at a time.
    static final java.util.concurrent.locks.ReentrantLock INDIRME = new java.util.concurrent.locks.ReentrantLock();

    /**
     * Root folder with one subfolder per bundle name, plus transient "<name>.yeni" staging
     * folders.
     */
    static File paketKlasoru(Context context) { return new File(context.getFilesDir(), "paket"); }

    /**
     * Called from MainActivity.onCreate before pages load; returns the folder to serve from, or
     * null to serve the APK assets.
     */
    static File acilistaEtkinPaket(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AYAR, Context.MODE_PRIVATE);
        if (prefs.getBoolean(ONAYSIZ, false)) {
            // Yeni paket onaylanmadan (hazir çağrılmadan) kapandıysa önceki pakete dönülür.
            prefs.edit().putString(ETKIN, prefs.getString(ONCEKI, "")).putBoolean(ONAYSIZ, false).apply();
        }
        // After a rollback whose previous name was empty, ad is empty and the APK assets are used.
        String ad = prefs.getString(ETKIN, "");
        if (ad.isEmpty()) return null;
        File klasor = new File(paketKlasoru(context), ad);
        // Paket eksikse ya da APK içindeki paket daha yeni veya aynıysa indirilen paketler açılmaz; temizlenir.
        if (!new File(klasor, "index.html").isFile()
                || apkPaketiZaman(context) >= paketZaman(new File(klasor, "paket-surum.json"))) {
            // A missing or unreadable bundle manifest reads as 0, so with APK zaman 1700 and
            // bundle zaman 1650 or 0 the test holds and every downloaded folder is removed, not
            // only this one.
            prefs.edit().putString(ETKIN, "").putString(ONCEKI, "").apply();
            sil(paketKlasoru(context));
            return null;
        }
        // Etkin ve önceki paket dışındakiler silinir.
        String onceki = prefs.getString(ONCEKI, "");
        File[] hepsi = paketKlasoru(context).listFiles();
        if (hepsi != null) {
            for (File f : hepsi) {
                // Staging folders such as "b.yeni" never equal a kept name, so leftovers from an
                // interrupted download are removed here too.
                if (!f.getName().equals(ad) && !f.getName().equals(onceki)) sil(f);
            }
        }
        return klasor;
    }

    /**
     * Missing file, read error or invalid JSON all give 0, which makes the APK bundle win the
     * comparison in acilistaEtkinPaket.
     */
    static long paketZaman(File f) {
        try (InputStream akis = new java.io.FileInputStream(f)) {
            return zamanOku(akis);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * If the APK has no public/paket-surum.json this is 0, so a downloaded bundle is kept whenever
     * its zaman is above 0.
     */
    static long apkPaketiZaman(Context context) {
        try (InputStream akis = context.getAssets().open("public/paket-surum.json")) {
            return zamanOku(akis);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Reads the whole stream into memory, decodes it as UTF-8 and returns the top-level "zaman"
     * number, or 0 when the key is absent.
     */
    static long zamanOku(InputStream akis) throws Exception {
        java.io.ByteArrayOutputStream bayt = new java.io.ByteArrayOutputStream();
        byte[] tampon = new byte[4096];
        int okunan;
        while ((okunan = akis.read(tampon)) > 0) bayt.write(tampon, 0, okunan);
        return new org.json.JSONObject(bayt.toString("UTF-8")).optLong("zaman", 0L);
    }

    @PluginMethod
    public void bilgi(PluginCall call) {
        JSObject sonuc = new JSObject();
        try {
            PackageInfo paketBilgi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // From API 28 the long version code is truncated to int; older devices use
            // versionCode. On failure kabuk_adi is left out.
            sonuc.put("kabuk_kodu", Build.VERSION.SDK_INT >= 28 ? (int) paketBilgi.getLongVersionCode() : paketBilgi.versionCode);
            sonuc.put("kabuk_adi", paketBilgi.versionName);
        } catch (Exception ignored) {
            sonuc.put("kabuk_kodu", 0);
        }
        sonuc.put("paket", getContext().getSharedPreferences(AYAR, Context.MODE_PRIVATE).getString(ETKIN, ""));
        call.resolve(sonuc);
    }

    @PluginMethod
    public void hazir(PluginCall call) {
        // Confirms the applied bundle started; without this call the next launch restores the
        // previous bundle.
        getContext().getSharedPreferences(AYAR, Context.MODE_PRIVATE).edit().putBoolean(ONAYSIZ, false).apply();
        call.resolve();
    }

    @PluginMethod
    public void indir(PluginCall call) {
        String adres = call.getString("adres", "");
        String ozet = call.getString("sha256", "");
        String ad = call.getString("surum", "");
        // All three arguments default to empty and fail here: the URL must start with KAYNAK, the
        // digest must be 64 characters, the hex length of SHA-256, and the name 1 to 64 letters,
        // digits, dots, underscores or hyphens.
        if (!adres.startsWith(KAYNAK) || ozet.length() != 64 || !ad.matches("[A-Za-z0-9._-]{1,64}")) {
            call.reject("Geçersiz güncelleme bilgisi.");
            return;
        }
        // The call is resolved or rejected from this background thread.
        new Thread(() -> {
            File zip = new File(getContext().getCacheDir(), "paket.zip");
            File hedef = new File(paketKlasoru(getContext()), ad);
            File gecici = new File(paketKlasoru(getContext()), ad + ".yeni");
            INDIRME.lock();
            try {
                java.net.HttpURLConnection baglanti = (java.net.HttpURLConnection) new java.net.URL(adres).openConnection();
                baglanti.setConnectTimeout(15000);
                baglanti.setReadTimeout(60000);
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
                try (InputStream girdi = baglanti.getInputStream(); java.io.OutputStream cikti = new java.io.FileOutputStream(zip)) {
                    byte[] tampon = new byte[65536];
                    int n;
                    // The digest is updated with exactly the bytes written to the cache zip, so
                    // the file is not read twice.
                    while ((n = girdi.read(tampon)) > 0) { md.update(tampon, 0, n); cikti.write(tampon, 0, n); }
                }
                StringBuilder hex = new StringBuilder();
                // Two lowercase hex digits per byte, e.g. 0x0a gives "0a"; the case-insensitive
                // compare also accepts an uppercase digest.
                for (byte b : md.digest()) hex.append(String.format("%02x", b));
                if (!hex.toString().equalsIgnoreCase(ozet)) throw new Exception("Paket doğrulanamadı.");
                // Clears a staging folder left by an earlier failed attempt so old files do not
                // mix with the new ones.
                sil(gecici);
                gecici.mkdirs();
                // The trailing separator stops a sibling such as "1.0.yeniX" from passing the
                // prefix test for "1.0.yeni".
                String kok = gecici.getCanonicalPath() + File.separator;
                try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new java.io.FileInputStream(zip))) {
                    byte[] tampon = new byte[65536];
                    ZipEntry girdi;
                    while ((girdi = z.getNextEntry()) != null) {
                        File f = new File(gecici, girdi.getName());
                        // Paket klasörü dışına çıkan girdileri reddet.
                        if (!f.getCanonicalPath().startsWith(kok)) throw new Exception("Paket geçersiz.");
                        if (girdi.isDirectory()) { f.mkdirs(); continue; }
                        // Zips may list files without separate directory entries, so parent
                        // folders are created first.
                        f.getParentFile().mkdirs();
                        try (java.io.OutputStream c = new java.io.FileOutputStream(f)) {
                            int n;
                            while ((n = z.read(tampon)) > 0) c.write(tampon, 0, n);
                        }
                    }
                }
                // index.html at the root is the same marker uygula and acilistaEtkinPaket require.
                if (!new File(gecici, "index.html").isFile())
                    throw new Exception("Paket eksik.");
                sil(hedef);
                if (!gecici.renameTo(hedef)) throw new Exception("Paket kaydedilemedi.");
                call.resolve();
            } catch (Exception e) {
                sil(gecici);
                call.reject(e.getMessage() != null ? e.getMessage() : "Güncelleme indirilemedi.");
            } finally {
                // Runs on success and failure alike, deleting the cache zip before the next queued
                // download takes the lock.
                zip.delete();
                INDIRME.unlock();
            }
        }).start();
    }

    @PluginMethod
    public void uygula(PluginCall call) {
        String ad = call.getString("surum", "");
        File klasor = new File(paketKlasoru(getContext()), ad);
        // Only a bundle already unpacked by indir, with index.html present, can be applied.
        if (ad.isEmpty() || !new File(klasor, "index.html").isFile()) {
            call.reject("Paket bulunamadı.");
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences(AYAR, Context.MODE_PRIVATE);
        // With etkin "a", applying "b" gives onceki "a", etkin "b" and onaysiz true, so an
        // unconfirmed "b" falls back to "a" on the next launch.
        prefs.edit().putString(ONCEKI, prefs.getString(ETKIN, "")).putString(ETKIN, ad).putBoolean(ONAYSIZ, true).apply();
        call.resolve();
        // The call resolves before the switch; the base path is changed on the UI thread in
        // MainActivity.
        getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).paketiYukle(klasor));
    }

    /**
     * Deletes children first because File.delete fails on a non-empty directory; null or missing
     * input does nothing.
     */
    static void sil(File f) {
        if (f == null || !f.exists()) return;
        File[] alt = f.listFiles();
        if (alt != null) for (File x : alt) sil(x);
        f.delete();
    }
}
