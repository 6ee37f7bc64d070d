/*
 * THE START, standing in for Android and the native engine: a short Robolectric run that starts
 * the game server stand-in (KoOyunSunucusu), launches the app from its manifest (KoUygulama, then
 * the activity of the launch intent) and prints the app's log; then, as the engine would, hands
 * one end of a loopback socket pair to KoSoket.koWsAc by its int fd, sends a few bytes, prints
 * the echo, and sends the window to the background and back, printing the service's
 * notification text. Run it with: mvn -B -q test -Dtest=KoBaslat
 */
package com.telvaria.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class KoBaslat
{
    /**
     * Motorun isi: loopback bir soket cifti kurar, bir ucun int fd'sini fd[0]'a yazar ve Java'nin
     * o fd uzerindeki sahipligini birakir (fd artik koWsAc'in); oteki ucu doner.
     */
    public static Socket soketCifti(int[] fd) throws Exception
    {
        try (ServerSocket dinle = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            Socket bu = new Socket(dinle.getInetAddress(), dinle.getLocalPort());
            Socket o = dinle.accept();
            Field impl = Socket.class.getDeclaredField("impl");
            Field tanitici = SocketImpl.class.getDeclaredField("fd");
            Field sayi = FileDescriptor.class.getDeclaredField("fd");
            impl.setAccessible(true);
            tanitici.setAccessible(true);
            sayi.setAccessible(true);
            FileDescriptor d = (FileDescriptor) tanitici.get(impl.get(o));
            fd[0] = sayi.getInt(d);
            sayi.setInt(d, -1);
            return bu;
        }
    }

    @Test public void baslat() throws Exception
    {
        ShadowLog.stream = System.out;
        KoOyunSunucusu sunucu = new KoOyunSunucusu();
        sunucu.ac();
        Application app = RuntimeEnvironment.getApplication();
        Intent giris = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> pencere = Robolectric.buildActivity(
                Class.forName(giris.getComponent().getClassName()).asSubclass(Activity.class),
                giris).setup();
        System.out.println("uygulama: " + app.getClass().getSimpleName() + ", pencere: "
                + pencere.get().getClass().getSimpleName());

        int[] fd = new int[1];
        Socket motor = soketCifti(fd);
        int durum = KoSoket.koWsAc(fd[0], sunucu.wsUrl(), sunucu.belirtecUrl("/belirtec"),
                "http://127.0.0.1", "", "TelvaRia-baslat");
        System.out.println("koWsAc: " + durum);
        byte[] giden = "merhaba sunucu".getBytes(StandardCharsets.UTF_8);
        byte[] yanki = new byte[giden.length];
        motor.getOutputStream().write(giden);
        new DataInputStream(motor.getInputStream()).readFully(yanki);
        System.out.println("yanki: " + new String(yanki, StandardCharsets.UTF_8));

        pencere.pause().stop();
        Intent istek = shadowOf(app).getNextStartedService();
        Notification n = shadowOf(Robolectric.buildService(KoArkaServis.class, istek)
                .create().startCommand(0, 1).get()).getLastForegroundNotification();
        System.out.println("bildirim: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        pencere.restart();
        System.out.println("pencere dondu, durdurulan: "
                + shadowOf(app).getNextStoppedService().getComponent().getShortClassName());

        motor.close();
        Thread.sleep(500);
        sunucu.kapat();
    }
}
