package com.telvaria.mobile;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Locale;

/**
 * Arka plan modu: acikken KoArkaServis kendi bildirimini gosterir ve kilidi suresiz tutar.
 * Durumu motor yazar; bildirimin Genie dugmesinin yayini buraya gelir.
 */
public class KoArkaMod extends BroadcastReceiver
{
    private static final String TAG = "KO";
    private static final String GENIE = "com.telvaria.mobile.AP1_GENIE";

    private static volatile boolean s_acik = false;
    // Motorun yazdigi durum
    static volatile String s_ad = "";          // karakter adi
    static volatile int s_bagli = 0;           // 0 = baglanti yok
    static volatile long s_baslangic = 0L;     // modun basladigi an (ms)
    static volatile boolean s_genie = false;   // Genie acik mi (motor okur)

    /** Motorun girisi: arka plan modunu acar ya da kapatir. */
    public static void koArkaMod(boolean ac)
    {
        if (ac && !s_acik) s_baslangic = System.currentTimeMillis();
        s_acik = ac;
        Log.i(TAG, "[ap1] arka plan modu " + (ac ? "acik" : "kapali"));
    }

    static boolean acik() { return s_acik; }

    static boolean tr() { return Locale.getDefault().getLanguage().equals("tr"); }

    static String devamYazi()
    {
        return tr() ? "Bağlı – oyun sürüyor" : "Connected – game running";
    }

    static String genieYazi(boolean g)
    {
        if (tr()) return g ? "Genie: açık" : "Genie: kapalı";
        return g ? "Genie: on" : "Genie: off";
    }

    /** Bu sinifa gelen, degismez bir yayin PendingIntent'i. */
    static PendingIntent yayin(Context c, String eylem, int kod)
    {
        Intent i = new Intent(eylem).setClass(c, KoArkaMod.class);
        return PendingIntent.getBroadcast(c, kod, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override public void onReceive(Context c, Intent i)
    {
        if (i == null || !GENIE.equals(i.getAction())) return;
        s_genie = !s_genie;
        Log.i(TAG, "[ap1] Genie " + (s_genie ? "acik" : "kapali"));
        KoArkaServis.guncelle(c);
    }

    /** Arka plan modundan cikar ve servisi durdurur. */
    static void cikisIste(Context c, String neden)
    {
        Log.i(TAG, "[ap1] arka plan modundan cikis (" + neden + ")");
        koArkaMod(false);
        KoArkaServis.durdur(c);
    }
}
