/*
 * Runs a foreground service that keeps the process alive with an ongoing notification and a
 * partial wake lock while the main window is in the background or closed. Callers use the static
 * baslat and durdur, which share a counter and two flags under KILIT so that a stop requested
 * before onStartCommand has finished is held back and applied afterwards. onStartCommand builds
 * either the plain notification or, when KoArkaMod reports the mode as on, the richer one from
 * modBildirim, then records the live instance in s_ornek. guncelle and uzat act on that instance,
 * and onDestroy clears it and resets the shared state.
 */
package com.telvaria.mobile;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.Locale;

/**
 * Ana pencere arkada veya kapaliyken oyun agi icin on plan servisi.
 */
public class KoArkaServis extends Service
{
    private static final String KANAL = "ko_arka";
    private static final String KANAL_MOD = "ko_arka_mod";
    /**
     * The same id is passed to startForeground and to notify in guncelle, so a rebuilt
     * notification replaces the foreground one instead of adding a second.
     */
    private static final int BILDIRIM = 7301;
    /**
     * Action set on the intent behind the notification's close button; onStartCommand checks for
     * it before any other work.
     */
    private static final String KAPAT = "com.telvaria.mobile.KAPAT";
    private static final String TAG = "KO";

    /**
     * Created at most once per service instance, in onStartCommand, and released in onDestroy.
     */
    private PowerManager.WakeLock kilit = null;
    /**
     * Read again from KoArkaMod.acik() on every normal onStartCommand; it picks the notification,
     * the foreground service type, whether the wake lock has a timeout, and what the close button
     * does.
     */
    private boolean modda = false; // kalici mod acikken servis

    // Baslatma/durdurma yarisi kilidi: baslatma bitmeden durdurma
    // istenirse durdurma bekletilir ve baslatma bitince uygulanir.
    private static final Object KILIT = new Object();
    /**
     * These three are read and written only under KILIT; s_bekleyen above zero always comes with
     * s_calisiyor set.
     */
    private static boolean s_calisiyor = false;   // startService cagrildi ya da suruyor
    private static int s_bekleyen = 0;            // onStartCommand'e gelmemis baslatma sayisi
    private static boolean s_durIste = false;     // baslatma biterken durdurulsun

    /** Arka planda servisi baslatir. sinirMs: WakeLock suresi (ms, +60 sn);
     *  0 ise 6 saat. */
    static void baslat(Context c, int sinirMs) {
        synchronized (KILIT) {
            // In this case no intent is sent, so the new sinirMs is not applied; uzat is the way
            // to change the timeout of the running instance.
            if (s_calisiyor) { s_durIste = false; return; } // zaten suruyor: bekleyen durdurmayi iptal et
            s_calisiyor = true;
            s_bekleyen++;
            s_durIste = false;
        }
        try {
            Intent i = new Intent(c, KoArkaServis.class);
            i.putExtra("sinir_ms", sinirMs);
            // From API 26 a service started this way must call startForeground soon, which
            // onStartCommand does on its success path.
            if (Build.VERSION.SDK_INT >= 26)
                c.startForegroundService(i);
            else
                c.startService(i);
        } catch (Exception ex) {
            synchronized (KILIT) {
                // The start never reached the service, so undo the count taken above; the running
                // flag is cleared only if no other start is still pending.
                if (s_bekleyen > 0) s_bekleyen--;
                if (s_bekleyen == 0) s_calisiyor = false;
            }
            Log.w(TAG, "[arka] servis baslamadi: " + ex);
        }
    }

    /** Servisi durdurur; baslatma hala suruyorsa durdurmayi bekletir. */
    static void durdur(Context c) {
        synchronized (KILIT) {
            // Nothing was started, or a stop has already gone through, so there is nothing to
            // stop.
            if (!s_calisiyor) return;
            if (s_bekleyen > 0) {
                // Baslatma hala suruyor; durdurma bitimde uygulanir.
                s_durIste = true;
                Log.i(TAG, "[ky1 272] durdurma bekletildi (baslatma suruyor)");
                return;
            }
            s_calisiyor = false;
            s_durIste = false;
        }
        // onDestroy resets the same flags again once the system actually tears the service down.
        try { c.stopService(new Intent(c, KoArkaServis.class)); } catch (Exception ignored) {}
    }

