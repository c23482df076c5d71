/*
 * Opens an RFC 8879 CompressedCertificate, which a browser-shaped hello invites by offering
 * compress_certificate with Brotli, the only algorithm the profiles offer. The result is the plain
 * Certificate message body; the transcript keeps the compressed message as it came.
 */
package com.evlebex.nativeandroid.engine;

import org.brotli.dec.BrotliInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

final class CertificateCompression {
    private CertificateCompression() {}

    /** algorithm u16 | uncompressed_length u24 | compressed_certificate_message<1..2^24-1>. */
    static byte[] decode(byte[] body) throws IOException {
        Tls13.Cursor cursor = new Tls13.Cursor(body);
        if (cursor.number(2) != 2) throw new IOException("TLS_CERT_COMPRESSION");
        int length = cursor.number(3);
        byte[] compressed = cursor.vector(3);
        cursor.end();
        // The declared size is capped at the handshake limit before anything is inflated.
        if (length == 0 || length > 1 << 18 || compressed.length == 0) throw new IOException("TLS_CERT_COMPRESSION");
        byte[] certificate = new byte[length];
        try (InputStream input = new BrotliInputStream(new ByteArrayInputStream(compressed))) {
            int done = 0;
            for (int read; done < length && (read = input.read(certificate, done, length - done)) > 0; ) done += read;
            // Anything but exactly the declared size is a bad_certificate (RFC 8879 §4).
            if (done != length || input.read() >= 0) throw new IOException("TLS_CERT_DECOMPRESSED_SIZE");
        } catch (RuntimeException corrupt) {
            throw new IOException("TLS_CERT_DECOMPRESSION", corrupt);
        }
        return certificate;
    }
}
