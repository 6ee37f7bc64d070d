/*
 * Drives KoSoket.koWsAc the way the engine does, against the local KoOyunSunucusu. The test keeps
 * one end of a socket pair; the other end's fd is handed to the bridge. The return codes checked
 * are 0 on success, 1 when the token endpoint fails, 2 when the handshake's accept key is wrong
 * and 3 when the handshake is refused with 403. Tokens are cached across calls until
 * koBelirtecUnut.
 */
package com.telvaria.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class KoSoketTest
{
    private KoOyunSunucusu sunucu;
    private Socket motor;

    @Before public void ac() throws Exception
    {
        sunucu = new KoOyunSunucusu();
        sunucu.ac();
    }

    @After public void kapat() throws Exception
    {
        // The token cache is static, so it is cleared after each test to keep later tests from
        // reusing it.
        KoSoket.koBelirtecUnut();
        sunucu.kapat();
    }

    /** Motorun yaptigi gibi: soket ciftinin bir ucunun fd'si koWsAc'a verilir. */
    private int wsAc(String wsUrl, String belirtecYolu) throws Exception
    {
        int[] fd = new int[1];
        // The returned socket plays the engine, and fd[0] is the other end, now owned by koWsAc.
        motor = KoBaslat.soketCifti(fd);
        // A stuck read fails after 10 s instead of hanging the run.
        motor.setSoTimeout(10000);
        return KoSoket.koWsAc(fd[0], wsUrl, sunucu.belirtecUrl(belirtecYolu),
                "http://127.0.0.1", "", "KoSoketTest");
    }

    private static boolean logVar(String parca) throws InterruptedException
    {
        // Polls for up to 250 × 20 ms = 5 s, because the bridge logs from its own threads.
        for (int i = 0; i < 250; i++, Thread.sleep(20))
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("KO"))
                if (l.msg.contains(parca)) return true;
        return false;
    }

    @Test public void baytlarIkiYondeTasinirSunucuKapatincaKopruBiter() throws Exception
    {
        assertEquals(0, wsAc(sunucu.wsUrl(), "/belirtec"));
        byte[] giden = new byte[300];
        // A fixed seed keeps the 300 bytes the same on every run.
        new Random(7).nextBytes(giden);
        byte[] yanki = new byte[giden.length];
        motor.getOutputStream().write(giden);
        new DataInputStream(motor.getInputStream()).readFully(yanki);
        assertArrayEquals(giden, yanki);
        sunucu.baglantilariKapat();
        // The server closing the connection must end the bridge, and the log reports the close
        // code and the 300 bytes received.
        assertTrue(logVar("/oyun kapandi (sunucu kapatti kod=1000) gelen=300"));
    }

    @Test public void belirtecUcu404IseHemen1Verir() throws Exception
    {
        // A 404 from the token URL gives 1 after exactly one request, with no retry.
        assertEquals(1, wsAc(sunucu.wsUrl(), "/yok"));
        assertEquals(1, sunucu.istekSayisi());
    }

    @Test public void elSikisma403Ise3VerirSonrakiYeniBelirtecAlir() throws Exception
    {
        assertEquals(0, wsAc(sunucu.wsUrl(), "/belirtec"));
        // The server now rejects the cached token, so the handshake gets 403 and returns 3; the
        // next call fetches a new token, which makes 2 token requests in total.
        sunucu.belirtecleriUnut();
        assertEquals(3, wsAc(sunucu.wsUrl(), "/belirtec"));
        assertEquals(0, wsAc(sunucu.wsUrl(), "/belirtec"));
        assertEquals(2, sunucu.istekSayisi());
    }

    @Test public void belirtecOnbellektenGelirUnutulunceYenisiAlinir() throws Exception
    {
        assertEquals(0, wsAc(sunucu.wsUrl(), "/belirtec"));
        // The second connection reuses the cached token, so the server still counts only one token
        // request.
        assertEquals(0, wsAc(sunucu.wsUrl(), "/belirtec"));
        assertEquals(1, sunucu.istekSayisi());
        KoSoket.koBelirtecUnut();
        assertEquals(0, wsAc(sunucu.wsUrl(), "/belirtec"));
        assertEquals(2, sunucu.istekSayisi());
    }

    @Test public void kabulAnahtariTutmazsa2Verir() throws Exception
    {
        try (ServerSocket sahte = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // The fake server reads the request up to the blank line and answers 101 with a fixed
            // Sec-WebSocket-Accept that is not derived from the client's random key, so koWsAc
            // must return 2.
            new Thread(() -> {
                try (Socket s = sahte.accept())
                {
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(),
                            StandardCharsets.ISO_8859_1));
                    while (!r.readLine().isEmpty()) { }
                    s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\n"
                            + "Upgrade: websocket\r\nConnection: Upgrade\r\n"
                            + "Sec-WebSocket-Accept: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                    // Keeps the connection open until the client hangs up.
                    r.read();
                }
                catch (Exception e)
                {
                }
            }).start();
            assertEquals(2, wsAc("ws://127.0.0.1:" + sahte.getLocalPort() + "/", "/belirtec"));
        }
    }

    @Test public void motorKapanincaDoluKuyruktaBekleyenOkuyucuBiter() throws Exception
    {
        assertEquals(0, wsAc(sunucu.wsUrl(), "/belirtec"));
        byte[] parca = new byte[1 << 20];
        // Sends 1 MiB messages until the total passes KuyrukTavan() plus 32 MiB. The engine end
        // never reads, so the bridge's queue fills up.
        for (long g = 0; g <= KoSoket.KuyrukTavan() + (32 << 20); g += parca.length)
            for (WebSocket b : sunucu.getConnections()) b.send(parca);
        Thread oku = null;
        // Waits up to 500 × 20 ms = 10 s for the reader thread "ko-ws-oku" to block in a timed
        // wait on the full queue.
        for (int i = 0; oku == null && i < 500; i++, Thread.sleep(20))
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().equals("ko-ws-oku") && t.getState() == Thread.State.TIMED_WAITING)
                    oku = t;
        assertNotNull(oku);
        // Closing the engine end must wake the blocked reader, which then has to exit within 5 s.
        motor.close();
        oku.join(5000);
        assertFalse(oku.isAlive());
    }
}