    /** Bir baslatma isini bitirdi (basari veya hata); sayaci dusur, bekleyen durdurma
     *  varsa simdi uygulanabilir mi bildir. */
    private boolean baslatmaBitti() {
        synchronized (KILIT) {
            // Example: baslat raises s_bekleyen to 1, durdur then sets s_durIste, and this call
            // drops the count to 0 and returns true, so onStartCommand stops the service at once.
            if (s_bekleyen > 0) s_bekleyen--;
            if (s_durIste && s_bekleyen == 0) {
                s_durIste = false;
                s_calisiyor = false;
                return true;
            }
            return false;
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Bildirimin "Kapat" dugmesi oyunu tamamen kapatir.
        if (intent != null && KAPAT.equals(intent.getAction())) {
            // This path does not touch the start counter, because the intent comes from the
            // notification button rather than from baslat.
            if (modda) {
                // Modda "Kapat" yalniz arka plan modundan cikisi ister.
                KoArkaMod.cikisIste(this, "bildirim Kapat");
                return START_NOT_STICKY;
            }
            Log.i(TAG, "[ad3 92] bildirimden Kapat");
            // Tasks are removed and the service stopped before the full shutdown call, so nothing
            // is left in the recents list.
            gorevleriKaldir(); // uygulamanin gorevlerini listeden sil
            stopSelf();
            KoActivity.koTamKapat(this, "bildirim Kapat");
            return START_NOT_STICKY;
        }
        int sinir = 600000;
        // 600000 ms is also used when the system delivers a null intent or the extra is missing.
        if (intent != null) sinir = intent.getIntExtra("sinir_ms", 600000);
        modda = KoArkaMod.acik();
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists with the same id does not make a duplicate,
            // so repeating this on every start is harmless.
            if (Build.VERSION.SDK_INT >= 26 && nm != null) {
                NotificationChannel k = new NotificationChannel(
                        KANAL, "Oyun baglantisi",
                        NotificationManager.IMPORTANCE_LOW);
                k.setShowBadge(false);
                nm.createNotificationChannel(k);
            }
            // Bildirime dokunulunca ana activity acilir.
            Intent ama = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent pi = null;
            if (ama != null)
                pi = PendingIntent.getActivity(this, 0, ama,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                    ? new Notification.Builder(this, KANAL)
                    : new Notification.Builder(this);
            b.setContentTitle("TelvaRia")
             .setContentText("Karakteriniz oyunda, baglanti acik")
             .setSmallIcon(getApplicationInfo().icon)
             .setOngoing(true);
            if (pi != null) b.setContentIntent(pi);
            // koDuzelt92 aciksa bildirimde "Kapat" dugmesi.
            if (KoActivity.koDuzelt92()) {
                // Request code 1 and an explicit action keep this service PendingIntent apart from
                // the activity one built with code 0.
                PendingIntent ps = PendingIntent.getService(this, 1,
                        new Intent(this, KoArkaServis.class).setAction(KAPAT),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE);
                String dil = Locale.getDefault().getLanguage();
                b.addAction(0, dil.equals("tr") ? "Kapat" : "Close", ps);
            }
            // Kalici modda ayri bildirim kullanilir.
            Notification n = modda ? modBildirim(pi) : b.build();
            // The type passed here must match the types the manifest declares for this service, or
            // startForeground throws and the catch below runs.
            if (Build.VERSION.SDK_INT >= 34) {
                // API 34+: on plan servis tipi verilir (modda specialUse, degilse dataSync).
                int tip = modda
                        ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                        : android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                startForeground(BILDIRIM, n, tip);
            } else {
                startForeground(BILDIRIM, n);
            }
            PowerManager pm = (PowerManager)
                    getSystemService(POWER_SERVICE);
            // Modda suresiz kilit; degilse sinir + 60 sn (sinir 0 ise 6 saat).
            if (pm != null && kilit == null) {
                kilit = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "ko:arka");
                // Without reference counting, repeated acquire calls from uzat do not stack, and
                // the single release in onDestroy frees the lock.
                kilit.setReferenceCounted(false);
                if (modda) kilit.acquire();
                else kilit.acquire(sinir > 0 ? sinir + 60000L : 6 * 60 * 60 * 1000L);
            }
            // Set only after a successful setup, so guncelle and uzat do nothing until the service
            // is fully up.
            s_ornek = this;
            Log.i(TAG, "[arka] servis acik (sinir " + sinir + " ms)");
        } catch (Exception ex) {
            Log.w(TAG, "[arka] servis kurulamadi: " + ex);
            // Hata yolunu da baslatma bitimi say.
            baslatmaBitti();
            // The running flag is forced off even if other starts are still counted; onDestroy
            // after stopSelf then clears the rest.
            synchronized (KILIT) { s_calisiyor = false; }
            stopSelf();
            return START_NOT_STICKY;
        }
        // Baslatma bitti; bekletilen durdurma varsa simdi uygula.
        if (baslatmaBitti()) {
            Log.i(TAG, "[ky1 272] bekletilen durdurma uygulandi");
            stopSelf();
            return START_NOT_STICKY;
        }
        // NOT_STICKY: sistem servisi kendiliginden yeniden baslatmasin.
        return START_NOT_STICKY;
    }

