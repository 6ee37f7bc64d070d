package com.telvaria.mobile;

import android.app.Activity;
import android.content.Context;
import android.os.Process;
import android.system.Os;
import android.util.Log;

/**
 * Oyunun ana penceresi. Arkaya gidince KoArkaServis'i baslatir, geri gelince durdurur;
 * oyunu tamamen kapatma yolu da buradadir.
 */
public class KoActivity extends Activity
{
    private static final String TAG = "KO";

    // Su an acik ana pencere (yoksa null)
    private static volatile KoActivity s_canli = null;

    /* KO_AD3_92 ortam degiskeni '0' ile basliyorsa kapali; yoksa/bossa acik. */
    static boolean koDuzelt92()
    {
        try
        {
            String deger = Os.getenv("KO_AD3_92");
            return deger == null || deger.length() == 0 || deger.charAt(0) != '0';
        }
        catch (Throwable t) { return true; }
    }

    /** Oyunu tamamen kapatir: servis durur, pencere gorevi ile kalkar, surec biter. */
    static void koTamKapat(Context c, String neden)
    {
        Log.i(TAG, "[ad3 92] oyun tamamen kapatiliyor (" + neden + ")");
        KoArkaServis.durdur(c);
        KoActivity a = s_canli;
        if (a != null) a.finishAndRemoveTask();
        Process.killProcess(Process.myPid());
    }

    @Override protected void onStart()
    {
        super.onStart();
        s_canli = this;
        KoArkaServis.durdur(this);
    }

    @Override protected void onResume()
    {
        super.onResume();
        KoPilIzin.sor(this);
    }

    @Override protected void onStop()
    {
        // Pencere arkada: oyun agi on plan servisiyle surer.
        KoArkaServis.baslat(this, 600000);
        super.onStop();
    }

    @Override protected void onDestroy()
    {
        if (s_canli == this) s_canli = null;
        super.onDestroy();
    }
}
