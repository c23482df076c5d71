/*
 * Implements the TLS 1.3 building blocks: the HMAC-based key schedule, handshake message framing
 * and parsing, per-direction AEAD record protection, and X25519 key agreement. An X25519 shared
 * secret from shared() feeds Schedule.make together with the hello transcript, which yields
 * handshake traffic secrets and later application secrets. Each traffic secret becomes its own
 * Records instance, which encrypts or decrypts records and advances a per-key sequence number.
 * Handshake bytes taken out of records are reassembled into Messages by Decoder, and message
 * bodies are parsed with Cursor. The only shared state is the static XDH provider, which every key
 * operation reads.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** TLS 1.3 handshake, key schedule, and AEAD records. */
public final class Tls13 {
    /**
     * Holds the handshake secret and both handshake traffic secrets, plus the suite, so that
     * application() uses the same hash. The arrays are stored as given, not copied.
     */
    public record Schedule(byte[] handshake, byte[] clientHandshake, byte[] serverHandshake, int suite) {
        public static Schedule make(byte[] sharedSecret, byte[] hello) throws GeneralSecurityException {
            return make(sharedSecret, hello, 0x1301);
        }

        /**
         * Runs the extract steps with no pre-shared key: early = HMAC(zeros, zeros), then a
         * "derived" secret, then handshake = HMAC(derived, sharedSecret). Each traffic secret is
         * derived from the hash of hello. For suite 0x1302 the zero key is 48 bytes, otherwise 32.
         */
        public static Schedule make(byte[] sharedSecret, byte[] hello, int suite) throws GeneralSecurityException {
            byte[] zero = new byte[hashSize(suite)];
            byte[] early = hmac(zero, zero, macAlgorithm(suite));
            byte[] derived = derive(early, "derived", new byte[0], suite);
            try {
                byte[] handshake = hmac(derived, sharedSecret, macAlgorithm(suite));
                return new Schedule(
                        handshake,
                        derive(handshake, "c hs traffic", hello, suite),
                        derive(handshake, "s hs traffic", hello, suite),
                        suite);
            } finally {
                // Only the intermediates are wiped; the handshake secret stays in the record
                // because application() needs it.
                Arrays.fill(early, (byte) 0);
                Arrays.fill(derived, (byte) 0);
            }
        }

        /**
         * Extracts the master secret from an all-zero input of hash size and returns {client,
         * server} application traffic secrets. The handshake secret is not wiped, so this can be
         * called more than once.
         */
        public byte[][] application(byte[] transcriptThroughServerFinished) throws GeneralSecurityException {
            byte[] derived = derive(handshake, "derived", new byte[0], suite);
            byte[] master = hmac(derived, new byte[hashSize(suite)], macAlgorithm(suite));
            try {
                return new byte[][]{
                        derive(master, "c ap traffic", transcriptThroughServerFinished, suite),
                        derive(master, "s ap traffic", transcriptThroughServerFinished, suite),
                };
            } finally {
                Arrays.fill(derived, (byte) 0);
                Arrays.fill(master, (byte) 0);
            }
        }
    }

    public record Message(int type, byte[] body) {
        /** Encodes the message with its one-byte type and three-byte length. */
        public byte[] encoded() throws IOException {
            // The cap is 1 << 18 = 262144 bytes, well below what the 24-bit length field can hold,
            // and it matches Decoder's limit.
            if (body.length > 1 << 18) throw new IOException("TLS_HANDSHAKE_SIZE");
            return IpPacket.join(new byte[]{(byte) type, (byte) (body.length >>> 16), (byte) (body.length >>> 8),
                    (byte) body.length}, body);
        }
    }

    /**
     * Also serves as suite validation: any unknown suite throws, which is why callers sometimes
     * invoke it only for that check.
     */
    public static int hashSize(int suite) throws GeneralSecurityException {
        return switch (suite) {
            case 0x1303, 0x1301 -> 32;
            case 0x1302 -> 48;
            default -> throw new GeneralSecurityException("TLS_CIPHER_SUITE");
        };
    }

