/*
 * Opens a TLS 1.3 client connection over an existing socket and proves the client to the server by
 * sealing an identity into the ClientHello session id, using a key derived from XDH agreement with
 * a known server public key. It then accepts the server only if the certificate's signature field
 * is an HMAC of the certificate key under that same derived key, and if CertificateVerify and
 * Finished check out. The constructor runs the whole handshake: hello builds the ClientHello, and
 * handshake reads the reply through record and the shared decoder. On success it installs
 * application-traffic Records in read and write. After that, receive opens records and handles
 * alerts, key updates and tickets, while send seals data under the writing lock. directRead and
 * directWrite switch either direction to raw socket bytes with no record protection.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.Ed25519Verifier;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.DestroyFailedException;

public final class RealityStream implements Closeable {
    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;
    /**
     * Collects post-handshake handshake messages, which may span records; receive refuses
     * application data while this holds a partial message.
     */
    private final Tls13.Decoder post = new Tls13.Decoder();
    /**
     * Lock held by send, directWrite, directWriting and the KeyUpdate reply in receive, so a key
     * change never lands between two sealed records of one send.
     */
    private final Object writing = new Object();
    /**
     * When true, the client Finished flight is held in initialFlightPrefix and written together
     * with the first send instead of at once.
     */
    private final boolean coalesceInitialRequest;
    /**
     * read and write stay null until the handshake completes, which is why close checks them.
     */
    private Tls13.Records read;
    private Tls13.Records write;
    private boolean writeEnded, readEnded, directRead, directWrite;
    /**
     * Volatile so a close from another thread is seen by receive and send.
     */
    private volatile boolean closed;
    private int negotiatedCipherSuite;
    private byte[] initialFlightPrefix;
    private String handshakeProfile = "native";

    public int negotiatedCipherSuite() { return negotiatedCipherSuite; }
    public String handshakeProfile() { return handshakeProfile; }

    /**
     * Uses an empty fingerprint and accepts any cipher suite the server picks.
     */
    public RealityStream(Socket socket, String serverName, byte[] serverPublicKey, String shortId) throws Exception {
        this(socket, serverName, serverPublicKey, shortId, "", null);
    }

    public RealityStream(Socket socket, String serverName, byte[] serverPublicKey, String shortId, String fingerprint, Integer expectedCipherSuite)
            throws Exception { this(socket, serverName, serverPublicKey, shortId, fingerprint, expectedCipherSuite, false); }
    /**
     * Builds a stream whose Finished flight goes out in the same write as the first request data.
     */
    static RealityStream forInitialRequest(Socket socket, String serverName, byte[] serverPublicKey, String shortId,
            String fingerprint, Integer expectedCipherSuite) throws Exception {
        return new RealityStream(socket, serverName, serverPublicKey, shortId, fingerprint, expectedCipherSuite, true);
    }

    /**
     * Input is buffered at 64 KiB; any handshake failure closes the socket and record state before
     * the exception is rethrown.
     */
    private RealityStream(Socket socket, String serverName, byte[] serverPublicKey, String shortId, String fingerprint,
            Integer expectedCipherSuite, boolean coalesceInitialRequest) throws Exception {
        this.coalesceInitialRequest = coalesceInitialRequest;
        this.socket = socket;
        int ioBufferSize = 65536;
        this.input = new BufferedInputStream(socket.getInputStream(), ioBufferSize);
        this.output = socket.getOutputStream();
        try { handshake(serverName, serverPublicKey, shortId, fingerprint, expectedCipherSuite); }
        catch (Exception e) { close(); throw e; }
    }
    private static IOException failure(String reason) { return new IOException(reason); }
    private static byte[] random(int length) { byte[] bytes = new byte[length]; new SecureRandom().nextBytes(bytes); return bytes; }
    private static byte[] ext(int type, byte[] data) throws IOException { return IpPacket.join(new byte[] { (byte) (type >>> 8), (byte) type }, Tls13.vector(data, 2)); }

    /**
     * message is the full ClientHello with the sealed session id in place; identity is the 32-byte
     * ciphertext the server must echo; authenticationKey and privateKey are needed later in
     * handshake.
     */
    private record Hello(byte[] message, byte[] identity, byte[] authenticationKey, PrivateKey privateKey) {}
    private static Hello hello(String serverName, byte[] serverPublicKey, String shortId, String fingerprint,
            Integer expectedCipherSuite) throws Exception {
        if (serverName.isEmpty() || serverName.length() > 253 || !serverName.matches("(?i)(?=.*[a-z][a-z0-9-]*$)[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)*")
                || serverPublicKey.length != 32 || !shortId.matches("(?:[0-9a-fA-F]{2}){0,8}")) throw failure("REALITY_OPTIONS");
        KeyPair ephemeral = Tls13.generateXdhKeyPair();
        byte[] random = random(32);
        byte[] authenticationKey = null;
        boolean success = false;
        try {
            byte[] sharedSecret = Tls13.shared(ephemeral.getPrivate(), serverPublicKey);
            try {
                // An HMAC-SHA256 extract over the shared secret, keyed from client random bytes 0
                // to 19, is expanded with the "REALITY" label to a 32-byte AES key.
                authenticationKey = Tls13.expandRaw(Tls13.hmac(Arrays.copyOf(random, 20), sharedSecret, "HmacSHA256"), "REALITY".getBytes(StandardCharsets.US_ASCII), 32);
            } finally { Arrays.fill(sharedSecret, (byte) 0); }

            // In the encoded message, 4 header bytes, 2 version bytes and 32 random bytes put the
            // session id length at offset 38, so the id itself starts at offset 39.
            byte[] message = ClientHelloProfile.hello(serverName, random, Tls13.publicRaw(ephemeral.getPublic()), fingerprint, expectedCipherSuite);
            // Session id plaintext: version bytes, timestamp at 4, short id from 8.
            byte[] identity = new byte[16];
            identity[0] = identity[1] = 1;
            // Epoch seconds are truncated to 32 bits and written at bytes 4 to 7; bytes 2 and 3
            // stay zero.
            IpPacket.put32(identity, 4, (int) Instant.now().getEpochSecond());
            // For example, shortId "0a1b" gives identity[8] = 0x0a and identity[9] = 0x1b; the
            // bytes it leaves out stay zero.
            for (int index = 0; index < shortId.length(); index += 2) identity[8 + index / 2] = (byte) Integer.parseInt(shortId.substring(index, index + 2), 16);

            // Sealed with the ClientHello as AAD and written over its session id field.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is client random bytes 20 to 31, so the 32-byte random is split between
            // the HMAC key and the nonce.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(authenticationKey, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(random, 20, 32)));
            cipher.updateAAD(message);
            byte[] encrypted = cipher.doFinal(identity);
            // 16 plaintext bytes plus the 16-byte tag exactly fill the 32-byte session id; the AAD
            // was the hello as built before this overwrite.
            System.arraycopy(encrypted, 0, message, 39, 32);
            success = true;
            return new Hello(message, encrypted, authenticationKey, ephemeral.getPrivate());
        } finally {
            // On success, ownership of the key and private key passes to handshake, which wipes
            // them in its own finally.
            if (!success) {
                if (authenticationKey != null) Arrays.fill(authenticationKey, (byte) 0);
                try { ephemeral.getPrivate().destroy(); } catch (DestroyFailedException ignored) { }
            }
        }
    }

    /**
     * Reads one record with its 5-byte header; the header must carry version 3,3 and a length of
     * at most 16640 (2^14 + 256); content type is left to callers.
     */
    private byte[] record() throws IOException {
        byte[] header = exact(input, 5);
        int length = IpPacket.u16(header, 3);
        if (header[1] != 3 || header[2] != 3 || length > (1 << 14) + 256) throw failure("TLS_RECORD_HEADER");
        byte[] record = Arrays.copyOf(header, length + 5);
        exact(input, record, 5, length);
        return record;
    }

    /**
     * Loops because read may return fewer bytes than asked; a stream end partway through throws
     * STREAM_TRUNCATED, and a length of 0 returns an empty array.
     */
    public static byte[] exact(InputStream source, int length) throws IOException {
        byte[] data = new byte[length];
        exact(source, data, 0, length);
        return data;
    }

    private static void exact(InputStream source, byte[] data, int offset, int length) throws IOException {
        for (int position = 0; position < length;) {
            int count = source.read(data, offset + position, length - position);
            if (count < 0) throw new EOFException("STREAM_TRUNCATED");
            position += count;
        }
    }

    private void handshake(String serverName, byte[] serverPublicKey, String shortId, String fingerprint, Integer expectedCipherSuite)
            throws Exception {
        Hello hello = hello(serverName, serverPublicKey, shortId, fingerprint, expectedCipherSuite);
        try {
            byte[] transcript;
            Tls13.Decoder decoder;
            Tls13.Schedule schedule;
            // The ClientHello goes in one plaintext handshake record (type 22) with legacy version
            // 3,1 and a two-byte big-endian length.
            output.write(IpPacket.join(new byte[]{22, 3, 1, (byte) (hello.message.length >>> 8), (byte) hello.message.length}, hello.message));
            output.flush();
            decoder = new Tls13.Decoder();

            Tls13.Message found = null;
            // Up to 8 plaintext records may be read to assemble the ServerHello; it must be the
            // only message and end exactly at a record boundary, because later messages use keys
            // derived from a transcript ending there.
            for (int attempt = 0; attempt < 8 && found == null; attempt++) {
                byte[] record = record();
                if (record[0] != 22) throw failure("TLS_EXPECTED_HELLO");
                List<Tls13.Message> messages = decoder.append(Arrays.copyOfRange(record, 5, record.length));
                if (messages.isEmpty()) continue;
                if (messages.size() != 1 || decoder.incomplete()) throw failure("TLS_HELLO_BOUNDARY");
                found = messages.get(0);
            }
            if (found == null || found.type() != 2) throw failure("TLS_HELLO_MISSING");

            Tls13.Cursor cursor = new Tls13.Cursor(found.body());
            if (cursor.number(2) != 0x0303) throw failure("TLS_VERSION");
            // A server random equal to this fixed value is refused as an unsupported retry.
            if (Arrays.equals(cursor.take(32), new byte[]{(byte) 0xCF, 0x21, (byte) 0xAD, 0x74, (byte) 0xE5, (byte) 0x9A, 0x61, 0x11, (byte) 0xBE, 0x1D, (byte) 0x8C, 0x02, 0x1E, 0x65, (byte) 0xB8, (byte) 0x91, (byte) 0xC2, (byte) 0xA2, 0x11, 0x16, 0x7A, (byte) 0xBB, (byte) 0x8C, 0x5E, 0x07, (byte) 0x9E, 0x09, (byte) 0xE2, (byte) 0xC8, (byte) 0xA8, 0x33, (byte) 0x9C})) throw failure("TLS_RETRY_UNSUPPORTED");
            // The server must echo the sealed session id byte for byte.
            if (!Arrays.equals(cursor.vector(1), hello.identity)) throw failure("TLS_SERVER_SELECTION");
            int suite = cursor.number(2);
            Tls13.hashSize(suite);
            // Compression method must be 0, and when a suite was required the server must pick it.
            if ((expectedCipherSuite != null && suite != expectedCipherSuite) || cursor.number(1) != 0) {
                throw failure("TLS_SERVER_SELECTION");
            }

            Map<Integer, byte[]> serverExtensions = extensions(cursor.vector(2));
            cursor.end();
            // Exactly two extensions are allowed: supported_versions holding 3,4 and key_share.
            if (!Arrays.equals(serverExtensions.get(43), new byte[] {3, 4}) || !serverExtensions.keySet().equals(Set.of(43, 51))) throw failure("TLS_SERVER_EXTENSIONS");
            Tls13.Cursor key = new Tls13.Cursor(serverExtensions.get(51));
            // The key share must be group 29 with a 32-byte key.
            if (key.number(2) != 29) throw failure("TLS_KEY_GROUP");
            byte[] serverPublic = key.vector(2);
            key.end();
            if (serverPublic.length != 32) throw failure("TLS_KEY_SIZE");

            // The transcript starts as the ClientHello and ServerHello encodings, without record
            // headers.
            transcript = IpPacket.join(hello.message, found.encoded());
            byte[] secret = Tls13.shared(hello.privateKey, serverPublic);
            try { schedule = Tls13.Schedule.make(secret, transcript, suite); }
            finally { Arrays.fill(secret, (byte) 0); }
            try {
                try (Tls13.Records serverRecords = new Tls13.Records(schedule.serverHandshake(), suite)) {
                    try (Tls13.Records clientRecords = new Tls13.Records(schedule.clientHandshake(), suite)) {
                        int phase = 0, alerts = 0, round = 0;
                        boolean encryptedClientHelloAccepted = false;
                        byte[] certificateKey = null;
                        // phase counts EncryptedExtensions (0 to 1), Certificate (1 to 2),
                        // CertificateVerify (2 to 3) and Finished (3 to 4); at most 64 records are
                        // read.
                        while (round++ < 64 && phase != 4) {
                            byte[] record = record();
                            if (record[0] == 20) {
                                alerts++;
                                // At most two change-cipher-spec records are tolerated, each
                                // exactly this six-byte record; they are neither decrypted nor
                                // added to the transcript.
                                if (alerts > 2 || !Arrays.equals(record, new byte[]{20, 3, 3, 0, 1, 1})) throw failure("");
                                continue;
                            }
                            // Every other record is opened with the server handshake keys, and its
                            // inner content type must be handshake.
                            Tls13.Message handshakeRecord = serverRecords.open(record);
                            if (handshakeRecord.type() != 22) throw failure("TLS_HANDSHAKE_TYPE");
                            // The same decoder used for the ServerHello splits records into
                            // messages, so a message may span records and one record may carry
                            // several.
                            for (Tls13.Message message : decoder.append(handshakeRecord.body())) {
                                if (phase == 0 && message.type() == 8) {
                                    // Its boolean result later selects the client extensions sent
                                    // ahead of Finished.
                                    encryptedClientHelloAccepted = ClientHelloProfile.serverExtensions(message.body(), fingerprint); phase = 1;
                                } else if (phase == 1 && (message.type() == 11 || message.type() == 25)) {
                                    // A compressed certificate (type 25) is accepted only when
                                    // ClientHelloProfile.browser allows it for this fingerprint.
                                    if (message.type() == 25 && !ClientHelloProfile.browser(fingerprint)) throw failure("TLS_UNOFFERED_CERT_COMPRESSION");
                                    certificateKey = certificate(message.type() == 25 ? CertificateCompression.decode(message.body()) : message.body(), hello.authenticationKey); phase = 2;
                                } else if (phase == 2 && message.type() == 15) {
                                    Tls13.Cursor verify = new Tls13.Cursor(message.body());
                                    if (verify.number(2) != 0x0807) throw failure("TLS_SIGNATURE_SCHEME");
                                    byte[] signature = verify.vector(2);
                                    verify.end();
                                    byte[] padding = new byte[64];
                                    Arrays.fill(padding, (byte) 32);
                                    // The digest covers the transcript through Certificate,
                                    // because this message is appended only after its check.
                                    byte[] digest = Tls13.digest(transcript, suite);
                                    // The signed content is 64 bytes of 0x20, the context string,
                                    // a zero byte, then the transcript digest.
                                    byte[] signed = IpPacket.join(padding, "TLS 1.3, server CertificateVerify".getBytes(StandardCharsets.US_ASCII), new byte[]{0}, digest);
                                    if (!Ed25519Verifier.verify(certificateKey, signed, signature)) throw failure("TLS_CERTIFICATE_VERIFY");
                                    phase = 3;
                                } else if (phase == 3 && message.type() == 20) {
                                    // The expected value is computed over the transcript through
                                    // CertificateVerify and compared with MessageDigest.isEqual.
                                    if (!MessageDigest.isEqual(message.body(), Tls13.finished(schedule.serverHandshake(), transcript, suite))) throw failure("TLS_FINISHED");
                                    phase = 4;
                                } else throw failure("TLS_HANDSHAKE_ORDER");
                                // Each message is appended after its check, so every check sees
                                // the transcript up to the previous message only.
                                transcript = IpPacket.join(transcript, message.encoded());
                                if (transcript.length > 256 * 1024) throw failure("TLS_TRANSCRIPT_LIMIT");
                            }
                        }
                        // Finished must have arrived with no partial message left in the decoder.
                        if (phase != 4 || decoder.incomplete()) throw failure("TLS_FINISHED_MISSING");
                        // Application secrets come from the transcript through server Finished;
                        // index 0 is the client's write secret and index 1 the server's.
                        byte[][] application = schedule.application(transcript);
                        byte[] clientExtensions = ClientHelloProfile.clientExtensions(encryptedClientHelloAccepted);
                        // The client Finished covers the transcript plus clientExtensions, since
                        // those bytes go ahead of it in the same sealed record.
                        byte[] clientFinished = new Tls13.Message(20, Tls13.finished(schedule.clientHandshake(), IpPacket.join(transcript, clientExtensions), suite)).encoded();
                        // A plaintext change-cipher-spec record is followed by one handshake
                        // record holding the extensions and Finished, sealed with the client
                        // handshake keys.
                        byte[] outboundFinished = IpPacket.join(new byte[] {20, 3, 3, 0, 1, 1}, clientRecords.seal(IpPacket.join(clientExtensions, clientFinished), 22, 0));
                        if (coalesceInitialRequest) initialFlightPrefix = outboundFinished;
                        else { output.write(outboundFinished); output.flush(); }

                        read = new Tls13.Records(application[1], suite);
                        write = new Tls13.Records(application[0], suite);
                        Arrays.fill(application[0], (byte) 0);
                        Arrays.fill(application[1], (byte) 0);
                        negotiatedCipherSuite = suite;
                        handshakeProfile = ClientHelloProfile.name(fingerprint);
                    }
                }
            } finally {
                // The handshake secrets are zeroed whether or not the handshake succeeded.
                Arrays.fill(schedule.handshake(), (byte) 0);
                Arrays.fill(schedule.clientHandshake(), (byte) 0);
                Arrays.fill(schedule.serverHandshake(), (byte) 0);
            }
        } finally {
            // Done on every exit path, so the authentication key and ephemeral private key do not
            // outlive the handshake.
            Arrays.fill(hello.authenticationKey, (byte) 0);
            try { hello.privateKey.destroy(); } catch (DestroyFailedException ignored) { }
        }
    }

    /**
     * Reads pairs of a two-byte type and a two-byte-length body until the input ends; an empty
     * input gives an empty map, and a repeated type throws.
     */
    public static Map<Integer, byte[]> extensions(byte[] data) throws IOException {
        Tls13.Cursor cursor = new Tls13.Cursor(data);
        Map<Integer, byte[]> result = new HashMap<>();
        while (cursor.remaining() > 0) if (result.put(cursor.number(2), cursor.vector(2)) != null) throw failure("TLS_DUPLICATE_EXTENSION");
        return result;
    }

    /**
     * Minimal DER element reader: encoded keeps the whole tag-length-value, and body keeps only
     * the value.
     */
    private record Der(int tag, byte[] body, byte[] encoded) {
        static Der read(Tls13.Cursor cursor) throws IOException {
            int start = cursor.pos, tag = cursor.number(1), length = cursor.number(1);
            // Only single-byte tags are accepted; the high-tag-number form throws.
            if ((tag & 31) == 31) throw failure("");
            // Long-form lengths take 1 to 3 bytes with no leading zero and must be at least 128;
            // for example 0x82 0x01 0x00 gives count 2 and length 256, while 0x81 0x05 is refused.
            if (length >= 128) {
                int count = length & 127;
                if (count < 1 || count > 3 || cursor.remaining() < count || cursor.bytes[cursor.pos] == 0) throw failure("DER_LENGTH");
                length = cursor.number(count);
                if (length < 128) throw failure("DER_LENGTH");
            }
            byte[] body = cursor.take(length);
            return new Der(tag, body, Arrays.copyOfRange(cursor.bytes, start, cursor.pos));
        }

        /**
         * Only constructed elements (bit 0x20) can be split, into at most 64 children.
         */
        List<Der> children() throws IOException {
            if ((tag & 32) == 0) throw failure("DER_CONSTRUCTED");
            Tls13.Cursor cursor = new Tls13.Cursor(body);
            List<Der> result = new ArrayList<>();
            while (cursor.remaining() > 0) {
                if (result.size() >= 64) throw failure("DER_ELEMENTS");
                result.add(read(cursor));
            }
            return result;
        }
    }

    /**
     * Checks the Certificate message and returns the leaf's 32-byte public key, which the
     * CertificateVerify step then uses.
     */
    private static byte[] certificate(byte[] message, byte[] authenticationKey) throws Exception {
        Tls13.Cursor cursor = new Tls13.Cursor(message);
        // The request context must be empty; each chain entry is a 3-byte-length certificate plus
        // 2-byte-length extensions.
        if (cursor.vector(1).length != 0) throw failure("TLS_CERT_CONTEXT");
        Tls13.Cursor chain = new Tls13.Cursor(cursor.vector(3));
        cursor.end();
        byte[] leafDer = chain.vector(3);
        if (leafDer.length == 0 || leafDer.length > 65536) throw failure("TLS_CERT_SIZE");
        extensions(chain.vector(2));
        // Entries after the leaf, up to 8 entries in all, are parsed for structure only and
        // otherwise ignored.
        for (int entries = 2; chain.remaining() > 0; entries++) {
            if (entries > 8) throw failure("TLS_CERT_CHAIN");
            chain.vector(3);
            extensions(chain.vector(2));
        }

        Tls13.Cursor der = new Tls13.Cursor(leafDer);
        Der certificateElement = Der.read(der);
        der.end();
        if (certificateElement.tag != 0x30) throw failure("REALITY_CERTIFICATE");
        List<Der> fields = certificateElement.children();
        // The leaf must be a three-element SEQUENCE: a to-be-signed SEQUENCE, an algorithm
        // identifier equal to the fixed bytes, and a 65-byte BIT STRING of zero unused bits plus
        // 64 bytes.
        if (fields.size() != 3 || fields.get(0).tag != 0x30 || !Arrays.equals(fields.get(1).encoded, new byte[] {0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70}) || fields.get(2).tag != 3 || fields.get(2).body.length != 65 || fields.get(2).body[0] != 0) throw failure("REALITY_CERTIFICATE");
        List<Der> certificate = fields.get(0).children();
        // An optional explicit [0] version element shifts the later fields by one, so the subject
        // public key info sits at index field + 5.
        int field = certificate.get(0).tag == 0xa0 ? 1 : 0;
        if (certificate.size() < field + 6) throw failure("REALITY_CERTIFICATE");
        List<Der> subjectPublicKey = certificate.get(field + 5).children();
        // The key info must hold the same fixed algorithm identifier and a 33-byte BIT STRING, one
        // zero byte and then the 32-byte key.
        if (subjectPublicKey.size() != 2 || !Arrays.equals(subjectPublicKey.get(0).encoded, new byte[] {0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70}) || subjectPublicKey.get(1).tag != 3 || subjectPublicKey.get(1).body.length != 33 || subjectPublicKey.get(1).body[0] != 0) throw failure("REALITY_CERT_KEY");
        byte[] serverPublicKey = Arrays.copyOfRange(subjectPublicKey.get(1).body, 1, 33);
        // The signature field must carry an HMAC of the certificate key under the session's authentication key.
        if (!MessageDigest.isEqual(Arrays.copyOfRange(fields.get(2).body, 1, 65), Tls13.hmac(authenticationKey, serverPublicKey, "HmacSHA512"))) throw failure("REALITY_SERVER_AUTH");
        return serverPublicKey;
    }

    /**
     * A zero length returns 0 even before direct mode; afterwards this reads raw socket bytes,
     * including any already buffered in input, and returns -1 once closed or ended.
     */
    int receiveDirectInto(byte[] destination, int offset, int length) throws Exception {
        if (offset < 0 || length < 0 || offset > destination.length - length) throw new IndexOutOfBoundsException("REALITY_READ_RANGE");
        if (length == 0) return 0;
        if (!directRead) throw failure("VISION_DIRECT_BOUNDARY_REQUIRED");
        if (closed || readEnded) return -1;
        int read = input.read(destination, offset, length);
        if (read < 0) readEnded = true;
        return read;
    }
    /**
     * Returns null at end of stream; in direct mode it returns up to 65536 raw bytes, copied down
     * to the count actually read.
     */
    public byte[] receive() throws Exception {
        if (closed || readEnded) return null;
        if (directRead) {
            byte[] data = new byte[65536], result = null;
            int read = input.read(data);
            if (read < 0) readEnded = true;
            else result = read == data.length ? data : Arrays.copyOf(data, read);
            return result;
        }
        // At most 64 non-data records are handled per call before giving up.
        for (int round = 0; round < 64; round++) {
            Tls13.Message message = read.open(record());
            if (message.type() == 23) {
                if (post.incomplete()) throw failure("TLS_POST_BOUNDARY");
                return message.body();
            }
            if (message.type() == 21) {
                // Only the alerts 1,0 and 2,0 (level, then description 0) end the stream cleanly;
                // any other alert throws.
                if (!Arrays.equals(message.body(), new byte[]{1, 0}) && !Arrays.equals(message.body(), new byte[]{2, 0})) throw failure("TLS_ALERT");
                readEnded = true;
                return null;
            }
            for (Tls13.Message postMessage : post.append(message.body())) {
                if (postMessage.type() == 24) {
                    // A KeyUpdate body must be a single byte 0 or 1; the receive key always moves
                    // forward, and on 1 a KeyUpdate of 0 is sent under the old write key before
                    // the write key moves forward.
                    if (postMessage.body().length != 1 || postMessage.body()[0] > 1 || this.post.incomplete()) throw failure("TLS_KEY_UPDATE");
                    read.update();
                    if (postMessage.body()[0] == 1) synchronized (writing) {
                            output.write(write.seal(new Tls13.Message(24, new byte[]{0}).encoded(), 22, 0));
                            write.update();
                            output.flush();
                        }
                } else if (postMessage.type() != 4 || postMessage.body().length > 8192) throw failure("TLS_POST_HANDSHAKE");
            }
        }
        throw failure("TLS_POST_LIMIT");
    }

    /**
     * The held Finished flight is cleared as it is taken, so only the first write after the
     * handshake carries it.
     */
    private void writeFlight(byte[] flight) throws IOException {
        byte[] prefix = initialFlightPrefix;
        initialFlightPrefix = null;
        output.write(prefix == null ? flight : IpPacket.join(prefix, flight));
    }

    /**
     * Sealed data is split into 16384-byte records, so 40000 bytes become 16384, 16384 and 7232;
     * with empty data and no finish, nothing is written and a held prefix stays held.
     */
    public void send(byte[] data, boolean finish) throws Exception {
        synchronized (writing) {
            if (closed || writeEnded) throw failure("REALITY_CLOSED");
            if (directWrite) writeFlight(data);
            else for (int position = 0; position < data.length; position += 16 * 1024)
                    writeFlight(write.seal(Arrays.copyOfRange(data, position, Math.min(data.length, position + 16 * 1024)), 23, 0));
            // Finishing sends a 1,0 alert unless in direct mode, then shuts down the socket's
            // output side; later sends throw REALITY_CLOSED.
            if (finish) { writeEnded = true; if (!directWrite) writeFlight(write.seal(new byte[]{1, 0}, 21, 0)); output.flush(); socket.shutdownOutput(); }
            else output.flush();
        }
    }
    public void directRead() { directRead = true; }
    /**
     * Switched under the writing lock so the mode cannot change partway through a send.
     */
    public void directWrite() { synchronized (writing) { directWrite = true; } }
    public boolean directReading() { return directRead; }
    public boolean directWriting() { synchronized (writing) { return directWrite; } }

    @Override public void close() {
        // Set before the socket closes, so a concurrent receive or send sees it; the Records are
        // closed even if socket.close throws.
        closed = true;
        try { socket.close(); } catch (IOException ignored) { } finally { if (read != null) read.close(); if (write != null) write.close(); }
    }
}
