/*
 * Checks KoRcKayit, which stores one string with an expiry time in ko_rc.dat under the no-backup
 * directory. oku returns the string while it is valid. An expired or altered record makes oku
 * return null and delete the file.
 */
package com.telvaria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class KoRcKayitTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dosya = new File(app.getNoBackupFilesDir(), "ko_rc.dat");

    @Test public void kayitOkunurVeSilinir()
    {
        // Expires one minute from now, so oku must still accept it.
        KoRcKayit.kaydet(app, "sunucu=3 jeton=abc", System.currentTimeMillis() + 60000L);
        assertEquals("sunucu=3 jeton=abc", KoRcKayit.oku(app));
        KoRcKayit.sil(app, "test");
        assertNull(KoRcKayit.oku(app));
        assertFalse(dosya.exists());
    }

    @Test public void suresiGecenKayitSilinir()
    {
        // The expiry is already one second in the past.
        KoRcKayit.kaydet(app, "eski", System.currentTimeMillis() - 1000L);
        assertNull(KoRcKayit.oku(app));
        assertFalse(dosya.exists());
    }

    @Test public void degistirilenKayitSilinir() throws Exception
    {
        // A fresh record is written on each pass, so every offset is tested on an intact file.
        for (int konum : new int[] { 11, 30 })   // bitis zamani, sifreli kisim
        {
            KoRcKayit.kaydet(app, "kayit", System.currentTimeMillis() + 60000L);
            assertEquals("kayit", KoRcKayit.oku(app));
            try (RandomAccessFile f = new RandomAccessFile(dosya, "rw"))
            {
                f.seek(konum);
                int b = f.read();
                f.seek(konum);
                // Flipping the lowest bit of one byte must be enough for the whole record to be
                // rejected.
                f.write(b ^ 1);
            }
            assertNull(KoRcKayit.oku(app));
            assertFalse(dosya.exists());
        }
    }
}
