/*
 * Serves a short-lived sign-in page over plain HTTP on the device's site-local IPv4 address and
 * hands the decrypted credentials to a Login callback. open picks a Wi-Fi or Ethernet address. The
 * constructor then loads three bundled assets, binds an ephemeral port and starts a daemon thread
 * running serve, which handles one connection at a time until the deadline passes or close is
 * called. respond parses and checks each request, serves the assets, and passes POST bodies to
 * submit. submit decrypts them with the key shown by qrUrl and waits for the main-thread login
 * result. The key array is shared between threads and is only read or zeroed while locked on
 * itself.
 */
package com.evlebex.nativeandroid.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-shot LAN login page opened by scanning the TV's QR code. Only site-local callers are served;
 * the 256-bit key travels in the URL fragment, and credentials arrive AES-GCM encrypted with it.
 * A nonce is recorded only after successful decryption, and each may be used once.
 */
final class TvLanSignIn implements AutoCloseable {
	/**
	 * Five minutes in milliseconds.
	 */
	static final long LIFETIME_MS = 5 * 60_000;
	/**
	 * MAX_BODY caps both the total header bytes and the body length. MAX_ATTEMPTS caps how many
	 * nonces may ever be recorded.
	 */
	private static final int MAX_BODY = 4096, NONCE_LENGTH = 12, MAX_ATTEMPTS = 5;
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Sent on every response, so pages may load scripts and fetch only from this same origin.
	 */
	private static final String POLICY = "default-src 'none'; script-src 'self'; connect-src 'self'; style-src 'unsafe-inline'; " +
		"form-action 'none'; frame-ancestors 'none'; base-uri 'none'";
	private static final byte[] AAD = "evlebex-tv-lan-login-v1".getBytes(StandardCharsets.US_ASCII);

	interface Login { void submit(String email, String password, Consumer<String> onResult); }

	private final Handler main = new Handler(Looper.getMainLooper());
	private final ServerSocket server = new ServerSocket();
	private final long deadline;
	/**
	 * 18 random bytes encode to a 24-character URL-safe token, so the page path cannot be guessed
	 * from the address and port.
	 */
	private final String path = "/sign-in/" + urlToken(random(18)) + "/";
	/**
	 * AES-256 key that is placed only in the QR URL fragment, which browsers do not send in HTTP
	 * requests.
	 */
	private final byte[] key = random(32);
	private final Set<String> usedNonces = new HashSet<>();
	private final Map<String, byte[]> assets;
	private final Login login;
	private final String authority;
	/**
	 * Volatile because it is written from the main thread and the login callback but read on the
	 * server thread and through isSubmitting.
	 */
	private volatile boolean submitting;

