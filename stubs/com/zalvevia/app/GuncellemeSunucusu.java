/*
 * Stand-in for the update server at GuncellemePlugin.KAYNAK, which can't be had here: an HTTPS
 * server on this machine's port 443 that serves the files of one folder. stubs/hosts points the
 * server's name at this machine; its key is the trust store that the build makes.
 */
package com.zalvevia.app;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GuncellemeSunucusu {
    public static HttpsServer baslat(File klasor) throws Exception {
        char[] parola = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore anahtar = KeyStore.getInstance("PKCS12");
        try (InputStream akis = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            anahtar.load(akis, parola);
        }
        KeyManagerFactory anahtarlar = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        anahtarlar.init(anahtar, parola);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(anahtarlar.getKeyManagers(), null, null);
        HttpsServer sunucu = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        sunucu.setHttpsConfigurator(new HttpsConfigurator(tls));
        sunucu.createContext("/", istek -> {
            File dosya = new File(klasor, istek.getRequestURI().getPath());
            byte[] icerik = dosya.isFile() ? Files.readAllBytes(dosya.toPath()) : null;
            istek.sendResponseHeaders(icerik == null ? 404 : 200, icerik == null ? -1 : icerik.length);
            if (icerik != null) istek.getResponseBody().write(icerik);
            istek.close();
        });
        sunucu.start();
        return sunucu;
    }
}
