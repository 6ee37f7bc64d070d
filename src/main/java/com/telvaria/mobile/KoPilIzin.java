/*
 * Asks once for exemption from battery optimization and, on devices where xiaomi() is true, shows
 * a settings hint dialog once, remembering which steps ran as bit flags in a small text settings
 * file. sor is the entry point: it returns early unless the activity is still live and both acik()
 * and KoArkaMod.acik() allow it. It then reads the flags with oku, and before each prompt it sets
 * that prompt's bit and saves it with yaz. At most one prompt opens per call, so when the system
 * request opens, the dialog waits for a later call. yaz rewrites the whole file but keeps its
 * unrelated lines.
 */
package com.telvaria.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.system.Os;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Pil kisitlamasi muafiyetini (REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) bir kez sorar;
 * Xiaomi/Redmi/POCO cihazlarda ayrica bir kez ayarlar bilgi penceresi gosterir.
 * Hangi adimin yapildigi ko/.mobil/tel_ayar_ek.txt icindeki "pil_izin" satirinda tutulur.
 * KO_GN1_PIL=0 ile kapatilabilir.
 */
final class KoPilIzin {

    private static final String TAG = "KO";

    /* tel_ayar_ek.txt icindeki bayrak satiri:
       bit0 (1)=pil kisitlamasi sorusu yapildi (ya da zaten muaftu); bit1 (2)=Xiaomi bilgisi gosterildi. */
    private static final String ANAHTAR = "pil_izin";
    /**
     * The stored number combines these bits: 1 means only the system request step has run, and 3
     * means both steps have run.
     */
    private static final int B_SORU = 1;
    private static final int B_XIAOMI = 2;

    /* KO_GN1_PIL ortam degiskeni '0' ile basliyorsa kapali; yoksa/bossa acik. */
    static boolean acik() {
        try {
            // The feature is off only when the value starts with '0', so "0" and "01" disable it
            // while "1" or an unset variable keep it on; any failure while reading the environment
            // also leaves it on.
            String deger = Os.getenv("KO_GN1_PIL");
            return deger == null || deger.length() == 0 || deger.charAt(0) != '0';
        } catch (Throwable t) {
            return true;
        }
    }

    /* Uretici ya da marka Xiaomi/Redmi/POCO ise true. */
    static boolean xiaomi() {
        // Lower-casing with Locale.ROOT keeps matching independent of the device language, for
        // example how "I" lower-cases under Turkish; missing fields become empty strings and never
        // match.
        String uretici = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(Locale.ROOT) : "";
        String marka = Build.BRAND != null ? Build.BRAND.toLowerCase(Locale.ROOT) : "";
        return uretici.contains("xiaomi") || marka.contains("xiaomi") ||
               marka.contains("redmi") || marka.contains("poco");
    }

    private static File dosya(Activity a) {
        // This path is relative to the app's private files directory, and the file can hold other
        // settings lines besides the flag line.
        return new File(a.getFilesDir(), "ko/.mobil/tel_ayar_ek.txt");
    }