	private TvLanSignIn(Context context, Inet4Address address, long deadline, Login login) throws IOException {
		this.deadline = deadline;
		this.login = login;
		try {
			assets = Map.of(
				"", asset(context, "index.html"),
				"login.js", asset(context, "login.js"),
				"crypto.js", asset(context, "crypto.js")
			);
			// Port 0 lets the system pick a free port, and the backlog is 4. The 800 ms accept
			// timeout makes serve recheck available() at least that often.
			server.bind(new InetSocketAddress(address, 0), 4);
			server.setSoTimeout(800);
			authority = address.getHostAddress() + ':' + server.getLocalPort();
		} catch (IOException | RuntimeException e) {
			// Releases any bound socket and zeroes the key before the failure propagates, since
			// the caller never receives an instance to close.
			close();
			throw e;
		}
		// The thread is started only after every final field is assigned, so serve never sees a
		// partly built object.
		var thread = new Thread(this::serve, "tv-login-lan");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Returns null rather than throwing when there is no ConnectivityManager or no usable address.
	 * The active network is tried first and then every other network in turn.
	 */
	static TvLanSignIn open(Context context, long deadline, Login login) throws IOException {
		var connectivity = context.getSystemService(ConnectivityManager.class);
		if (connectivity == null) return null;
		var address = localAddress(connectivity, connectivity.getActiveNetwork());
		if (address == null) {
			for (var network : connectivity.getAllNetworks()) {
				address = localAddress(connectivity, network);
				if (address != null) break;
			}
		}
		if (address == null) return null;
		return new TvLanSignIn(context, address, deadline, login);
	}

	/**
	 * Accepts only non-VPN Wi-Fi or Ethernet networks and returns their first site-local IPv4
	 * address (10/8, 172.16/12 or 192.168/16).
	 */
	private static Inet4Address localAddress(ConnectivityManager connectivity, Network network) {
		if (network == null) return null;
		var capabilities = connectivity.getNetworkCapabilities(network);
		if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
			(!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
			 !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) return null;
		var properties = connectivity.getLinkProperties(network);
		if (properties == null) return null;
		for (var link : properties.getLinkAddresses())
			if (link.getAddress() instanceof Inet4Address address && address.isSiteLocalAddress()) return address;
		return null;
	}

	String qrUrl() {
		// Reads the key under the same lock that close uses for zeroing, so the fragment is never
		// encoded from a half-cleared array.
		synchronized (key) { return "http://" + authority + path + "#" + urlToken(key); }
	}

	Bitmap qrCode() throws WriterException {
		var size = 280;
		var matrix = new QRCodeWriter().encode(qrUrl(), BarcodeFormat.QR_CODE, size, size);
		var pixels = new int[size * size];
		// matrix.get takes (x, y), while the pixel array is row-major. Set modules become opaque
		// black and the rest opaque white.
		for (var y = 0; y < size; ++y) for (var x = 0; x < size; ++x)
			pixels[y * size + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
	}

	boolean isSubmitting() { return submitting; }

	/**
	 * Checked before each accept, again after parsing, before decryption and on the main thread,
	 * so an expiry in between is still noticed.
	 */
	private boolean available() { return !server.isClosed() && SystemClock.elapsedRealtime() < deadline; }

	private void serve() {
		try {
			// Only one connection is handled at a time. A submit waiting for the login blocks
			// every other client until it returns.
			while (available()) {
				Socket accepted;
				try {
					accepted = server.accept();
				} catch (SocketTimeoutException ignored) {
					// The timeout only lets the loop re-evaluate available().
					continue;
				} catch (IOException e) {
					// Any accept failure other than a timeout ends the server.
					break;
				}
				// try-with-resources closes every accepted socket, including those from
				// non-site-local peers, which get no response at all.
				try (var socket = accepted) {
					if (socket.getInetAddress().isSiteLocalAddress()) {
						// This bounds each single read. The overall per-request limit is the until
						// time computed in respond.
						socket.setSoTimeout(1800);
						respond(socket);
					}
				} catch (IOException ignored) {
				}
			}
		} finally {
			// However the loop ends, the port is released and the key zeroed.
			close();
		}
	}

	private void respond(Socket socket) throws IOException {
		var input = new BufferedInputStream(socket.getInputStream());
		// Gives each request at most four seconds but never past the overall deadline.
		var until = Math.min(deadline, SystemClock.elapsedRealtime() + 4000);
		// The -1 limit keeps trailing empty fields, so a request line with a trailing space splits
		// into four parts and fails the length check.
		var request = line(input, until, 512).split(" ", -1);
		var headers = new HashMap<String, String>();
		var budget = MAX_BODY;
		while (budget > 0) {
			var line = line(input, until, budget);
			// The +2 accounts for the CRLF. Because line() allows up to budget characters, budget
			// can end at -1 or -2, which the check below rejects.
			budget -= line.length() + 2;
			if (line.isEmpty()) break;
			var colon = line.indexOf(':');
			// Names are lowercased and duplicates rejected, so a second Host or Content-Length
			// header aborts the connection without a response.
			if (colon <= 0 || headers.putIfAbsent(line.substring(0, colon).toLowerCase(Locale.ROOT),
				line.substring(colon + 1).trim()) != null) throw new IOException();
		}
		if (budget < 0 || request.length != 3 || !"HTTP/1.1".equals(request[2]) ||
			!authority.equals(headers.get("host")) || headers.containsKey("transfer-encoding") ||
			headers.containsKey("expect")) {
			result(socket, "400 Bad Request", false, "请求格式错误。");
			return;
		}
		if (!available()) {
			expired(socket);
			return;
		}
		// For example "/sign-in/<token>/login.js" gives "login.js", and the bare path gives the
		// empty key, which maps to index.html.
		var relative = request[1].startsWith(path) ? request[1].substring(path.length()) : null;
		if ("GET".equals(request[0]) && relative != null && assets.containsKey(relative)) {
			send(socket, "200 OK", relative.isEmpty() ? "text/html" : "application/javascript", assets.get(relative));
			return;
		}
		if (!"POST".equals(request[0]) || !"submit".equals(relative)) {
			result(socket, "404 Not Found", false, "此登录页不存在。");
			return;
		}
		var encoded = headers.getOrDefault("content-length", "");
		// The 1–4 digit pattern keeps parseInt from overflowing. The range check below then caps
		// the length at MAX_BODY.
		if (!"application/octet-stream".equals(headers.get("content-type")) || !encoded.matches("[0-9]{1,4}")) {
			result(socket, "400 Bad Request", false, "登录数据格式错误。");
			return;
		}
		var length = Integer.parseInt(encoded);
		// The body must hold a 12-byte nonce and a 16-byte GCM tag plus at least one byte of
		// ciphertext, so 29 bytes is the smallest accepted length.
		if (length <= NONCE_LENGTH + 16 || length > MAX_BODY) {
			result(socket, "400 Bad Request", false, "登录数据格式错误。");
			return;
		}
		var body = new byte[length];
		for (var read = 0; read < length;) {
			// The deadline is checked only between reads. A single blocked read still ends through
			// the 1800 ms socket timeout.
			if (SystemClock.elapsedRealtime() >= until) throw new IOException();
			var next = input.read(body, read, length - read);
			if (next < 0) throw new IOException();
			read += next;
		}
		var origin = headers.get("origin");
		// A missing Origin is allowed, but if it is present it must be this page's own origin.
		if ((origin != null && !origin.equals("http://" + authority)) ||
			"cross-site".equals(headers.get("sec-fetch-site"))) {
			result(socket, "403 Forbidden", false, "请从电视上的二维码打开登录页。");
			return;
		}
		submit(socket, body);
	}

	private void submit(Socket socket, byte[] body) throws IOException {
		// Can be true only when an earlier submit stopped waiting after 75 seconds while its login
		// was still running.
		if (submitting) {
			result(socket, "409 Conflict", false, "电视正在登录，请稍候。");
			return;
		}
		if (usedNonces.size() >= MAX_ATTEMPTS) {
			result(socket, "429 Too Many Requests", false, "请在电视上重新生成二维码。");
			return;
		}
		// The nonce is the first 12 bytes, turned into a string so the set compares by value
		// rather than by array identity.
		var nonce = urlToken(Arrays.copyOf(body, NONCE_LENGTH));
		if (usedNonces.contains(nonce)) {
			result(socket, "409 Conflict", false, "请重新提交。");
			return;
		}
		JSONObject credentials;
		try {
			var cipher = Cipher.getInstance("AES/GCM/NoPadding");
			byte[] keyCopy;
			// The key is copied under the lock and only while still available, so a concurrent
			// close cannot zero it during cipher setup. The copy is wiped right after init.
			synchronized (key) { keyCopy = available() ? key.clone() : null; }
			if (keyCopy == null) {
				expired(socket);
				return;
			}
			// A 128-bit tag, with the IV taken from bytes 0–11 of the body.
			try { cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyCopy, "AES"),
				new GCMParameterSpec(128, body, 0, NONCE_LENGTH)); }
			finally { Arrays.fill(keyCopy, (byte)0); }
			// The sender must have used the same associated data, or doFinal fails the tag check
			// and the request gets a 403.
			cipher.updateAAD(AAD);
			// Decrypts the ciphertext and trailing tag after the nonce. Any tampering throws
			// AEADBadTagException, a GeneralSecurityException.
			var plain = cipher.doFinal(body, NONCE_LENGTH, body.length - NONCE_LENGTH);
			try { credentials = new JSONObject(new String(plain, StandardCharsets.UTF_8)); }
			finally { Arrays.fill(plain, (byte)0); }
		} catch (GeneralSecurityException | JSONException e) {
			result(socket, "403 Forbidden", false, "登录请求无效，请重新扫码。");
			return;
		}
		var email = credentials.optString("email");
		var password = credentials.optString("password");
		// An email made only of whitespace is rejected, while the password only has to be
		// non-empty.
		if (email.length() > 254 || password.length() > 256 || email.isBlank() || password.isEmpty()) {
			result(socket, "400 Bad Request", false, "请填写登录邮箱和密码。");
			return;
		}
		// Recorded only after decryption and field checks pass, so rejected bodies never count
		// toward MAX_ATTEMPTS. A failed login still uses up its nonce.
		usedNonces.add(nonce);
		var completion = new CompletableFuture<String>();
		// Login runs on the main thread. Availability is rechecked there because the deadline may
		// pass while the post is queued.
		main.post(() -> {
			if (!available()) {
				completion.complete("二维码已失效，请重新扫码。");
				return;
			}
			submitting = true;
			// A null error means success. close then ends the serve loop and zeroes the key before
			// this waiting request replies.
			login.submit(email, password, error -> {
				submitting = false;
				if (error == null) close();
				completion.complete(error);
			});
		});
		try {
			// Blocks the server thread for at most 75 seconds. Afterwards the login may continue,
			// which is why submitting can later trigger the 409 above.
			var error = completion.get(75, TimeUnit.SECONDS);
			if (error == null) result(socket, "200 OK", true, "电视已登录，可以关闭此页面。");
			else result(socket, "200 OK", false, error);
		} catch (InterruptedException e) {
			// Restores the interrupt flag. No response is written, and the socket is closed by
			// serve.
			Thread.currentThread().interrupt();
		} catch (TimeoutException | ExecutionException e) {
			result(socket, "503 Service Unavailable", false, "电视暂未返回登录结果，请查看电视。");
		}
	}

