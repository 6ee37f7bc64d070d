/*
 * Bridges a local file descriptor to a WebSocket server. koWsAc first gets a token through a short
 * HTTP GET, cached per url in static fields, then opens a TCP or TLS socket and sends the upgrade
 * request with the token in Sec-WebSocket-Protocol. It checks Sec-WebSocket-Accept before trusting
 * the connection. On success it starts daemon threads: a reader that turns incoming binary frames
 * into descriptor writes, optionally through a byte-capped queue and drain thread; a writer that
 * frames descriptor reads as masked binary frames; and an optional heartbeat. Every outgoing frame
 * goes through CerceveYaz, which locks the socket stream, and the Uc wrapper makes descriptor
 * shutdown and close safe to call repeatedly.
 */
package com.telvaria.mobile;

import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Elle kurulan WebSocket istemcisi.
 *
 * koWsAc verilen fd'yi bir WebSocket baglantisina kopruler ve durum kodu doner:
 *   0 = acildi (bayt tasima thread'leri ayakta),
 *   1 = belirtec alinamadi,
 *   2 = baglanti ya da el sikisma hatasi,
 *   3 = el sikismada 4xx.
 */
public final class KoSoket
{
	/**
	 * The server must answer with the Base64 SHA-1 of the client key followed by this fixed GUID
	 * in Sec-WebSocket-Accept.
	 */
	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	private static final String TAG = "KO";
	/**
	 * Shared by the handshake key and by every per-frame mask.
	 */
	private static final SecureRandom RASTGELE = new SecureRandom();
	
	// Belirtec onbellegi: ayni url icin omrunun %80'i gecene dek yeniden kullanilir.
	private static String s_belirtec = null;
	private static String s_belirtecUrl = null;
	/**
	 * Deadline in elapsedRealtime milliseconds; for omur 600 it is set to now + 600*800 = 480000
	 * ms, which is 80% of the lifetime.
	 */
	private static long   s_belirtecSon = 0;
	/**
	 * The JSON is searched by regex rather than parsed, and the first match wins; the token ends
	 * at the next double quote.
	 */
	private static final Pattern P_BELIRTEC = Pattern.compile("\"belirtec\"\\s*:\\s*\"([^\"]*)\"");
	private static final Pattern P_OMUR     = Pattern.compile("\"omur\"\\s*:\\s*(\\d+)");
	
	private static final class Adres
	{
		boolean tls;
		String host;
		int port;
		String yol;   // sorgu dizgesiyle yol
	}
	
	/**
	 * Accepts ws, wss, http and https; the scheme only chooses TLS and the default port, and any
	 * other prefix throws.
	 */
	private static Adres Coz(String url) throws IOException
	{
		Adres a = new Adres();
		String kalan;
		if (url.startsWith("wss://") || url.startsWith("https://"))
		{
			a.tls = true;
			kalan = url.substring(url.indexOf("//") + 2);
		}
		else if (url.startsWith("ws://") || url.startsWith("http://"))
		{
			a.tls = false;
			kalan = url.substring(url.indexOf("//") + 2);
		}
		else
		{
			throw new IOException("adres bicimi: " + url);
		}
		// The path starts at the first '/', so a query string stays inside yol; an authority with
		// no slash gets "/".
		int egik = kalan.indexOf('/');
		String yetki = egik < 0 ? kalan : kalan.substring(0, egik);
		a.yol = egik < 0 ? "/" : kalan.substring(egik);
		// Example "[::1]:9000": the last ':' is at 5 and ']' at 4, so host is "[::1]" (brackets
		// kept) and port 9000; for "[::1]" the last ':' is inside the brackets and the default
		// port is used; a non-numeric port throws NumberFormatException, which callers catch as
		// Exception.
		int iki = yetki.lastIndexOf(':');
		// yalniz son ':' kapanis ']' den sonra ise port var
		if (iki > 0 && yetki.indexOf(']') < iki)
		{
			a.host = yetki.substring(0, iki);
			a.port = Integer.parseInt(yetki.substring(iki + 1));
		}
		else
		{
			a.host = yetki;
			a.port = a.tls ? 443 : 80;
		}
		return a;
	}
	
	/**
	 * zamanAsimi is both the connect timeout and the read timeout; TLS is layered over the already
	 * connected raw socket with autoClose true, and the host name is checked with the platform
	 * default verifier after the handshake.
	 */
	private static Socket Baglan(Adres a, int zamanAsimi) throws IOException
	{
		Socket ham = new Socket();
		try
		{
			ham.setTcpNoDelay(true);
			ham.connect(new InetSocketAddress(a.host, a.port), zamanAsimi);
			ham.setSoTimeout(zamanAsimi);
			if (!a.tls) return ham;
			SSLSocket tls = (SSLSocket) ((SSLSocketFactory)SSLSocketFactory.getDefault())
			                    .createSocket(ham, a.host, a.port, true);
			tls.setSoTimeout(zamanAsimi);
			tls.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier()
			                       .verify(a.host, tls.getSession()))
			{
				tls.close();
				throw new IOException("sertifika adi tutmuyor: " + a.host);
			}
			return tls;
		}
		catch (IOException e)
		{
			// baglanti ya da TLS el sikismasi olmazsa ham soketi kapat
			ham.close();
			throw e;
		}
	}
	
	/**
	 * Yanit basliklarini bos satira (CRLF CRLF) dek okur; en cok 16KB.
	 * 'artik' kullanilmaz.
	 */
	private static String BasliklariOku(InputStream in, ByteArrayOutputStream artik) throws IOException
	{
		// son keeps the last four bytes read, so it equals 0x0D0A0D0A exactly after CR LF CR LF;
		// reading one byte at a time leaves everything after the blank line, such as body or
		// frames, unread in the stream.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int son = 0;
		while (true)
		{
			int c = in.read();
			if (c < 0) throw new IOException("baslik yarida kesildi");
			b.write(c);
			son = (son << 8) | c;
			if (son == 0x0D0A0D0A) break;
			// The size check comes after the write, so at most 16385 bytes are accepted.
			if (b.size() > 16 * 1024) throw new IOException("baslik cok uzun");
		}
		return new String(b.toByteArray(), "ISO-8859-1");
	}
	
	/**
	 * Returns the trimmed value of the first line whose name matches case-insensitively, or null;
	 * the status line has no ':' and never matches.
	 */
	private static String Baslik(String basliklar, String ad)
	{
		for (String satir : basliklar.split("\r\n"))
		{
			int iki = satir.indexOf(':');
			if (iki > 0 && satir.substring(0, iki).trim().equalsIgnoreCase(ad))
			{
				return satir.substring(iki + 1).trim();
			}
		}
		return null;
	}
	
	/**
	 * Takes the second space-separated token of the first line, so "HTTP/1.1 101 Switching
	 * Protocols" gives 101; any malformed line gives -1, which koWsAc treats as a failed
	 * handshake.
	 */
	private static int Durum(String basliklar)
	{
		try
		{
			return Integer.parseInt(basliklar.substring(0, basliklar.indexOf("\r\n"))
					.split(" ")[1]);
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * Kisa bir HTTP GET. Basarida yanit govdesini, 404/405/501 durumunda
	 * "\0durum" katarini, basarisizlikta null dondurur.
	 */
	private static String Al(String url, String origin, String agent)
	{
		// Sends Connection: close, so the fallback branch below can read the body until EOF; the
		// Host header leaves out the port when it is the scheme default.
		Socket soket = null;
		try
		{
			Adres a = Coz(url);
			soket = Baglan(a, 8000);
			String konakBas = a.host +
				((a.tls && a.port == 443) || (!a.tls && a.port == 80)
				 ? "" : ":" + a.port);
			String istek = "GET " + a.yol + " HTTP/1.1\r\n"
				+ "Host: " + konakBas + "\r\n"
				+ "Origin: " + origin + "\r\n"
				+ "User-Agent: " + agent + "\r\n"
				+ "Accept: application/json\r\n"
				+ "Cache-Control: no-store\r\n"
				+ "Connection: close\r\n\r\n";
			OutputStream out = soket.getOutputStream();
			out.write(istek.getBytes("ISO-8859-1"));
			out.flush();
			InputStream in = soket.getInputStream();
			String basliklar = BasliklariOku(in, null);
			int durum = Durum(basliklar);
			// The NUL prefix lets Belirtec tell "no endpoint" apart from a body; a 404 returns
			// "\0404" without reading the body.
			if (durum == 404 || durum == 405 || durum == 501)
				return "\0" + durum;
			ByteArrayOutputStream govde = new ByteArrayOutputStream();
			String aktarim = Baslik(basliklar, "Transfer-Encoding");
			String uzunluk = Baslik(basliklar, "Content-Length");
			byte[] tampon = new byte[8192];
			// Each chunk starts with a hex size line with any ';' extension dropped, so "1a" reads
			// 26 bytes; the two reads skip the CRLF after the data, and a zero size ends the body.
			if (aktarim != null && aktarim.toLowerCase().contains("chunked"))
			{
				while (true)
				{
					StringBuilder satir = new StringBuilder();
					int c;
					while ((c = in.read()) >= 0 && c != '\n')
						if (c != '\r') satir.append((char)c);
					int nokta = satir.indexOf(";");
					String hex = nokta >= 0
						? satir.substring(0, nokta) : satir.toString();
					int parcaBoy = Integer.parseInt(hex.trim(), 16);
					if (parcaBoy == 0) break;
					while (parcaBoy > 0)
					{
						int ok = in.read(tampon, 0, Math.min(parcaBoy, tampon.length));
						if (ok < 0) throw new IOException("parca yarida");
						govde.write(tampon, 0, ok);
						parcaBoy -= ok;
					}
					in.read();
					in.read();   // sondaki CRLF
				}
			}
			else if (uzunluk != null)
			{
				// An early EOF just stops here with a partial body, and no error is raised.
				int kalan = Integer.parseInt(uzunluk);
				while (kalan > 0)
				{
					int ok = in.read(tampon, 0, Math.min(kalan, tampon.length));
					if (ok < 0) break;
					govde.write(tampon, 0, ok);
					kalan -= ok;
				}
			}
			else
			{
				int ok;
				while ((ok = in.read(tampon)) > 0) govde.write(tampon, 0, ok);
			}
			// The body is read before the status is checked, so a non-200 reply is consumed and
			// then gives null.
			if (durum != 200)
			{
				Log.w(TAG, "[soket] belirtec durum " + durum);
				return null;
			}
			return new String(govde.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			Log.w(TAG, "[soket] belirtec alinamadi: " + e);
			return null;
		}
		finally
		{
			if (soket != null)
				try
				{
					soket.close();
				}
				catch (IOException ignore)
				{
				}
		}
	}
	
	/**
	 * Belirteci onbellekten ya da belirtec ucundan alir; uc kez, arada
	 * bekleyerek dener.
	 */
	private static synchronized String Belirtec(String url, String origin,
	                                            String agent)
	{
		// elapsedRealtime is monotonic, so the cache deadline is not affected by wall clock
		// changes.
		long simdi = SystemClock.elapsedRealtime();
		if (s_belirtec != null && url.equals(s_belirtecUrl)
		        && simdi <= s_belirtecSon)
			return s_belirtec;
		// At most three GETs, with a 500 ms pause after the first failure and a 1000 ms pause
		// after the second.
		int[] arabekle = { 500, 1000, 2000 };
		for (int deneme = 0; deneme <= 2; deneme++)
		{
			String govde = Al(url, origin, agent);
			if (govde != null && govde.startsWith("\0"))
			{
				// "uc yok": yeniden denemenin anlami yok
				Log.w(TAG, "[soket] belirtec ucu yok (" + govde.substring(1)
					+ "): " + url);
				return null;
			}
			if (govde != null)
			{
				Matcher m = P_BELIRTEC.matcher(govde);
				if (m.find())
				{
					// A reply with no omur field counts as a 600-second lifetime.
					int omur = 600;
					Matcher mo = P_OMUR.matcher(govde);
					if (mo.find()) omur = Integer.parseInt(mo.group(1));
					s_belirtec = m.group(1);
					s_belirtecUrl = url;
					s_belirtecSon = simdi + (long) omur * 800;  // %80'inde yenile
					return s_belirtec;
				}
				Log.w(TAG, "[soket] belirtec cevabi gecersiz");
			}
			if (deneme < 2)
			{
				try
				{
					Thread.sleep(arabekle[deneme]);
				}
				catch (InterruptedException e)
				{
					return null;
				}
			}
		}
		return null;
	}
	
	/** Onbellekteki belirteci atar; sonraki baglanti yenisini alir. */
	private static synchronized void BelirtecUnut()
	{
		// Only the token is cleared; the url and deadline stay, but the cache check needs a
		// non-null token.
		s_belirtec = null;
	}

	/** Karakter secimine donuste belirtec onbellegini siler. */
	public static void koBelirtecUnut()
	{
		BelirtecUnut();
		Log.i(TAG, "[soket] belirtec onbellegi silindi (karakter secimine donus)");
	}
	
	/** Bir WebSocket kareyi yazar: yalniz istemci->sunucu, bu yuzden maskeli. */
	private static void CerceveYaz(OutputStream out, int tur, byte[] govde,
	                               int ofset, int boyut) throws IOException
	{
		// 14 bytes is the largest header: 2 fixed, 8 for length and 4 for the mask. For example,
		// boyut 300 gives second byte 0xFE (mask bit plus 126), then 0x01 0x2C.
		byte[] baslik = new byte[14];
		int di = 0;
		baslik[di++] = (byte)(0x80 | tur);   // FIN + opcode
		if (boyut < 126)
		{
			baslik[di++] = (byte)(0x80 | boyut);
		}
		else if (boyut < 65536)
		{
			baslik[di++] = (byte)0xFE;
			baslik[di++] = (byte)(boyut >>> 8);
			baslik[di++] = (byte)(boyut);
		}
		else
		{
			// 0xFF is the mask bit plus 127; since boyut is an int, the top four of the eight
			// length bytes are zero.
			baslik[di++] = (byte)0xFF;
			for (int i = 7; i >= 0; i--) baslik[di++] = (byte)(i >= 4 ? 0 : (boyut >>> (i * 8)));
		}
		byte[] maske = new byte[4];
		RASTGELE.nextBytes(maske);
		System.arraycopy(maske, 0, baslik, di, 4);
		di += 4;
		byte[] cerceve = new byte[di + boyut];
		System.arraycopy(baslik, 0, cerceve, 0, di);
		// i & 3 cycles through the four mask bytes; the whole frame is built in one array so it
		// can be written as one unit.
		for (int i = 0; i < boyut; i++) cerceve[di + i] = (byte)(govde[ofset + i] ^ maske[i & 3]);
		// Birden cok thread yazdigi icin yazilar kilitli.
		synchronized (out){
			out.write(cerceve);
			out.flush();
		}
	}
	
	/**
	 * Kuyrugun bayt tavani: MemTotal 3GB ve altindaysa 16MB, degilse
	 * (ya da /proc/meminfo okunamazsa) 64MB.
	 */
	static long KuyrukTavan()
	{
		// MemTotal is in kB; stripping non-digits turns "MemTotal: 3891234 kB" into 3891234, which
		// is above 3145728 (3 GB in kB), so the cap is 64MB.
		long ram = 0;   // kB
		try
		{
			BufferedReader r = new BufferedReader(
				new FileReader("/proc/meminfo"));
			String satir;
			while ((satir = r.readLine()) != null)
				if (satir.startsWith("MemTotal:"))
				{
					ram = Long.parseLong(satir.replaceAll("[^0-9]", ""));
					break;
				}
			r.close();
		}
		catch (Exception e)
		{
			ram = 0;
		}
		return ram > 0 && ram <= 3L * 1024 * 1024
			? 16L * 1024 * 1024 : 64L * 1024 * 1024;
	}
	
	/**
	 * Loops because a single read may return fewer bytes than asked; it throws at EOF instead of
	 * returning partial data.
	 */
	private static void TamOku(InputStream in, byte[] tampon, int boyut) throws IOException
	{
		int read = 0;
		while (read < boyut)
		{
			int ok = in.read(tampon, read, boyut - read);
			if (ok < 0) throw new IOException("akis bitti");
			read += ok;
		}
	}
	
	private static final class Uc
	{
		private final ParcelFileDescriptor pfd;
		private boolean kapali = false;
		Uc(ParcelFileDescriptor pfd){ this.pfd = pfd; }
		
		/** Ucu kapatmadan shutdown eder; uc uzerinde bekleyenleri serbest birakir. */
		synchronized void Bitir()
		{
			// kapali is left false here, so the writer thread's later Kapat still closes the
			// descriptor; errors from shutdown are ignored.
			if (kapali) return;
			try
			{
				Os.shutdown(pfd.getFileDescriptor(), OsConstants.SHUT_RDWR);
			}
			catch (Exception e)
			{
			}
		}
		
		/** Ucu shutdown eder ve fd'yi kapatir; yalniz bir kez calisir. */
		synchronized void Kapat()
		{
			// kapali is checked and set under the object lock, so concurrent callers close the
			// descriptor only once.
			if (kapali) return;
			kapali = true;
			try
			{
				Os.shutdown(pfd.getFileDescriptor(), OsConstants.SHUT_RDWR);
			}
			catch (Exception e)
			{
			}
			try
			{
				pfd.close();
			}
			catch (IOException ignore)
			{
			}
		}
	}
	
	/**
	 * fd'yi uc olarak benimser ve url'ye bir WebSocket acar; ikisi arasinda
	 * baytlari tasir. Donus kodlari sinif aciklamasindaki gibidir.
	 */
	public static int koWsAc(int fd, String url, String belirtecUrl, String origin,
	                         String altprotokol, String agent)
	{
		// fd'nin sahibi: hata yollarinda kapatilir, basarida kopruye kalir.
		ParcelFileDescriptor pfd =
			ParcelFileDescriptor.adoptFd(fd);
		Socket soket = null;
		try
		{
			// Belirteci en basta al: alinamazsa TCP hic acilmaz.
			String belirtec = Belirtec(belirtecUrl, origin, agent);
			// With no token, the descriptor is closed and no socket is opened, giving code 1.
			if (belirtec == null)
			{
				pfd.close();
				return 1;
			}
			Adres a = Coz(url);
			soket = Baglan(a, 12000);
			byte[] anahtarBayt = new byte[16];
			RASTGELE.nextBytes(anahtarBayt);
			String anahtar = Base64.encodeToString(anahtarBayt, Base64.NO_WRAP);
			// Belirtec alt protokol basligiyla yollanir.
			String pro = belirtec.isEmpty() ? "" : "ko." + belirtec;
			if (altprotokol != null && !altprotokol.isEmpty())
				pro = pro.isEmpty() ? altprotokol : pro + ", " + altprotokol;
			String konakBas = a.host +
				((a.tls && a.port == 443) || (!a.tls && a.port == 80)
				 ? "" : ":" + a.port);
			StringBuilder istek = new StringBuilder();
			istek.append("GET ").append(a.yol).append(" HTTP/1.1\r\n")
				.append("Host: ").append(konakBas).append("\r\n")
				.append("Upgrade: websocket\r\n")
				.append("Connection: Upgrade\r\n")
				.append("Sec-WebSocket-Key: ").append(anahtar).append("\r\n")
				.append("Sec-WebSocket-Version: 13\r\n")
				.append("Origin: ").append(origin).append("\r\n")
				.append("User-Agent: ").append(agent).append("\r\n")
				.append("Cache-Control: no-cache\r\n")
				.append("Pragma: no-cache\r\n");
			if (!pro.isEmpty())
				istek.append("Sec-WebSocket-Protocol: ").append(pro).append("\r\n");
			istek.append("\r\n");
			OutputStream out = soket.getOutputStream();
			out.write(istek.toString().getBytes("ISO-8859-1"));
			out.flush();
			InputStream in = soket.getInputStream();
			String basliklar = BasliklariOku(in, null);
			int durum = Durum(basliklar);
			// A 403 clears the token cache so the next call fetches a new token; any 4xx gives 3,
			// and everything else (5xx, 200, or -1) gives 2.
			if (durum != 101)
			{
				Log.w(TAG, "[soket] " + url + " el sikisma " + durum);
				// 403: belirtec eski/gecersiz olabilir -- onbellegi at.
				if (durum == 403) BelirtecUnut();
				soket.close();
				pfd.close();
				return (durum >= 400 && durum < 500) ? 3 : 2;
			}
			String kabul = Baslik(basliklar, "Sec-WebSocket-Accept");
			byte[] beklenen = MessageDigest.getInstance("SHA-1").digest(
				(anahtar + GUID).getBytes("ISO-8859-1"));
			if (kabul == null || !kabul.equals(Base64.encodeToString(
			                                        beklenen, Base64.NO_WRAP)))
			{
				Log.w(TAG, "[soket] " + url + " Sec-WebSocket-Accept tutmuyor");
				soket.close();
				pfd.close();
				return 2;
			}
			// el sikisma tamam: okuma zaman asimi kapali
			soket.setSoTimeout(0);
			final Socket ag = soket;
			final Uc uc = new Uc(pfd);
			// Both streams share the descriptor owned by pfd and are never closed themselves; only
			// Uc closes pfd.
			final FileOutputStream ucYaz = new FileOutputStream(pfd.getFileDescriptor());
			final FileInputStream ucOku = new FileInputStream(pfd.getFileDescriptor());
			// KO_WS_KUYRUK "0" ile baslamiyorsa gelen veri, bayt tavanli bir
			// kuyruktan ayri bir thread'le uca yazilir.
			boolean bKuyruk = true;
			try
			{
				// A failure to read the variable is swallowed, so the queue stays on by default.
				String f = Os.getenv("KO_WS_KUYRUK");
				if (f != null && f.startsWith("0")) bKuyruk = false;
			}
			catch (Throwable ignore)
			{
			}
			final long kuyrukTavan = KuyrukTavan();
			final boolean buKuyruk = bKuyruk;
			// The queue itself is unbounded; the limit is kept in bytes by kuyrukBayt, which also
			// serves as the monitor between reader and drain thread.
			final LinkedBlockingQueue<byte[]> kuyruk =
				new LinkedBlockingQueue<>();
			final long[] kuyrukBayt = new long[1];
			// Compared by identity, and empty binary frames are never queued, so only this array
			// ends the drain loop.
			final byte[] SON = new byte[0];   // kuyruk sonu isareti
			if (buKuyruk)
			{
				Thread bosaltan = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							while (true)
							{
								// The count is lowered and waiters are notified before the write,
								// so a reader held at the cap can go on while this write blocks.
								byte[] b = kuyruk.take();
								if (b == SON) break;
								synchronized (kuyrukBayt)
								{
									kuyrukBayt[0] -= b.length;
									kuyrukBayt.notifyAll();
								}
								ucYaz.write(b, 0, b.length);
							}
						}
						catch (Exception e)
						{
						}
						// Runs after the end marker or a write error; the descriptor is shut down
						// but not closed, because the writer thread owns the final close.
						uc.Bitir();
					}
				}, "ko-ws-uc");
				bosaltan.setDaemon(true);
				bosaltan.start();
			}
			
			// sunucudan gelen kareleri uca tasir
			Thread oku = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Remembers the last data opcode so continuation frames (op 0) keep their
					// message type.
					int opOnceki = 0;
					long toplam = 0;
					String neden;
					byte[] ustbas = new byte[2];
					byte[] uzunluk = new byte[8];
					byte[] govde = new byte[65536];
					try
					{
						while (true)
						{
							TamOku(in, ustbas, 2);
							int op = ustbas[0] & 0x0F;
							boolean maskeli = (ustbas[1] & 0x80) != 0;
							// 126 means a 16-bit length follows and 127 a 64-bit one; a 64-bit
							// value with its top bit set turns negative and is rejected with the
							// 16MB cap below.
							long boy = ustbas[1] & 0x7F;
							if (boy == 126)
							{
								TamOku(in, uzunluk, 2);
								boy = ((uzunluk[0] & 0xFF) << 8) | (uzunluk[1] & 0xFF);
							}
							else if (boy == 127)
							{
								TamOku(in, uzunluk, 8);
								boy = 0;
								for (int i = 0; i < 8; i++) boy = (boy << 8) | (uzunluk[i] & 0xFF);
							}
							if (boy < 0 || boy > 16 * 1024 * 1024)
								throw new IOException("cerceve boyu " + boy);
							byte[] maske = null;
							if (maskeli)
							{
								maske = new byte[4];
								TamOku(in, maske, 4);
							}
							// The buffer grows only when needed and keeps its largest size for
							// later frames.
							if (boy > govde.length) govde = new byte[(int) boy];
							TamOku(in, govde, (int) boy);
							if (maske != null)
								for (int i = 0; i < boy; i++)
									govde[i] ^= maske[i & 3];
							// A payload of 0x03 0xE8 logs kod=1000; at most two bytes, the status
							// code, are echoed back before the loop ends.
							if (op == 8)
							{
								neden = "sunucu kapatti";
								if (boy >= 2)
									neden += " kod=" + (((govde[0] & 0xFF) << 8)
									                    | (govde[1] & 0xFF));
								// kapanis karesini geri yolla
								try
								{
									CerceveYaz(out, 8, govde, 0, (int) Math.min(boy, 2));
								}
								catch (IOException ignore)
								{
								}
								break;
							}
							else if (op == 9)   // ping -> pong
							{
								// The pong carries the ping payload unchanged.
								CerceveYaz(out, 0x0A, govde, 0, (int) boy);
							}
							else if (op == 10)
							{
							}
							else
							{
								// devam kareleri onceki veri turunu surdurur
								if (op != 1 && op != 2) op = opOnceki;
								opOnceki = op;
								if (op == 1)
								{
									// metin kareleri yok sayilir
								}
								else if (op == 2 && boy > 0)
								{
									if (buKuyruk)
									{
										// kuyruk tavani asildiysa bosaltan
										// yetisene ya da soket kapanana dek bekle
										// (bkz. KuyrukTavan).
										byte[] al = new byte[(int) boy];
										System.arraycopy(govde, 0, al, 0, (int) boy);
										synchronized (kuyrukBayt)
										{
											// The reader waits only while the count is already
											// above the cap, so one frame can push it past the
											// cap: with a 16MB cap, 15MB queued and a 4MB frame,
											// the count becomes 19MB. The 100 ms wait lets a
											// closed socket end the wait.
											while (kuyrukBayt[0] > kuyrukTavan && !ag.isClosed())
												try
												{
													kuyrukBayt.wait(100);
												}
												catch (InterruptedException e)
												{
													throw new IOException("kesildi");
												}
											kuyrukBayt[0] += boy;
										}
										kuyruk.offer(al);
									}
									else
									{
										ucYaz.write(govde, 0, (int) boy);
									}
									toplam += boy;
								}
							}
						}
					}
					catch (IOException e)
					{
						// Every path to the log sets neden: the close frame sets it before break,
						// and every error sets it here.
						neden = e.getMessage();
					}
					Log.i(TAG, "[soket] " + a.yol + " kapandi (" + neden
						+ ") gelen=" + toplam);
					try
					{
						// Closing the socket ends the heartbeat loop and makes the writer thread's
						// next frame fail.
						ag.close();
					}
					catch (IOException ignore)
					{
					}
					// With the queue, the drain thread shuts the descriptor only after writing
					// what was already queued.
					if (buKuyruk)
						kuyruk.offer(SON);   // bosaltani bitir
					else
						uc.Bitir();
				}
			}, "ko-ws-oku");
			// One-element arrays let the anonymous threads share a mutable timestamp; the writer
			// and the heartbeat both update it.
			final long[] sonYaz = new long[1];
			sonYaz[0] = SystemClock.elapsedRealtime();
			
			// kalp atisi: 30 sn yazi yoksa ping; KO_WS_CANLI "0" ile kapatilir.
			boolean bCanli = true;
			try
			{
				String f = Os.getenv("KO_WS_CANLI");
				if (f != null && f.startsWith("0")) bCanli = false;
			}
			catch (Throwable ignore)
			{
			}
			if (bCanli)
			{
				Thread kalp = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							while (!ag.isClosed())
							{
								Thread.sleep(5000);
								if (ag.isClosed()) return;
								// Checked every 5 s, so a ping with an empty payload goes out 30
								// to 35 s after the last write.
								if (SystemClock.elapsedRealtime() - sonYaz[0] >= 30000)
								{
									CerceveYaz(out, 9, new byte[0], 0, 0);
									sonYaz[0] = SystemClock.elapsedRealtime();
								}
							}
						}
						catch (Exception e)
						{
						}
					}
				}, "ko-ws-canli");
				kalp.setDaemon(true);
				kalp.start();
			}
			
			// uctan okunanlari ikilik kare olarak sunucuya yollar
			Thread yaz = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					byte[] t = new byte[16384];
					int ok;
					try
					{
						// The loop ends at EOF (-1) or on a read error, for example after the
						// descriptor is shut down.
						while ((ok = ucOku.read(t)) > 0)
						{
							CerceveYaz(out, 2, t, 0, ok);
							sonYaz[0] = SystemClock.elapsedRealtime();
						}
					}
					catch (IOException ignore)
					{
					}
					// uc bitti: 1000 kodlu kapanis karesi yolla, sonra soketi
					// ve ucu kapat.
					try
					{
						// Sends close code 1000 as two big-endian bytes, then waits 200 ms before
						// closing the socket.
						CerceveYaz(out, 8, new byte[]{ 0x03, (byte) 0xE8 }, 0, 2);
					}
					catch (IOException ignore)
					{
					}
					try
					{
						Thread.sleep(200);
					}
					catch (InterruptedException ignore)
					{
					}
					try
					{
						ag.close();
					}
					catch (IOException ignore)
					{
					}
					// On the success path, this is the only place the descriptor gets closed.
					uc.Kapat();
				}
			}, "ko-ws-yaz");
			// Daemon threads do not keep the process alive by themselves.
			oku.setDaemon(true);
			yaz.setDaemon(true);
			oku.start();
			yaz.start();
			Log.i(TAG, "[soket] " + a.yol + " acik ("
				+ (a.tls ? "wss" : "ws") + ", protokol "
				+ Baslik(basliklar, "Sec-WebSocket-Protocol") + ")");
			// Returns as soon as the threads start; after that, connection state shows only in the
			// logs.
			return 0;
		}
		catch (Exception e)
		{
			// Any exception here, including url parsing, connect, TLS, name check or SHA-1 lookup,
			// gives code 2 and closes both the socket and the descriptor.
			Log.w(TAG, "[soket] " + url + " acilamadi: " + e);
			if (soket != null)
				try
				{
					soket.close();
				}
				catch (IOException ignore)
				{
				}
			try
			{
				pfd.close();
			}
			catch (IOException ignore)
			{
			}
			return 2;
		}
	}
}
