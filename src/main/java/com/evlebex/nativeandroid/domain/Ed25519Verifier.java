/*
 * RFC 8032 Ed25519 (pure, no context) signature verification. The platform only has Ed25519 from
 * API 33 and minSdk is 28, so the bundled Bouncy Castle implementation does the work; it rejects
 * non-canonical S values and undecodable points by returning false.
 */
package com.evlebex.nativeandroid.domain;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

public final class Ed25519Verifier {
    /** False for a wrong-sized key or signature, an invalid key point or a bad signature. */
    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        if (publicKey == null || message == null || signature == null
                || publicKey.length != Ed25519.PUBLIC_KEY_SIZE || signature.length != Ed25519.SIGNATURE_SIZE) {
            return false;
        }
        return Ed25519.verify(signature, 0, publicKey, 0, message, 0, message.length);
    }

    private Ed25519Verifier() {}
}
