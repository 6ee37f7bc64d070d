/*
 * Checks app startup from the manifest, the remote config switch read by KoCokme.yeniYol, and the
 * crash handler installed by KoCokme.kur.
 */
package com.telvaria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KoUygulamaTest
{
    @Test public void uygulamaManifesttenCokmeIsleyicisiyleAcilir()
    {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof KoUygulama);
        assertTrue(KoCokme.kurulu());
        Intent ama = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(KoActivity.class.getName(), ama.getComponent().getClassName());
        // The launch intent resolves to KoActivity, and the activity stays open after setup.
        assertFalse(Robolectric.buildActivity(KoActivity.class, ama).setup().get().isFinishing());
    }

    @Test public void ayarDosyasiYalnizAndroidBolumundenOkunur() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        File f = new File(app.getFilesDir(), "ko/Mobil/tel_uzak.cfg");
        f.getParentFile().mkdirs();
        // The only setting sits under [ios] and is ignored, so yeniYol keeps its result of true.
        Files.write(f.toPath(), "[ios]\nortam.ko_mc3_java = 0\n".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(KoCokme.yeniYol(app));
        // The same key set to 0 before any section header takes effect, and the 1 under [ios] does
        // not override it.
        Files.write(f.toPath(), "ortam.ko_mc3_java = 0\n[ios]\nortam.ko_mc3_java = 1\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        assertFalse(KoCokme.yeniYol(app));
    }

    @Test public void yakalanmayanIstisnaKayitYazarVeOncekineDevreder() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        final Throwable[] gelen = new Throwable[1];
        Thread.UncaughtExceptionHandler onceki = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler takes the place of the previous one, so KoCokme.kur has something to
        // hand off to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> gelen[0] = e);
        try
        {
            KoCokme.kur(app, "test");
            Thread t = new Thread(() -> { throw new IllegalStateException("deneme cokmesi"); });
            t.start();
            t.join();
            String kayit = new String(Files.readAllBytes(
                    new File(app.getFilesDir(), "ko/.mobil/java_cokme.txt").toPath()), StandardCharsets.UTF_8);
            // The record begins with the thread line and includes the exception's class and
            // message. The same exception then reaches the earlier handler.
            assertTrue(kayit.startsWith("iplik="));
            assertTrue(kayit.contains("IllegalStateException: deneme cokmesi"));
            assertTrue(gelen[0] instanceof IllegalStateException);
        }
        finally { Thread.setDefaultUncaughtExceptionHandler(onceki); }
    }
}
