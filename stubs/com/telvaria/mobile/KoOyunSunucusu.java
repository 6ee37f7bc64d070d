/*
 * STAND-IN for the game's server, on loopback only and on free ports: a token endpoint (the JDK's
 * HttpServer) whose GET /belirtec answers {"belirtec":"<fresh random token>","omur":<seconds>},
 * every other path 404; and a WebSocket endpoint (Java-WebSocket) that accepts only the
 * sub-protocol ko.<a token it issued>, refuses any other handshake with 403 and echoes every
 * binary frame. The real server's game logic is not rebuilt.
 */
package com.telvaria.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class KoOyunSunucusu extends WebSocketServer
{
    private static final SecureRandom RASTGELE = new SecureRandom();
    private static final int OMUR = 600;   // sn

    private final HttpServer belirtecUcu;
    private final Set<String> verilenler = ConcurrentHashMap.newKeySet();
    private final AtomicInteger istekler = new AtomicInteger();
    private final CountDownLatch acildi = new CountDownLatch(1);

    public KoOyunSunucusu() throws IOException
    {
        super(new InetSocketAddress("127.0.0.1", 0), Collections.singletonList(new Taslak()));
        belirtecUcu = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        belirtecUcu.createContext("/", this::belirtecVer);
    }

    public void ac() throws InterruptedException
    {
        belirtecUcu.start();
        start();
        acildi.await();
    }

    public void kapat() throws InterruptedException
    {
        belirtecUcu.stop(0);
        stop();
    }

    public String wsUrl() { return "ws://127.0.0.1:" + getPort() + "/oyun"; }

    public String belirtecUrl(String yol)
    {
        return "http://127.0.0.1:" + belirtecUcu.getAddress().getPort() + yol;
    }

    /** Belirtec ucuna gelen istek sayisi (404 alanlar da). */
    public int istekSayisi() { return istekler.get(); }

    /** Verilen belirtecleri unutur, yeniden baslayan sunucu gibi. */
    public void belirtecleriUnut() { verilenler.clear(); }

    /** Acik baglantilari sunucu tarafindan 1000 koduyla kapatir. */
    public void baglantilariKapat()
    {
        for (WebSocket b : getConnections()) b.close(CloseFrame.NORMAL, "sunucu kapatti");
    }

    private void belirtecVer(HttpExchange t) throws IOException
    {
        istekler.incrementAndGet();
        if (!t.getRequestURI().getPath().equals("/belirtec"))
        {
            t.sendResponseHeaders(404, -1);
            t.close();
            return;
        }
        byte[] ham = new byte[24];
        RASTGELE.nextBytes(ham);
        String belirtec = Base64.getUrlEncoder().withoutPadding().encodeToString(ham);
        verilenler.add(belirtec);
        byte[] govde = ("{\"belirtec\":\"" + belirtec + "\",\"omur\":" + OMUR + "}")
                .getBytes(StandardCharsets.UTF_8);
        t.getResponseHeaders().set("Content-Type", "application/json");
        t.sendResponseHeaders(200, govde.length);
        try (OutputStream out = t.getResponseBody())
        {
            out.write(govde);
        }
    }

    /** Istenen alt protokollerden verilmis bir belirtecle "ko." olani, yoksa null. */
    private String protokol(ClientHandshake istek)
    {
        for (String p : istek.getFieldValue("Sec-WebSocket-Protocol").split(","))
            if (p.trim().startsWith("ko.") && verilenler.contains(p.trim().substring(3)))
                return p.trim();
        return null;
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket b, Draft d,
            ClientHandshake istek) throws InvalidDataException
    {
        ServerHandshakeBuilder yanit = super.onWebsocketHandshakeReceivedAsServer(b, d, istek);
        String pro = protokol(istek);
        b.setAttachment(pro);
        if (pro == null) yanit.setHttpStatus((short) 403);
        else yanit.put("Sec-WebSocket-Protocol", pro);
        return yanit;
    }

    @Override
    public void onOpen(WebSocket b, ClientHandshake istek)
    {
        // 403 yazildiysa baglanti acik sayilmaz: yanit gidince kapanir.
        if (b.getAttachment() == null)
            ((WebSocketImpl) b).flushAndClose(CloseFrame.NEVER_CONNECTED, "403", false);
    }

    @Override
    public void onMessage(WebSocket b, ByteBuffer veri) { b.send(veri); }

    @Override
    public void onMessage(WebSocket b, String metin) { }

    @Override
    public void onClose(WebSocket b, int kod, String neden, boolean uzak) { }

    @Override
    public void onError(WebSocket b, Exception e) { e.printStackTrace(); }

    @Override
    public void onStart() { acildi.countDown(); }

    /**
     * Draft_6455; Java-WebSocket reddi yalniz 404/500 ile yazar, bu yuzden 403 isaretli yanit
     * burada 101 yerine "403 Forbidden" olarak yazilir.
     */
    private static final class Taslak extends Draft_6455
    {
        @Override
        public Draft copyInstance() { return new Taslak(); }

        @Override
        public List<ByteBuffer> createHandshake(Handshakedata h, boolean icerikle)
        {
            if (h instanceof ServerHandshake && ((ServerHandshake) h).getHttpStatus() == 403)
                return Collections.singletonList(ByteBuffer.wrap(("HTTP/1.1 403 Forbidden\r\n"
                        + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)));
            return super.createHandshake(h, icerikle);
        }
    }
}
