/*
 * Checks KoPilIzin.sor, which KoActivity.onResume calls, against the flag line "pil_izin" in
 * ko/.mobil/tel_ayar_ek.txt. With background mode on, the first resume either opens the battery
 * optimization request or, on Xiaomi, shows a dialog; it then writes the flag so later resumes do
 * nothing. With the mode off, nothing is started and no file is written.
 */
package com.telvaria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KoPilIzinTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The settings file KoPilIzin reads and rewrites.
     */
    private final File ayar = new File(app.getFilesDir(), "ko/.mobil/tel_ayar_ek.txt");

    @After public void modKapat() { KoArkaMod.koArkaMod(false); }

    private void muaf()
    {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    private String ayarlar() throws Exception
    {
        // The file is read as ISO-8859-1, so the comparison is byte for byte.
        return new String(Files.readAllBytes(ayar.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test public void muafiyetBirKezSorulur() throws Exception
    {
        ayar.getParentFile().mkdirs();
        // The file already holds an unrelated line and the flag at 0, so the app must ask.
        Files.write(ayar.toPath(), "ses 2\npil_izin 0\n".getBytes(StandardCharsets.ISO_8859_1));
        KoArkaMod.koArkaMod(true);
        ActivityController<KoActivity> ac = Robolectric.buildActivity(KoActivity.class).setup();
        // The request was started during setup, by the onResume that setup runs.
        Intent istek = shadowOf(ac.get()).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", istek.getAction());
        assertEquals("package:com.telvaria.mobile", istek.getDataString());
        assertTrue((istek.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
        // Only the flag line changes, from 0 to 1; the "ses 2" line is kept.
        assertEquals("ses 2\npil_izin 1\n", ayarlar());
        // A second resume sees flag 1 and starts nothing.
        ac.pause().resume();
        assertNull(shadowOf(ac.get()).getNextStartedActivity());
    }

    @Test public void muafsaSorulmazBayrakYazilir() throws Exception
    {
        muaf();
        KoArkaMod.koArkaMod(true);
        KoActivity a = Robolectric.buildActivity(KoActivity.class).setup().get();
        assertNull(shadowOf(a).getNextStartedActivity());
        // An app that is already exempt is not asked, but flag 1 is still written, creating the
        // file.
        assertEquals("pil_izin 1\n", ayarlar());
    }

    @Test public void xiaomiPenceresiBirKezGosterilir() throws Exception
    {
        muaf();
        // On Xiaomi a dialog is shown even though the app is exempt, and the flag becomes 3.
        ShadowBuild.setManufacturer("Xiaomi");
        KoArkaMod.koArkaMod(true);
        ActivityController<KoActivity> ac = Robolectric.buildActivity(KoActivity.class).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("pil_izin 3\n", ayarlar());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ayarlarSayfasi = shadowOf(ac.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ayarlarSayfasi.getAction());
        assertEquals("package:com.telvaria.mobile", ayarlarSayfasi.getDataString());
        // Clearing the last dialog means a null below proves the second resume showed none.
        ShadowAlertDialog.reset();
        ac.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void modKapaliykenBirSeyYapilmaz()
    {
        KoActivity a = Robolectric.buildActivity(KoActivity.class).setup().get();
        assertNull(shadowOf(a).getNextStartedActivity());
        // With the mode off, onResume does not even create the settings file.
        assertFalse(ayar.exists());
    }
}
