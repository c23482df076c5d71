/*
 * Small HTTP client that caps response size and total read time and lets a caller cancel between
 * steps. fetch accepts only https URIs and opens them through an Opener. clockChallenge allows
 * plain HTTP only for one narrowly shaped nonce request to a seed host, and it bypasses any proxy.
 * Both paths funnel into perform, which never follows redirects and disables caching and
 * compression. perform returns status, body, headers and content type in a Reply and always
 * disconnects afterwards.
 */
package com.evlebex.nativeandroid.data;

import com.evlebex.nativeandroid.domain.EntranceTrust;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

public final class BoundedHttp {
    /** Plain-HTTP clock probe, restricted to the seed hosts and the domain-health nonce endpoint. */
    static Reply clockChallenge(URI target, int timeoutMs, BooleanSupplier active) throws IOException {
        // Every part of the URI is pinned: default port, no user info or fragment, the exact path,
        // and a query holding exactly one 64-hex-digit nonce. Anything else throws CLOCK_ORIGIN
        // before a connection opens.
        if (!"http".equals(target.getScheme()) || !EntranceTrust.SEEDS.contains(target.getHost()) || target.getPort() != -1 || target.getUserInfo() != null || target.getFragment() != null || !"/api/client/v4/domain-health".equals(target.getRawPath()) || target.getRawQuery() == null || !target.getRawQuery().matches("nonce=[a-f0-9]{64}")) throw new IOException("CLOCK_ORIGIN");
        return perform((HttpURLConnection) target.toURL().openConnection(Proxy.NO_PROXY), "GET", null, Map.of("Cache-Control", "no-store"), 16384, timeoutMs, null, active);
    }
    public static Reply fetch(URI target, String method, byte[] body, Map<String,String> headers, int max, int timeoutMs, Progress progress) throws IOException { return fetch(target, method, body, headers, max, timeoutMs, progress, uri -> (HttpsURLConnection) uri.toURL().openConnection()); }
    /**
     * With no activity check supplied, the request can never be cancelled through active.
     */
    public static Reply fetch(URI target, String method, byte[] body, Map<String,String> headers, int max, int timeoutMs, Progress progress, Opener opener) throws IOException { return fetch(target, method, body, headers, max, timeoutMs, progress, opener, () -> true); }
    public static Reply fetch(URI target, String method, byte[] body, Map<String,String> headers, int max, int timeoutMs, Progress progress, Opener opener, BooleanSupplier active) throws IOException {
        if (!"https".equals(target.getScheme()) || target.getUserInfo()!=null || target.getFragment()!=null) throw new IOException("HTTP_ORIGIN");
        return perform(opener.open(target), method, body, headers, max, timeoutMs, progress, active);
    }
    private static Reply perform(HttpURLConnection connection, String method, byte[] body, Map<String,String> headers, int max, int timeoutMs, Progress progress, BooleanSupplier active) throws IOException {
        // The fixed 90-second overall deadline bounds the body read as a whole, whereas timeoutMs
        // only limits each single connect or read call.
        long deadline = System.nanoTime()+90_000_000_000L;
        try {
            // Asking for identity encoding makes the byte count checked against max match what the
            // server sends. Caller headers are applied last, so they can override it.
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setConnectTimeout(timeoutMs); connection.setReadTimeout(timeoutMs); connection.setRequestMethod(method); connection.setRequestProperty("Accept-Encoding","identity"); for (var h:headers.entrySet()) connection.setRequestProperty(h.getKey(),h.getValue());
            if (!active.getAsBoolean()) throw new InterruptedIOException("HTTP_CANCELLED");
            if (body!=null) { connection.setDoOutput(true); connection.setFixedLengthStreamingMode(body.length); try(OutputStream output=connection.getOutputStream()){output.write(body);} }
            // An advertised Content-Length above max fails before any body is read. An unknown
            // length (-1) passes, and the read loop enforces the cap instead.
            int status=connection.getResponseCode(); if(!active.getAsBoolean())throw new InterruptedIOException("HTTP_CANCELLED"); long length=connection.getContentLengthLong(); if(length>max) throw new IOException("HTTP_SIZE");
            // Statuses of 400 and above read the error stream, so the caller still gets the
            // server's body. The loop tests out.size() > max - read rather than adding, which
            // cannot overflow. For example, with max 16384, 16000 bytes buffered and a 1000-byte
            // read, 16000 > 15384 throws HTTP_SIZE.
            try(InputStream stream=status<400?connection.getInputStream():connection.getErrorStream();var out=new ByteArrayOutputStream()){
                // The error stream may be absent; the reply body is then empty.
                if(stream!=null){byte[] buffer=new byte[16*1024]; for(int read=0;(read=stream.read(buffer))!=-1;){if(Thread.currentThread().isInterrupted()||!active.getAsBoolean())throw new InterruptedIOException();if(System.nanoTime()>deadline)throw new IOException("HTTP_DEADLINE");if(out.size()>max-read)throw new IOException("HTTP_SIZE");out.write(buffer,0,read);if(progress!=null)progress.update(out.size(),length);}}
                // Headers and content type are read after the body is consumed, before finally
                // disconnects.
                return new Reply(status,out.toByteArray(),connection.getHeaderFields(),connection.getContentType());
            }
        } finally { connection.disconnect(); }
    }
    private BoundedHttp() {}
    @FunctionalInterface public interface Progress { void update(long done,long total); }
    @FunctionalInterface public interface Opener { HttpsURLConnection open(URI uri) throws IOException; }
    /**
     * text always decodes as UTF-8, whatever contentType says.
     */
    public record Reply(int status, byte[] bytes, Map<String,List<String>> headers, String contentType){public String text(){return new String(bytes, StandardCharsets.UTF_8);}}
}
