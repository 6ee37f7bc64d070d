/*
 * Checks KoArkaServis, the service KoActivity.onStop asks for, under Robolectric. Each test puts
 * the window in the background, feeds the recorded start request to a service it builds itself,
 * and reads back the foreground notification. It then checks the wake lock by moving the main
 * looper clock forward, and presses notification buttons by routing their PendingIntents. The
 * tests cover normal mode, background mode (KoArkaMod), full shutdown, task removal and extending
 * the lock.
 */
package com.telvaria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KoArkaServisTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<KoActivity> pencere;
    private ServiceController<KoArkaServis> servis;

    /**
     * Background mode lives in static fields of KoArkaMod, so it is switched off after every test,
     * and the service is destroyed so the next test starts with a fresh one.
     */
    @After public void kapat()
    {
        KoArkaMod.koArkaMod(false);
        if (servis != null) servis.destroy();
    }

    /** Pencere arkaya gider; Android'in yapacagi gibi istenen servis calistirilir. */
    private Notification arkayaGit()
    {
        // setup runs create, start and resume; pause and stop then reach KoActivity.onStop, which
        // asks for KoArkaServis with a 600000 ms lock time.
        pencere = Robolectric.buildActivity(KoActivity.class).setup();
        pencere.pause().stop();
        // Robolectric only records startService calls, so the recorded intent is handed to a
        // hand-built service, whose first startCommand posts the foreground notification.
        Intent istek = shadowOf(app).getNextStartedService();
        assertEquals(KoArkaServis.class.getName(), istek.getComponent().getClassName());
        servis = Robolectric.buildService(KoArkaServis.class, istek).create().startCommand(0, 1);
        return shadowOf(servis.get()).getLastForegroundNotification();
    }

    private void dugme(Notification n, int sira) throws Exception
    {
        // A button aimed at the service is delivered through startCommand, because this hand-built
        // service does not receive intents sent by the system; any other button is sent as a
        // broadcast, and idling the main looper lets the receiver and its follow-up work run.
        Intent i = shadowOf(n.actions[sira].actionIntent).getSavedIntent();
        if (i.getComponent().getClassName().equals(KoArkaServis.class.getName()))
            servis.withIntent(i).startCommand(0, 2);
        else
            n.actions[sira].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String yazi(Notification n)
    {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static boolean kilitSonra(long sn)
    {
        // Advances the shared main looper clock, so calls add up: kilitSonra(600) then
        // kilitSonra(61) checks the lock at 600 s and then at 661 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sn));
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    @Test public void pencereArkadaykenServisOnPlanda()
    {
        Notification n = arkayaGit();
        assertEquals("TelvaRia", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Karakteriniz oyunda, baglanti acik", yazi(n));
        assertEquals(KoActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Close", n.actions[0].title.toString());
        // Held at 600 s and released by 661 s, which brackets the 600000 ms passed in onStop.
        assertTrue(kilitSonra(600));
        assertFalse(kilitSonra(61));
        // restart runs onStart, which calls KoArkaServis.durdur, and that shows up as a recorded
        // stopService.
        pencere.restart();
        assertEquals(KoArkaServis.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void baslamadanGelenDurdurmaBekletilir()
    {
        pencere = Robolectric.buildActivity(KoActivity.class).setup();
        // The window comes back before the requested service has run at all.
        pencere.pause().stop().restart();
        // No stopService is recorded here; the stop is instead honoured once the service starts,
        // and its first command makes it stop itself.
        assertNull(shadowOf(app).getNextStoppedService());
        servis = Robolectric.buildService(KoArkaServis.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(shadowOf(servis.get()).isStoppedBySelf());
    }

    @Test public void bildirimKapatOyunuKapatir() throws Exception
    {
        // In normal mode button 0 is Close, which ends in KoActivity.koTamKapat: the window
        // finishes with its task and the process kill is recorded by ShadowProcess.
        dugme(arkayaGit(), 0);
        assertTrue(pencere.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test public void gorevKaldirilincaOyunKapanir()
    {
        arkayaGit();
        // Simulates the user swiping the task away from recents.
        servis.get().onTaskRemoved(null);
        assertTrue(shadowOf(servis.get()).isStoppedBySelf());
        assertTrue(pencere.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test public void arkaPlanModuBildirimi() throws Exception
    {
        // The state is set before going to the background, so the first notification already
        // reflects it; Robolectric's default locale is English, which selects the English texts.
        KoArkaMod.koArkaMod(true);
        KoArkaMod.s_ad = "Arda";
        KoArkaMod.s_bagli = 1;
        KoArkaMod.s_genie = false;
        Notification n = arkayaGit();
        assertEquals("Arda · Connected – game running", yazi(n));
        assertEquals("In background", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // The chronometer counts from the moment background mode was switched on.
        assertEquals(KoArkaMod.s_baslangic, n.when);
        assertEquals("Genie: off", n.actions[0].title.toString());
        assertEquals("Close", n.actions[1].title.toString());
        // In background mode the lock outlives the 600 s limit; here it is still held after 7
        // hours.
        assertTrue(kilitSonra(7 * 3600));

        KoArkaMod.s_bagli = 0;
        // guncelle reposts the notification under id 7301, which is why the test reads that id
        // back.
        KoArkaServis.guncelle(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification yeni = shadowOf(nm).getNotification(7301);
        assertEquals("Arda · Disconnected – reconnecting", yazi(yeni));

        // The Genie button is a broadcast to KoArkaMod, which flips s_genie and calls guncelle.
        // The older notification's intents are still used here and still work.
        dugme(yeni, 0);
        assertTrue(KoArkaMod.s_genie);
        assertEquals("Genie: on", shadowOf(nm).getNotification(7301).actions[0].title.toString());

        // In background mode, Close only leaves the mode and stops the service; unlike the
        // normal-mode Close, the window and the process stay.
        dugme(yeni, 1);
        assertFalse(KoArkaMod.acik());
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(pencere.get().isFinishing());
    }

    @Test public void uzatKilidiYeniler()
    {
        arkayaGit();
        assertTrue(kilitSonra(600));
        // uzat restarts the timer from the current clock: another 600 s held, released within 61 s
        // after that.
        KoArkaServis.uzat(600000);
        assertTrue(kilitSonra(600));
        assertFalse(kilitSonra(61));
    }
}
