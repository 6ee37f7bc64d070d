/*
 * Keeps one reconnect string on the device, encrypted with AES/GCM under a key held in
 * AndroidKeyStore and stored in a file kept out of backup, and reads it back until its expiry
 * time. kaydet encrypts and writes, sil deletes, and oku decrypts. All three hand their disk and
 * key work to the single thread s_iplik, so they run one at a time in call order, and a read
 * submitted after a save sees that save's result. kaydet and sil return at once, while oku blocks
 * its caller for up to OKU_MS. On read, any record that is expired, malformed or fails
 * authentication is deleted.
 */
package com.telvaria.mobile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Reconnect kaydini cihazda tutar: noBackupFilesDir altinda, AndroidKeyStore icindeki
 * anahtarla AES/GCM sifreli. Dosya bicimi: "KRC1" + bitisMs (8 bayt) + IV (12 bayt) + sifreli veri;
 * bitisMs AAD olarak baglanir. Suresi gecmis ya da cozulemeyen kayit silinir.
 * Tum disk islemleri tek arka plan thread'inde yapilir.
 */
final class KoRcKayit {

    private static final String TAG      = "KO";
    private static final String DOSYA    = "ko_rc.dat";
    private static final String TAKMA    = "ko_rc_kayit";
    /** oku() sonucu en fazla bu kadar bekler. */
    private static final long   OKU_MS   = 2500L;
    /**
     * This is the fixed prefix of the additional authenticated data; changing it makes every
     * existing record fail to decrypt, after which the record is deleted.
     */
    private static final byte[] EK       = "KO2525.RcKayit.v1".getBytes(StandardCharsets.US_ASCII);