    private static String macAlgorithm(int suite) throws GeneralSecurityException {
        // Every 32-byte suite uses SHA-256, and only the 48-byte suite uses SHA-384.
        return hashSize(suite) == 48 ? "HmacSHA384" : "HmacSHA256";
    }

    public static byte[] digest(byte[] value) throws GeneralSecurityException { return digest(value, 0x1301); }
    public static byte[] digest(byte[] value, int suite) throws GeneralSecurityException {
        return MessageDigest.getInstance(hashSize(suite) == 48 ? "SHA-384" : "SHA-256").digest(value);
    }

    public static byte[] hmac(byte[] key, byte[] value, String algorithm) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(value);
    }

    public static byte[] expandRaw(byte[] pseudorandomKey, byte[] info, int length) throws GeneralSecurityException {
        return expandRaw(pseudorandomKey, info, length, 0x1301);
    }

    /**
     * HKDF-Expand: block n = HMAC(prk, block n-1 || info || n). The counter is a single byte, so
     * at most 255 blocks are allowed. For example, length 40 with a 32-byte hash takes all 32
     * bytes of block 1 and 8 bytes of block 2.
     */
    public static byte[] expandRaw(byte[] pseudorandomKey, byte[] info, int length, int suite) throws GeneralSecurityException {
        if (length < 0 || length > hashSize(suite) * 255) {
            throw new GeneralSecurityException("HKDF_SIZE");
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] previous = new byte[0];
        for (int counter = 1; result.size() < length; counter++) {
            byte[] current = hmac(pseudorandomKey, IpPacket.join(previous, info, new byte[]{(byte) counter}),
                    macAlgorithm(suite));
            // Each block is wiped once it has been chained into the next one, and the last block
            // is wiped after the loop.
            Arrays.fill(previous, (byte) 0);
            result.write(current, 0, Math.min(current.length, length - result.size()));
            previous = current;
        }
        Arrays.fill(previous, (byte) 0);
        return result.toByteArray();
    }

    public static byte[] expand(byte[] pseudorandomKey, String label, byte[] context, int length)
            throws GeneralSecurityException {
        return expand(pseudorandomKey, label, context, length, 0x1301);
    }

    public static byte[] expand(byte[] pseudorandomKey, String label, byte[] context, int length, int suite)
            throws GeneralSecurityException {
        // Builds the HkdfLabel: a two-byte output length, a one-byte label length, the label
        // prefixed with "tls13 ", then a one-byte context length and the context. For example,
        // "key" with length 16 and an empty context gives 00 10 09, the nine label bytes, then 00.
        byte[] fullLabel = ("tls13 " + label).getBytes(StandardCharsets.US_ASCII);
        // Both lengths must fit in the single length byte that precedes them.
        if (fullLabel.length > 255 || context.length > 255) {
            throw new GeneralSecurityException("TLS_LABEL");
        }
        byte[] info = IpPacket.join(
                new byte[]{(byte) (length >>> 8), (byte) length, (byte) fullLabel.length}, fullLabel,
                new byte[]{(byte) context.length}, context);
        return expandRaw(pseudorandomKey, info, length, suite);
    }

    public static byte[] derive(byte[] secret, String label, byte[] transcript) throws GeneralSecurityException {
        return derive(secret, label, transcript, 0x1301);
    }

    /**
     * Derive-Secret: the context is the hash of the transcript, and the output is one hash in
     * length. An empty transcript still goes through the digest and is not passed as an empty
     * context.
     */
    public static byte[] derive(byte[] secret, String label, byte[] transcript, int suite) throws GeneralSecurityException {
        return expand(secret, label, digest(transcript, suite), hashSize(suite), suite);
    }

    public static byte[] finished(byte[] trafficSecret, byte[] transcript) throws GeneralSecurityException {
        return finished(trafficSecret, transcript, 0x1301);
    }

    /**
     * The finished key is expanded from the traffic secret with the label "finished". The verify
     * data is HMAC(finishedKey, hash(transcript)) and is one hash long.
     */
    public static byte[] finished(byte[] trafficSecret, byte[] transcript, int suite) throws GeneralSecurityException {
        byte[] finishedKey = expand(trafficSecret, "finished", new byte[0], hashSize(suite), suite);
        try {
            return hmac(finishedKey, digest(transcript, suite), macAlgorithm(suite));
        } finally {
            Arrays.fill(finishedKey, (byte) 0);
        }
    }

    /**
     * Prefixes body with a big-endian length of prefix bytes. For example, a 300-byte body with
     * prefix 2 gets 01 2C. A body of 256^prefix bytes or more is rejected.
     */
    public static byte[] vector(byte[] body, int prefix) throws IOException {
        if (prefix < 1 || prefix > 3 || body.length >= 1 << (prefix * 8)) throw new IOException("WIRE_SIZE");
        byte[] length = new byte[prefix];
        for (int index = 0; index < prefix; index++) {
            length[index] = (byte) (body.length >>> ((prefix - index - 1) * 8));
        }
        return IpPacket.join(length, body);
    }

    /**
     * Reads sequentially through the array it is given, without copying it. pos is public and is
     * advanced only by successful take calls.
     */
    public static final class Cursor {
        public int pos;
        public final byte[] bytes;

        public Cursor(byte[] bytes) {
            this.bytes = bytes;
        }

        public int remaining() {
            return bytes.length - pos;
        }

        public byte[] take(int length) throws IOException {
            // On a negative or oversized length, pos is left unchanged.
            if (length < 0 || length > remaining()) throw new IOException("WIRE_TRUNCATED");
            byte[] value = Arrays.copyOfRange(bytes, pos, pos + length);
            pos += length;
            return value;
        }

        /**
         * Reads a big-endian unsigned value. number(2) on bytes 01 2C returns 300, and size 0
         * returns 0 without consuming anything.
         */
        public int number(int size) throws IOException {
            int result = 0;
            for (byte value : take(size)) {
                result = (result << 8) | (value & 0xff);
            }
            return result;
        }

        public byte[] vector(int prefix) throws IOException {
            // If the body is truncated, the length prefix has already been consumed by the time
            // take throws.
            return take(number(prefix));
        }

        public void end() throws IOException {
            // Call this after parsing a structure so that trailing bytes are rejected.
            if (remaining() != 0) throw new IOException("WIRE_TRAILING");
        }
    }

    /**
     * Reassembles handshake messages that may span several appended chunks. buffer carries the
     * bytes of an unfinished message from one call to the next.
     */
    public static final class Decoder {
        private byte[] buffer = new byte[0];

        public boolean incomplete() {
            // True while bytes of a partial message are waiting for more input.
            return buffer.length != 0;
        }

        public List<Message> append(byte[] data) throws IOException {
            // The check runs before joining and uses long arithmetic, so the buffer never exceeds
            // one maximum message plus its four-byte header.
            if ((long) buffer.length + data.length > 4 + (1 << 18)) throw new IOException("TLS_HANDSHAKE_SIZE");
            buffer = IpPacket.join(buffer, data);
            List<Message> result = new ArrayList<>();
            int position = 0;
            while (buffer.length - position >= 4) {
                // The 24-bit body length is made of byte 1 as the high part and bytes 2 and 3
                // below it; byte 0 is the message type.
                int length = (buffer[position + 1] & 0xff) << 16;
                length |= IpPacket.u16(buffer, position + 2);
                if (length > 1 << 18) throw new IOException("TLS_HANDSHAKE_SIZE");
                // A message that is not yet complete stops the loop; its bytes are kept for the
                // next append.
                if (buffer.length - position < 4 + length) break;
                result.add(new Message(buffer[position] & 0xff,
                        Arrays.copyOfRange(buffer, position + 4, position + 4 + length)));
                position += 4 + length;
            }
            // Only the unconsumed tail is kept, which is empty when every message was complete.
            buffer = Arrays.copyOfRange(buffer, position, buffer.length);
            return result;
        }
    }

    /**
     * Extends AEADBadTagException, so existing handlers for that type still catch it. It records
     * the suite, the sequence number that failed, the record size, and whether a freshly built
     * cipher could decrypt the same record.
     */
    public static final class RecordAuthenticationException extends AEADBadTagException {
        public final int suite;
        public final long sequence;
        public final int recordBytes;
        public final boolean freshCipherVerified;

        private RecordAuthenticationException(int suite, long sequence, int recordBytes,
                boolean freshCipherVerified, AEADBadTagException cause) {
            super("TLS_RECORD_AUTHENTICATION");
            this.suite = suite;
            this.sequence = sequence;
            this.recordBytes = recordBytes;
            this.freshCipherVerified = freshCipherVerified;
            initCause(cause);
        }

        public String diagnosticCode() {
            // The suite is printed in decimal. For example, suite 0x1301, sequence 7, 100 bytes
            // and no fresh success give TLS_AUTH_SUITE_4865_SEQ_7_BYTES_100_FRESH_false.
            return "TLS_AUTH_SUITE_" + suite + "_SEQ_" + (Long.toUnsignedString(sequence))
                    + "_BYTES_" + recordBytes + "_FRESH_" + freshCipherVerified;
        }
    }

    /**
     * Protects one direction of traffic under one secret: key and iv are expanded from it, and
     * sequence counts records since the last key change. Cipher objects are cached per mode and
     * re-initialised for each record. Public operations are synchronized on the instance.
     */
    public static final class Records implements AutoCloseable {
        private final int suite;
        private byte[] secret;
        private byte[] key;
        private byte[] iv;
        private long sequence;
        private boolean closed;
        private Cipher encryptCipher;
        private Cipher decryptCipher;

        public Records(byte[] secret) throws GeneralSecurityException { this(secret, 0x1301); }
        public Records(byte[] secret, int suite) throws GeneralSecurityException {
            // Validates the suite before any field is assigned.
            hashSize(suite);
            this.suite = suite;
            init(secret);
        }

        private void init(byte[] secret) throws GeneralSecurityException {
            if (secret.length != hashSize(suite)) {
                throw new GeneralSecurityException("TLS_SECRET");
            }
            // Key length is 16 bytes for 0x1301 and 32 for the other suites. The new key and iv
            // are derived before clear(), so a failed expansion leaves the old keys intact.
            byte[] nextKey = Tls13.expand(secret, "key", new byte[0], suite == 0x1301 ? 16 : 32, suite);
            byte[] nextIv = Tls13.expand(secret, "iv", new byte[0], 12, suite);
            clear();
            // The secret is cloned, so callers such as update() can wipe their own array
            // afterwards.
            this.secret = secret.clone();
            key = nextKey;
            iv = nextIv;
            sequence = 0;
        }

        private void clear() {
            // Dropping the cached ciphers forces the next record to build a cipher under the new
            // key.
            encryptCipher = null;
            decryptCipher = null;
            if (secret != null) Arrays.fill(secret, (byte) 0);
            if (key != null) Arrays.fill(key, (byte) 0);
            if (iv != null) Arrays.fill(iv, (byte) 0);
        }

        @Override public synchronized void close() {
            // Can be called more than once; every later seal, open or update throws
            // TLS_RECORDS_CLOSED.
            closed = true;
            clear();
        }

        private void requireOpen() throws GeneralSecurityException {
            if (closed) throw new GeneralSecurityException("TLS_RECORDS_CLOSED");
        }

        /**
         * Tries two transformation names under which providers offer ChaCha20-Poly1305.
         */
        private static Cipher chacha20Poly1305() throws GeneralSecurityException {
            try {
                return Cipher.getInstance("ChaCha20-Poly1305");
            } catch (NoSuchAlgorithmException | NoSuchPaddingException unavailable) {
                return Cipher.getInstance("ChaCha20/Poly1305/NoPadding");
            }
        }

        private Cipher cipher(int mode, byte[] header) throws GeneralSecurityException {
            requireOpen();
            // A sequence of -1 is the unsigned maximum; refusing it stops the counter from
            // wrapping back to a nonce already used.
            if (sequence == -1) throw new GeneralSecurityException("TLS_SEQUENCE");
            // The nonce is iv XORed with the 64-bit big-endian sequence in its last eight bytes.
            // Sequence 1 flips only the low bit of byte 11.
            byte[] currentNonce = iv.clone();
            for (int index = 0; index < 8; index++) {
                currentNonce[11 - index] ^= (byte) (sequence >>> (index * 8));
            }
            Cipher cipher = mode == Cipher.ENCRYPT_MODE ? encryptCipher : decryptCipher;
            if (cipher == null) {
                cipher = suite == 0x1303 ? chacha20Poly1305() : Cipher.getInstance("AES/GCM/NoPadding");
                if (mode == Cipher.ENCRYPT_MODE) encryptCipher = cipher;
                else decryptCipher = cipher;
            }
            // Initialising on every call is what installs the new per-record nonce on a cached
            // cipher.
            if (suite == 0x1303) {
                cipher.init(mode, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(currentNonce));
            } else {
                cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, currentNonce));
            }
            // The five-byte record header is authenticated as additional data.
            cipher.updateAAD(header);
            return cipher;
        }

        public synchronized byte[] seal(byte[] plaintext, int contentType, int padding) throws GeneralSecurityException {
            requireOpen();
            // Only alert (21), handshake (22) and application data (23) types are accepted.
            // Content plus the type byte plus padding may not exceed 16385 bytes.
            if (contentType != 21 && contentType != 22 && contentType != 23 || plaintext.length > 16_384
                    || padding < 0 || plaintext.length + (long) padding + 1 > 16_385) {
                throw new GeneralSecurityException("TLS_RECORD_SIZE");
            }
            byte[] inner = Arrays.copyOf(plaintext, plaintext.length + 1 + padding);
            inner[plaintext.length] = (byte) contentType;
            // The outer header is always type 0x17, version 03 03, and a length that includes the
            // 16-byte tag. For example, 100 bytes with no padding give an inner length of 101, a
            // length field of 117, and a 122-byte record.
            byte[] header = new byte[]{0x17, 0x03, 0x03,
                    (byte) ((inner.length + 16) >>> 8), (byte) (inner.length + 16)};
            byte[] ciphertext = cipher(Cipher.ENCRYPT_MODE, header).doFinal(inner);
            // The sequence advances only after encryption has succeeded.
            sequence++;
            return IpPacket.join(header, ciphertext);
        }

        public synchronized Message open(byte[] record) throws GeneralSecurityException {
            requireOpen();
            // 22 bytes is the minimum: the header, the tag and one type byte. The length field
            // must match the rest of the record exactly.
            if (record.length < 22 || record[0] != 0x17 || record[1] != 3 || record[2] != 3
                    || IpPacket.u16(record, 3) != record.length - 5 || record.length > 16_384 + 256 + 5) {
                throw new GeneralSecurityException("TLS_RECORD");
            }
            byte[] inner;
            try {
                inner = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(record, 5))
                        .doFinal(record, 5, record.length - 5);
            } catch (AEADBadTagException authenticationFailure) {
                // Retry once with a fresh cipher to tell a stale cipher state from a bad record.
                decryptCipher = null;
                // Both attempts use the same sequence. True means a new cipher accepted the record
                // that the cached one rejected. The sequence never advances on failure.
                boolean freshCipherVerified = false;
                try {
                    byte[] diagnosticPlaintext = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(record, 5))
                            .doFinal(record, 5, record.length - 5);
                    Arrays.fill(diagnosticPlaintext, (byte) 0);
                    freshCipherVerified = true;
                } catch (GeneralSecurityException ignored) {
                    // Keep the original authentication failure.
                } finally {
                    // The cache is cleared in every case, so the next record builds a new cipher.
                    decryptCipher = null;
                }
                throw new RecordAuthenticationException(
                        suite, sequence, record.length, freshCipherVerified, authenticationFailure);
            }
            // Scans back over the zero padding to find the content type. For inner bytes h i 22 0
            // 0, type ends at index 2, so the content is "hi" with type 22. An all-zero inner
            // makes type negative, which is rejected.
            int type = inner.length - 1;
            while (type >= 0 && inner[type] == 0) type--;
            // The content before the type byte may be at most 16384 bytes.
            if (type < 0 || inner[type] != 21 && inner[type] != 22 && inner[type] != 23 || type > 16_384) {
                throw new GeneralSecurityException("TLS_INNER");
            }
            sequence++;
            return new Message(inner[type] & 0xff, Arrays.copyOf(inner, type));
        }

        public synchronized void update() throws GeneralSecurityException {
            requireOpen();
            // The next secret is expanded from the current one with the label "traffic upd".
            // init() then replaces key and iv and resets the sequence to 0.
            byte[] nextSecret = Tls13.expand(secret, "traffic upd", new byte[0], hashSize(suite), suite);
            try {
                init(nextSecret);
            } finally {
                // nextSecret can be wiped because init() keeps its own clone.
                Arrays.fill(nextSecret, (byte) 0);
            }
        }
    }

    /**
     * When null, the default provider lookup is used. volatile makes a provider installed from
     * another thread visible to later calls.
     */
    private static volatile Provider legacyXdhProvider;

    /** Installs the provider used for XDH operations. */
    public static void setLegacyXdhProvider(Provider provider) {
        legacyXdhProvider = Objects.requireNonNull(provider);
    }

    /** Creates a fresh X25519 key pair. */
    static KeyPair generateXdhKeyPair() throws GeneralSecurityException {
        // Read once into a local, so a single operation uses one provider throughout.
        Provider provider = legacyXdhProvider;
        KeyPairGenerator generator = provider == null
                ? KeyPairGenerator.getInstance("XDH")
                : KeyPairGenerator.getInstance("XDH", provider);
        // Selects the 255-bit curve size for XDH.
        generator.initialize(255);
        return generator.generateKeyPair();
    }

    /** Extracts the 32-byte X25519 public value from an X509 key. */
    public static byte[] publicRaw(PublicKey key) throws GeneralSecurityException {
        // The X509 encoding of an X25519 key is a 12-byte prefix followed by the 32-byte u-value.
        byte[] encoded = key.getEncoded();
        // Anything other than the 44-byte encoding that the comment above describes is refused.
        if (encoded.length != 44) throw new GeneralSecurityException("X25519_KEY");
        return Arrays.copyOfRange(encoded, 12, 44);
    }

    /** Computes the X25519 shared secret and rejects an all-zero result. */
    public static byte[] shared(PrivateKey privateKey, byte[] publicValue) throws GeneralSecurityException {
        if (publicValue.length != 32) throw new GeneralSecurityException("X25519_KEY");
        byte[] x509Prefix = new byte[]{
                0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00
        };
        Provider provider = legacyXdhProvider;
        KeyFactory factory = provider == null ? KeyFactory.getInstance("XDH")
                : KeyFactory.getInstance("XDH", provider);
        // The raw value is wrapped in the same X509 shape that publicRaw strips off.
        PublicKey peer = factory.generatePublic(new X509EncodedKeySpec(IpPacket.join(x509Prefix, publicValue)));
        KeyAgreement agreement = provider == null ? KeyAgreement.getInstance("XDH")
                : KeyAgreement.getInstance("XDH", provider);
        agreement.init(privateKey);
        agreement.doPhase(peer, true);
        byte[] result = agreement.generateSecret();
        // ORs every byte together, so the result is zero only when all bytes are zero. Every byte
        // is visited whatever the values are.
        int difference = 0;
        for (byte item : result) difference |= item;
        if (difference == 0) throw new GeneralSecurityException("X25519_ZERO");
        return result;
    }

    /**
     * No instances; all members are static or nested types.
     */
    private Tls13() {}
}