	private static byte[] random(int length) {
		var value = new byte[length];
		RANDOM.nextBytes(value);
		return value;
	}

	private static String urlToken(byte[] value) {
		// Produces unpadded, unwrapped URL-safe Base64, usable both in the path and in the
		// fragment.
		return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	private static byte[] asset(Context context, String name) throws IOException {
		// Files are read from the app's assets under tv-lan-login/. A missing file makes the
		// constructor fail with an IOException.
		try (var input = context.getAssets().open("tv-lan-login/" + name)) {
			var output = new ByteArrayOutputStream();
			var buffer = new byte[4096];
			for (var length = 0; (length = input.read(buffer)) != -1;) output.write(buffer, 0, length);
			return output.toByteArray();
		}
	}

	/**
	 * Returns one header line without its CRLF. A bare CR, end of stream (read gives -1), a
	 * control or non-ASCII byte, reaching the limit, or running out of time all throw instead.
	 */
	private static String line(InputStream input, long until, int limit) throws IOException {
		var output = new ByteArrayOutputStream();
		while (output.size() < limit && SystemClock.elapsedRealtime() < until) {
			var value = input.read();
			if (value == '\r') {
				if (input.read() != '\n') throw new IOException("Invalid HTTP request");
				return output.toString("US-ASCII");
			}
			if (value < 32 || value > 126) break;
			output.write(value);
		}
		throw new IOException("Invalid HTTP request");
	}

	private static void expired(Socket socket) throws IOException {
		result(socket, "410 Gone", false, "二维码已失效，请在电视上重新生成。");
	}

	/**
	 * The JSON is built by hand. JSONObject.quote escapes the message, so the Chinese text and any
	 * quotes stay valid JSON.
	 */
	private static void result(Socket socket, String status, boolean success, String message) throws IOException {
		send(socket, status, "application/json",
			("{\"success\":" + success + ",\"message\":" + JSONObject.quote(message) + '}')
				.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(Socket socket, String status, String type, byte[] data) throws IOException {
		var output = socket.getOutputStream();
		// Connection: close matches serve closing the socket after one response. Content-Length is
		// the byte count of data, not the character count.
		output.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "; charset=UTF-8\r\n" +
			"Content-Length: " + data.length + "\r\nCache-Control: no-store\r\n" +
			"Content-Security-Policy: " + POLICY + "\r\nX-Content-Type-Options: nosniff\r\n" +
			"Referrer-Policy: no-referrer\r\nConnection: close\r\n\r\n")
			.getBytes(StandardCharsets.US_ASCII));
		output.write(data);
	}

	@Override
	public void close() {
		// Closing also wakes an accept in progress, which then fails with an IOException and ends
		// the serve loop. Repeated calls are harmless.
		try { server.close(); }
		catch (IOException ignored) {}
		synchronized (key) { Arrays.fill(key, (byte)0); }
	}
}