    /**
     * Returns the number from the last "pil_izin <n>" line, or 0 when the file is absent,
     * unreadable or has no such line; a non-numeric value is skipped and the earlier result is
     * kept.
     */
    private static int oku(Activity a) {
        int sonuc = 0;
        try {
            File f = dosya(a);
            if (!f.exists()) return 0;
            BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.ISO_8859_1));
            try {
                String satir;
                while ((satir = br.readLine()) != null) {
                    // Splitting on any run of whitespace lets "pil_izin   3" parse; fields after
                    // the number are ignored.
                    String[] parca = satir.trim().split("\\s+");
                    if (parca.length >= 2 && parca[0].equals(ANAHTAR)) {
                        try { sonuc = Integer.parseInt(parca[1]); } catch (NumberFormatException ign) {}
                    }
                }
            } finally { br.close(); }
        } catch (Throwable t) {
            Log.w(TAG, "[gn1] tel_ayar_ek okunamadi: " + t);
        }
        return sonuc;
    }

    /**
     * Rewrites the file with every other non-blank line kept in order and one "pil_izin <deger>"
     * line appended last; errors are only logged, so after a failed write the step can be offered
     * again on a later call.
     */
    private static void yaz(Activity a, int deger) {
        try {
            File f = dosya(a);
            File dizin = f.getParentFile();
            if (dizin != null) dizin.mkdirs();
            ArrayList<String> satirlar = new ArrayList<String>();
            if (f.exists()) {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.ISO_8859_1));
                try {
                    String satir;
                    while ((satir = br.readLine()) != null) {
                        String temiz = satir.trim();
                        // Dropping old flag lines means repeated writes never pile up duplicates;
                        // blank lines are dropped too.
                        if (temiz.length() == 0 || temiz.startsWith(ANAHTAR + " ") || temiz.equals(ANAHTAR)) continue;
                        satirlar.add(satir);
                    }
                } finally { br.close(); }
            }
            satirlar.add(ANAHTAR + " " + deger);
            StringBuilder cikti = new StringBuilder();
            for (String s : satirlar) cikti.append(s).append('\n');
            /* Atomik yaz (gecici + rename) */
            File gecici = new File(f.getPath() + ".gn1");
            // Writing to a temporary file and then renaming it means an interrupted write leaves
            // the old file intact rather than half written.
            FileOutputStream fos = new FileOutputStream(gecici);
            try {
                fos.write(cikti.toString().getBytes(StandardCharsets.ISO_8859_1));
            } finally { fos.close(); }
            if (!gecici.renameTo(f)) {
                /* rename basarisizsa hedefi silip bir kez daha dene */
                f.delete();
                if (!gecici.renameTo(f)) Log.w(TAG, "[gn1] tel_ayar_ek yazilamadi (rename)");
            }
        } catch (Throwable t) {
            Log.w(TAG, "[gn1] tel_ayar_ek yazilamadi: " + t);
        }
    }

    /**
     * Any failure or a missing service counts as not exempt, so the system request is still
     * opened.
     */
    private static boolean muaf(Activity a) {
        try {
            PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(a.getPackageName());
        } catch (Throwable t) { return false; }
    }

    /**
     * Pil kisitlamasi muafiyetini en fazla bir kez sorar; Xiaomi cihazlarda ayrica
     * en fazla bir kez ayarlar bilgi penceresi gosterir.
     * true=muafiyet istegi ya da Xiaomi penceresi acildi, false=hicbiri acilmadi.
     */
    static boolean sor(Activity a) {
        // For a null or finishing activity nothing is shown and no flag is written, so the prompts
        // stay pending.
        if (a == null || a.isFinishing()) return false;
        if (!acik()) return false;
        if (!KoArkaMod.acik()) return false;
        int bayrak = oku(a);
        /* 1) Sistem pil kisitlamasi muafiyeti: cevap ne olursa olsun bir daha sorulmaz. */
        if ((bayrak & B_SORU) == 0) {
            // The bit is saved before the request launches, so the question is not repeated even
            // if the user declines, the launch throws, or the process dies in between.
            bayrak |= B_SORU;
            yaz(a, bayrak);
            // When the app is already exempt, no request opens and control falls through to step 2
            // in the same call.
            if (muaf(a)) {
                Log.i(TAG, "[gn1] pil kisitlamasi zaten yok - sorulmadi");
            } else {
                try {
                    Intent istek = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    istek.setData(Uri.parse("package:" + a.getPackageName()));
                    istek.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    a.startActivity(istek);
                    Log.i(TAG, "[gn1] pil kisitlamasi muafiyeti soruldu");
                    // Returning here defers the step-2 dialog to the next call, so the two prompts
                    // never stack.
                    return true;
                } catch (Throwable t) {
                    Log.w(TAG, "[gn1] pil sorusu acilamadi: " + t);
                }
            }
        }
        /* 2) Xiaomi bilgi penceresi: ayri bayrak (2), bir kez gosterilir. */
        if ((bayrak & B_XIAOMI) == 0 && xiaomi()) {
            yaz(a, bayrak | B_XIAOMI);
            try {
                new AlertDialog.Builder(a)
                    .setTitle("Background Mode")
                    .setMessage("Xiaomi phones may close the game while it is in the background.\n\n" +
                                "Open Settings, turn on Autostart and set Battery saver to \"No restrictions\".")
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        // ayarAc runs only when the user taps the positive button.
                        public void onClick(DialogInterface d, int w) { ayarAc(a); }
                    })
                    .setNegativeButton("Close", null)
                    .setCancelable(true)
                    .show();
                Log.i(TAG, "[gn1] Xiaomi bilgisi gosterildi");
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "[gn1] Xiaomi bilgisi gosterilemedi: " + t);
            }
        }
        return false;
    }

    /* Xiaomi penceresinin "Settings" butonu: once uygulama ayrinti ekranini acar;
       acilamazsa MIUI otomatik baslatma sayfasini dener. */
    private static void ayarAc(Activity a) {
        // The fallback runs only if this first startActivity throws, for example when no activity
        // handles the intent.
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + a.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            a.startActivity(i);
        } catch (Throwable t) {
            Log.w(TAG, "[gn1] uygulama ayarlari acilamadi: " + t);
            try {
                Intent i = new Intent();
                // This is an explicit component for a vendor autostart page; if it is absent too,
                // the failure is only logged.
                i.setComponent(new ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                a.startActivity(i);
            } catch (Throwable t2) {
                Log.w(TAG, "[gn1] otomatik baslatma sayfasi acilamadi: " + t2);
            }
        }
    }
}
