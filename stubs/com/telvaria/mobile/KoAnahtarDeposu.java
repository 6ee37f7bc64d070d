/*
 * STAND-IN for the device's key store: a small JCA provider named "AndroidKeyStore" that keeps
 * secret keys by alias in memory (KeyStore) and makes AES keys from a KeyGenParameterSpec
 * (KeyGenerator). Off a device there is no such provider; Kur installs this one before the app
 * starts, the way the platform does. The cipher itself stays the JVM's own AES/GCM.
 */
package com.telvaria.mobile;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KoAnahtarDeposu extends Provider
{
    /**
     * Keys live in a static in-memory map shared by every instance and lost when the JVM exits,
     * unlike the device key store, where keys persist across app runs.
     */
    private static final Map<String, Key> s_anahtarlar = new ConcurrentHashMap<>();

    public KoAnahtarDeposu()
    {
        super("AndroidKeyStore", "1.0", "cihaz anahtar deposu yerine");
        put("KeyStore.AndroidKeyStore", Depo.class.getName());
        put("KeyGenerator.AES", Uretici.class.getName());
    }

    /** Her calistirmada uygulama baslamadan saglayiciyi kurar. */
    public static final class Kur implements TestEnvironmentLifecyclePlugin
    {
        @Override public void onSetupApplicationState()
        {
            if (Security.getProvider("AndroidKeyStore") == null)
                Security.addProvider(new KoAnahtarDeposu());
        }
    }

    public static final class Depo extends KeyStoreSpi
    {
        @Override public Key engineGetKey(String ad, char[] sifre) { return s_anahtarlar.get(ad); }
        @Override public Certificate[] engineGetCertificateChain(String ad) { return null; }
        @Override public Certificate engineGetCertificate(String ad) { return null; }
        @Override public Date engineGetCreationDate(String ad) { return null; }
        @Override public void engineSetKeyEntry(String ad, Key k, char[] sifre, Certificate[] z) { s_anahtarlar.put(ad, k); }
        @Override public void engineSetKeyEntry(String ad, byte[] k, Certificate[] z) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String ad, Certificate s) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String ad) { s_anahtarlar.remove(ad); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(s_anahtarlar.keySet()); }
        @Override public boolean engineContainsAlias(String ad) { return s_anahtarlar.containsKey(ad); }
        @Override public int engineSize() { return s_anahtarlar.size(); }
        @Override public boolean engineIsKeyEntry(String ad) { return s_anahtarlar.containsKey(ad); }
        @Override public boolean engineIsCertificateEntry(String ad) { return false; }
        @Override public String engineGetCertificateAlias(Certificate s) { return null; }
        @Override public void engineStore(OutputStream o, char[] sifre) {}
        @Override public void engineLoad(InputStream i, char[] sifre) {}
    }

    /** KeyGenParameterSpec'in takma adi ve boyuyla AES anahtari uretip depoya koyar. */
    public static final class Uretici extends KeyGeneratorSpi
    {
        private String takma;
        private int boyut = 256;
        private SecureRandom rastgele = new SecureRandom();

        @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec gerekli"); }
        @Override protected void engineInit(int boy, SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec gerekli"); }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r)
        {
            try
            {
                // KeyGenParameterSpec bir Android sinifi: yansima ile okunur.
                takma = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int b = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (b > 0) boyut = b;
            }
            catch (ReflectiveOperationException e) { throw new IllegalArgumentException(e); }
            if (r != null) rastgele = r;
        }

        @Override protected SecretKey engineGenerateKey()
        {
            byte[] bayt = new byte[boyut / 8];
            rastgele.nextBytes(bayt);
            // The key is a plain SecretKeySpec whose getEncoded returns its bytes, unlike a device
            // key-store key, whose getEncoded gives null. The purposes and block modes in the spec
            // are not enforced here, as they are on a device.
            SecretKey k = new SecretKeySpec(bayt, "AES");
            s_anahtarlar.put(takma, k);
            return k;
        }
    }
}