    /**
     * A single daemon thread runs tasks strictly one after another in submission order and does
     * not keep the process alive.
     */
    private static final ExecutorService s_iplik = Executors.newSingleThreadExecutor(
        new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ko-rc-kayit");
                t.setDaemon(true);
                return t;
            }
        });

    private static File Dosya(Context c) {
        // getNoBackupFilesDir keeps the file out of Android's automatic backup.
        return new File(c.getNoBackupFilesDir(), DOSYA);
    }

    /**
     * Returns the existing key stored under TAKMA; when there is none, it creates a 256-bit
     * AES-GCM key only if uret is true and otherwise returns null. Reading passes false, so a lost
     * key is reported as a failure instead of being replaced by a new key that could not decrypt
     * the file.
     */
    private static SecretKey Anahtar(boolean uret) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        Key k = ks.getKey(TAKMA, null);
        if (k instanceof SecretKey) return (SecretKey) k;
        if (!uret) return null;
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(TAKMA,
                   KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
               .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
               .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
               .setKeySize(256)
               .build());
        return kg.generateKey();
    }

    private static byte[] Ek(long bitisMs) {
        // The AAD is EK followed by bitisMs as 8 big-endian bytes; because the expiry is also
        // stored in clear in the header, editing it there breaks the GCM tag check.
        return ByteBuffer.allocate(EK.length + 8).put(EK).putLong(bitisMs).array();
    }

    /**
     * Reconnect kaydini sifreleyip yazar. bitisMs = kaydin son gecerlilik zamani.
     */
    static void kaydet(final Context c, final String kayit, final long bitisMs) {
        if (c == null || kayit == null || kayit.isEmpty()) return;
        s_iplik.execute(new Runnable() { public void run() {
            File hedef = Dosya(c);
            File gecici = new File(hedef.getPath() + ".gecici");
            try {
                SecretKey k = Anahtar(true);
                Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the cipher chooses one; it is read back after encryption and
                // must be the 12 bytes that oku expects at offset 12.
                ci.init(Cipher.ENCRYPT_MODE, k);
                ci.updateAAD(Ek(bitisMs));
                byte[] ctxt = ci.doFinal(kayit.getBytes(StandardCharsets.UTF_8));
                byte[] iv = ci.getIV();
                if (iv == null || iv.length != 12) return;
                // Layout: bytes 0-3 hold the magic, bytes 4-11 bitisMs, bytes 12-23 the IV, then
                // the ciphertext with its 16-byte tag; a 10-byte string gives 4+8+12+10+16 = 50
                // bytes.
                ByteBuffer o = ByteBuffer.allocate(4 + 8 + 12 + ctxt.length);
                o.put(new byte[]{'K', 'R', 'C', '1'}).putLong(bitisMs).put(iv).put(ctxt);
                FileOutputStream fos = new FileOutputStream(gecici);
                try {
                    fos.write(o.array());
                    // Syncing before the rename makes sure the bytes are on disk before the file
                    // takes the record's name.
                    fos.getFD().sync();
                } finally { fos.close(); }
                // The rename replaces the old record in one step; if it fails, the temporary file
                // is removed and the old record stays.
                if (!gecici.renameTo(hedef)) {
                    gecici.delete();
                    Log.w(TAG, "[mr1b] kayit yazilamadi (ad)");
                } else {
                    Log.i(TAG, "[mr1b] reconnect kaydi yazildi (sifreli, yedek disi; bitis "
                        + (bitisMs - System.currentTimeMillis()) / 60000L + " dk sonra)");
                }
            } catch (Exception e) {
                gecici.delete();
                Log.w(TAG, "[mr1b] kayit yazilamadi: " + e.getClass().getSimpleName());
            }
        }});
    }

    static void sil(final Context c, final String neden) {
        // Only the file is removed and the key stays; neden is used only in the log line.
        if (c == null) return;
        s_iplik.execute(new Runnable() { public void run() {
            File f = Dosya(c);
            if (f.exists()) {
                boolean tamam = f.delete();
                Log.i(TAG, "[mr1b] reconnect kaydi silindi (" + neden + ")"
                    + (tamam ? "" : " - SILINEMEDI"));
            }
        }});
    }

    /** Kaydi okur (2,5 sn zaman asimi); bozuk/eski/cozulemeyen kayit silinir. */
    static String oku(final Context c) {
        if (c == null) return null;
        Future<String> f = s_iplik.submit(new Callable<String>() {
            public String call() {
                File dosya = Dosya(c);
                if (!dosya.exists()) return null;
                try {
                    // At most 4096 bytes are read; a longer file is cut at that point, fails the
                    // tag check and is deleted.
                    int len = (int) Math.min(dosya.length(), 4096);
                    byte[] ham = new byte[len];
                    FileInputStream fis = new FileInputStream(dosya);
                    try {
                        int gelen = 0;
                        while (gelen < len) {
                            int n = fis.read(ham, gelen, len - gelen);
                            if (n <= 0) break;
                            gelen += n;
                        }
                    } finally { fis.close(); }
                    /* baslik (4 + 8 + 12) + en az GCM etiketi (16) */
                    if (len < 4 + 8 + 12 + 16
                            || ham[0] != 'K' || ham[1] != 'R' || ham[2] != 'C' || ham[3] != '1')
                        throw new Exception("bicim");
                    long bitisMs = ByteBuffer.wrap(ham, 4, 8).getLong();
                    // Expiry is checked before any key access, so an expired record is deleted
                    // without decrypting it.
                    if (System.currentTimeMillis() > bitisMs) {
                        dosya.delete();
                        Log.i(TAG, "[mr1b] reconnect kaydinin suresi gecmis (jeton + 12 saat) - silindi");
                        return null;
                    }
                    SecretKey k = Anahtar(false);
                    if (k == null) throw new Exception("anahtar yok");
                    Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
                    // The tag is 128 bits, and the IV is read from ham at offset 12 for 12 bytes,
                    // right after the 4-byte magic and the 8-byte expiry.
                    ci.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, ham, 12, 12));
                    ci.updateAAD(Ek(bitisMs));
                    // The ciphertext and tag start at offset 24; doFinal throws on a wrong key or
                    // on any altered byte or expiry, and the catch below then deletes the file.
                    byte[] acik = ci.doFinal(ham, 4 + 8 + 12, len - (4 + 8 + 12));
                    Log.i(TAG, "[mr1b] reconnect kaydi okundu");
                    return new String(acik, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    // Every failure, including the "bicim" and "anahtar yok" cases above, deletes
                    // the file, so a bad record is dropped rather than retried.
                    dosya.delete();
                    Log.w(TAG, "[mr1b] reconnect kaydi cozulemedi ("
                        + e.getClass().getSimpleName() + ") - silindi");
                    return null;
                }
            }});
        try {
            // On timeout the caller gets null, but the task keeps running on s_iplik and can still
            // return data or delete the file afterwards.
            return f.get(OKU_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.w(TAG, "[mr1b] reconnect kaydi okunamadi (zaman asimi)");
            return null;
        }
    }
}