    /** Kalici moddaki bildirim: sessiz kanal, "In background" altbasligi,
     *  kronometre, baglanti durumu yazisi; dokunma uygulamayi acar, yaninda
     *  Genie ve "Kapat" dugmeleri bulunur. */
    private Notification modBildirim(PendingIntent pi) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when it is missing, so importance and sound settings are
        // fixed the first time it is made.
        if (Build.VERSION.SDK_INT >= 26 && nm != null
                && nm.getNotificationChannel(KANAL_MOD) == null) {
            NotificationChannel k = new NotificationChannel(KANAL_MOD,
                    KoArkaMod.tr() ? "Arka plan modu" : "Background mode",
                    NotificationManager.IMPORTANCE_DEFAULT);
            k.setSound(null, null);
            k.enableVibration(false);
            k.setShowBadge(false);
            k.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(k);
        }
        boolean tr = KoArkaMod.tr();
        String ad = KoArkaMod.s_ad == null ? "" : KoArkaMod.s_ad;
        int bagli = KoArkaMod.s_bagli;
        // bagli equal to 0 selects the reconnecting text; any other value uses
        // KoArkaMod.devamYazi().
        String durum = (bagli == 0)
                ? (tr ? "Bağlantı koptu – yeniden bağlanılıyor"
                      : "Disconnected – reconnecting")
                : KoArkaMod.devamYazi();
        long bas = KoArkaMod.s_baslangic;
        // With no recorded start time the chronometer counts from the moment this notification is
        // built.
        if (bas == 0L) bas = System.currentTimeMillis();

        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, KANAL_MOD)
                : new Notification.Builder(this);
        b.setContentTitle("TelvaRia")
         .setContentText(ad.length() > 0 ? ad + " · " + durum : durum)
         .setStyle(new Notification.BigTextStyle().bigText(ad.length() > 0 ? (ad + "\n" + durum) : durum))
         .setSubText(tr ? "Arka planda" : "In background")
         .setSmallIcon(getApplicationInfo().icon)
         .setOngoing(true)
         .setOnlyAlertOnce(true)             // yeniden cizimde ayni sesi/titremeyi calma
         .setShowWhen(true)
         .setWhen(bas)
         .setUsesChronometer(true)            // gecen sureyi gosterir
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setCategory(Notification.CATEGORY_SERVICE);
        if (pi != null) b.setContentIntent(pi); // dokunma: on plana don
        b.addAction(0, KoArkaMod.genieYazi(KoArkaMod.s_genie),
                KoArkaMod.yayin(this, "com.telvaria.mobile.AP1_GENIE", 12));
        // Same KAPAT intent as the plain notification; since modda is true here, onStartCommand
        // passes it to KoArkaMod.cikisIste instead of shutting the app down.
        PendingIntent ps = PendingIntent.getService(this, 1,
                new Intent(this, KoArkaServis.class).setAction(KAPAT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.addAction(0, tr ? "Kapat" : "Close", ps);
        return b.build();
    }

    /** Aktif servisin bildirimini yeniden kurar; servis modda degilse dokunmaz. */
    static void guncelle(Context c) {
        // Reads the volatile reference once, so a concurrent onDestroy cannot null it between the
        // check and its use.
        final KoArkaServis s = s_ornek;
        if (s == null || !s.modda) return;
        try {
            Intent ama = s.getPackageManager().getLaunchIntentForPackage(s.getPackageName());
            PendingIntent pi = ama == null ? null
                    : PendingIntent.getActivity(s, 0, ama,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager nm = (NotificationManager)
                    s.getSystemService(NOTIFICATION_SERVICE);
            // notify with BILDIRIM replaces the foreground notification in place; setOnlyAlertOnce
            // keeps repeated updates silent.
            if (nm != null) nm.notify(BILDIRIM, s.modBildirim(pi));
        } catch (Exception ex) {
            Log.w(TAG, "[ap1] bildirim yenilenemedi: " + ex);
        }
    }

    /** Aktif servisin WakeLock'unu uzatir: modda suresiz; degilse
     *  sinirMs + 60 sn (sinirMs 0 ise 6 saat). */
    static void uzat(int sinirMs) {
        KoArkaServis s = s_ornek;
        if (s == null) return;
        try {
            // Holds the instance monitor while reading kilit and acquiring it.
            synchronized (s) {
                PowerManager.WakeLock k = s.kilit;
                if (k != null && s.modda) {
                    // Modda kilit suresiz tutulur.
                    k.acquire();
                    Log.i(TAG, "[ap1] arka plan kilidi suresiz");
                } else if (k != null) {
                    // acquire on a non-reference-counted lock that is already held replaces its
                    // timeout; for example, sinirMs 30000 makes it expire 90 seconds from now.
                    k.acquire(sinirMs > 0 ? sinirMs + 60000L : 6 * 60 * 60 * 1000L);
                    Log.i(TAG, "[mr1] arka plan kilidi uzatildi ("
                            + (sinirMs > 0 ? (sinirMs / 1000) + " sn" : "6 saat") + ")");
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "[mr1] kilit uzatilamadi: " + ex);
        }
    }

    // Su an calisan servis ornegi (yoksa null)
    private static volatile KoArkaServis s_ornek = null;

    /* Android 14+: servis suresi dolunca cagrilir; servisi durdur. */
    @Override public void onTimeout(int startId) {
        // On newer Android releases the system calls this when a time-limited foreground service
        // type has run for its allowed time; stopping here leads to onDestroy.
        Log.i(TAG, "[arka] servis sure asimi");
        stopSelf();
    }

    // Gorev listesinden kaldirilinca servis durur; koDuzelt92 aciksa
    // uygulama da tamamen kapatilir.
    @Override public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "[ad3 92] gorev listesinden kaldirildi");
        // The service always stops; the full app shutdown happens only when
        // KoActivity.koDuzelt92() is true.
        stopSelf();
        if (KoActivity.koDuzelt92()) {
            KoActivity.koTamKapat(this, "gorev listesinden kaldirildi");
        }
        super.onTaskRemoved(rootIntent);
    }

    /** Uygulamanin kendi gorevlerini listeden siler. */
    private void gorevleriKaldir() {
        try {
            ActivityManager am = (ActivityManager)
                    getSystemService(ACTIVITY_SERVICE);
            if (am != null)
                for (ActivityManager.AppTask t : am.getAppTasks())
                    t.finishAndRemoveTask();
        } catch (Exception ignored) {}
    }

    @Override public void onDestroy() {
        // Cleared only when it still points to this instance, so a newer instance that has already
        // registered is not wiped.
        if (s_ornek == this) s_ornek = null;
        try {
            // Released only when held; a timed lock may already have expired, and releasing it
            // again would throw.
            if (kilit != null && kilit.isHeld()) kilit.release();
        } catch (Exception ignored) {}
        kilit = null;
        // true also removes the ongoing notification.
        try { stopForeground(true); } catch (Exception ignored) {}
        // Baslatma/durdurma durumunu sifirla.
        synchronized (KILIT) { s_calisiyor = false; s_bekleyen = 0; s_durIste = false; }
        Log.i(TAG, "[arka] servis kapandi");
        super.onDestroy();
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    @Override public IBinder onBind(Intent intent) { return null; } // baglanilabilir servis degil
}
