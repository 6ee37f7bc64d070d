/*
 * Installs a process-wide default handler for uncaught Java exceptions that writes one bounded
 * crash record under the app files directory and then passes the exception to the handler it
 * replaced. kur can be called repeatedly: it does nothing while its own handler is still
 * installed, and wraps again if another handler has been set since. yeniYol reads a config file to
 * decide whether this path is enabled, and kurulu reports whether the handler is still in place.
 */
package com.telvaria.mobile;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Java cokme isleyicisi: yakalanmayan istisnalari
 * ko/.mobil/java_cokme.txt dosyasina yazar ve onceki isleyiciye devreder.
 * Isleyicinin kendisi hicbir hatayi disari sizdirmaz.
 */
final class KoCokme
{
    private static final String TAG = "KO";

    /**
     * Kept so kur and kurulu can compare it by identity with the current default handler.
     */
    private static volatile Isleyici s_biz; // bizim kanci (degisti mi anlamak icin)
    private static volatile String s_nerede = ""; // son (yeniden) kurulum yeri
    /**
     * Written into the crash header only when it is above zero.
     */
    private static volatile int s_yenidenSarma;   // kanci degistirilip yeniden sarilma sayisi

    /**
     * ko/Mobil/tel_uzak.cfg icinde [android] (ya da bolumsuz) kisimdaki
     * "ortam.ko_mc3_java" degeri '0' ile basliyorsa false doner. Dosya yoksa,
     * okunamazsa ya da deger yoksa true sayilir.
     */
    static boolean yeniYol(Context c)
    {
        try
        {
            File f = new File(c.getFilesDir(), "ko/Mobil/tel_uzak.cfg");
            if (!f.exists()) return true;
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.ISO_8859_1));
            String bolum = "", satir, deger = "";
            try
            {
                while ((satir = r.readLine()) != null)
                {
                    String t = satir.trim();
                    if (t.length() == 0 || t.charAt(0) == '#') continue;
                    if (t.charAt(0) == '[') { bolum = t; continue; }
                    // Only lines before any section header, or inside sections starting with
                    // "[android", are considered.
                    if (bolum.length() > 0 && !bolum.startsWith("[android")) continue;
                    int e = t.indexOf('=');
                    // If the key appears more than once, the last value wins.
                    if (e >= 0 && t.substring(0, e).trim().equals("ortam.ko_mc3_java"))
                        deger = t.substring(e + 1).trim();
                }
            }
            finally { r.close(); }
            // Example: "ortam.ko_mc3_java = 0" returns false; "1", an empty value, or no key
            // returns true.
            return !(deger.length() > 0 && deger.charAt(0) == '0');
        }
        catch (Throwable e) { return true; } // okuma hatasi = acik sayilir
    }

    /**
     * Bu surecte Java cokme kancasini kurar (veya degistirilmisse yeniden sarar).
     * @param nerede kurulum noktasi belirteci
     */
    static void kur(Context c, String nerede)
    {
        try
        {
            Thread.UncaughtExceptionHandler mevcut = Thread.getDefaultUncaughtExceptionHandler();
            // Returning early here stops the handler from wrapping itself and calling itself in a
            // chain.
            if (mevcut != null && mevcut == s_biz) return; // bizimki hala takili, dokunma
            // Holds the application context instead of whatever component called kur.
            Context uyg = (c.getApplicationContext() != null)
                          ? c.getApplicationContext() : c;
            Isleyici biz = new Isleyici(mevcut, uyg);
            // The new handler keeps the one it replaces in eski, so earlier handlers still run
            // after the crash record is written.
            Thread.setDefaultUncaughtExceptionHandler(biz);
            if (s_biz != null)
            {
                // Baskasi kancayi degistirmis - yeniden sardik
                s_yenidenSarma++;
                Log.w(TAG, "[mc3 java] isleyici degistirilmisti ("
                      + (mevcut != null ? mevcut.getClass().getName() : "yok")
                      + ") - yeniden saridi (" + nerede + ")");
            }
            else
            {
                Log.i(TAG, "[mc3 java] Java cokme isleyicisi kuruldu (" + nerede
                      + ", onceki "
                      + (mevcut != null ? mevcut.getClass().getName() : "yok") + ")");
            }
            s_biz = biz;
            s_nerede = nerede;
        }
        catch (Throwable e) { /* isleyici asla cokme uretmesin */ }
    }

    /** Varsayilan isleyici hala bizim kancamiz mi? */
    static boolean kurulu()
    {
        // False if kur never ran or if something has replaced the handler since.
        return s_biz != null && Thread.getDefaultUncaughtExceptionHandler() == s_biz;
    }

    /** O anki surec adi (API 28+); bilinmiyorsa "?". */
    static String surecAdi()
    {
        try
        {
            // Application.getProcessName exists only from API 28.
            if (Build.VERSION.SDK_INT >= 28) return Application.getProcessName();
        }
        catch (Throwable ignored) {}
        return "?";
    }

    /** Yuklu surumun surum kodu; okunamazsa -1. */
    static int surumKodu(Context c)
    {
        try
        {
            // Any failure, including a missing package entry, yields -1, so the crash header can
            // still be built.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        }
        catch (Throwable t) { return -1; }
    }

    private static final class Isleyici implements Thread.UncaughtExceptionHandler
    {
        final Thread.UncaughtExceptionHandler eski;
        final Context c;
        Isleyici(Thread.UncaughtExceptionHandler eski, Context c)
        { this.eski = eski; this.c = c; }

        @Override
        public void uncaughtException(Thread t, Throwable e)
        {
            try
            {
                // Cokme kaydi en fazla 6144 karakter olarak yazilir.
                StringWriter sw = new StringWriter();
                // The full stack trace, including causes, is collected as text before the header
                // is added.
                e.printStackTrace(new PrintWriter(sw));
                String dizge = "iplik=" + t.getName()
                          + " surum=" + surumKodu(c)
                          + " surec=" + surecAdi()
                          + " zaman=" + System.currentTimeMillis()
                          + " kurulum=" + s_nerede
                          + (s_yenidenSarma > 0 ? " yeniden_sarma=" + s_yenidenSarma : "")
                          + "\n" + sw.toString();
                // The cut counts characters, not bytes, so the UTF-8 file can be longer than 6144
                // bytes when non-ASCII text is present.
                if (dizge.length() > 6144) dizge = dizge.substring(0, 6144);
                File klasor = new File(c.getFilesDir(), "ko/.mobil");
                klasor.mkdirs();
                // The stream opens without append, so each crash overwrites the previous record
                // and only the latest one is kept.
                FileOutputStream fs = new FileOutputStream(
                        new File(klasor, "java_cokme.txt"));
                fs.write(dizge.getBytes("UTF-8"));
                fs.close();
            }
            catch (Throwable ignored) {}
            // With no earlier handler the process exits with status 2; the eski != this check
            // prevents recursion.
            if (eski != null && eski != this) eski.uncaughtException(t, e);
            else System.exit(2);
        }
    }
}
