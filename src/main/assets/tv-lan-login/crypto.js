/*
 * AES-256-GCM sealing for the TV's LAN sign-in page (FIPS 197, NIST SP 800-38D). The page is
 * plain HTTP on the LAN, which browsers do not treat as a secure context, so crypto.subtle is
 * missing there; only crypto.getRandomValues is taken from the browser. Only encryption is needed.
 */
(function (global) {
  "use strict";
  var SBOX = new Uint8Array(256);
  function xtime(a) { return ((a << 1) ^ (a & 0x80 ? 0x1b : 0)) & 0xff; }
  function rotl(x, s) { return ((x << s) | (x >> (8 - s))) & 0xff; }
  // p steps through the multiplicative group by 3 and q by its inverse, so q = 1/p; the S-box
  // value is the affine transform of that inverse (0 has no inverse and maps to 0x63).
  (function () {
    var p = 1, q = 1;
    do {
      p = p ^ xtime(p);
      q ^= q << 1; q ^= q << 2; q ^= q << 4; q &= 0xff; if (q & 0x80) q ^= 0x09;
      SBOX[p] = q ^ rotl(q, 1) ^ rotl(q, 2) ^ rotl(q, 3) ^ rotl(q, 4) ^ 0x63;
    } while (p !== 1);
    SBOX[0] = 0x63;
  })();

  /** 32-byte key to the 15 round keys (240 bytes). */
  function expand(key) {
    var w = new Uint8Array(240), rcon = 1, i, j, t;
    w.set(key);
    for (i = 32; i < 240; i += 4) {
      t = [w[i - 4], w[i - 3], w[i - 2], w[i - 1]];
      if (i % 32 === 0) { t = [SBOX[t[1]] ^ rcon, SBOX[t[2]], SBOX[t[3]], SBOX[t[0]]]; rcon = xtime(rcon); }
      else if (i % 32 === 16) t = [SBOX[t[0]], SBOX[t[1]], SBOX[t[2]], SBOX[t[3]]];
      for (j = 0; j < 4; j++) w[i + j] = w[i - 32 + j] ^ t[j];
    }
    return w;
  }

  /** One block; the state is column-major, byte i at row i % 4 of column i >> 2. */
  function encrypt(w, input) {
    var s = new Uint8Array(16), t = new Uint8Array(16), r, i, c, a0, a1, a2, a3, x;
    for (i = 0; i < 16; i++) s[i] = input[i] ^ w[i];
    for (r = 1; r <= 14; r++) {
      // SubBytes and ShiftRows together: row k takes the byte k columns to its right.
      for (i = 0; i < 16; i++) t[i] = SBOX[s[(i + 4 * (i % 4)) % 16]];
      if (r < 14) for (c = 0; c < 16; c += 4) {
        a0 = t[c]; a1 = t[c + 1]; a2 = t[c + 2]; a3 = t[c + 3]; x = a0 ^ a1 ^ a2 ^ a3;
        t[c] ^= x ^ xtime(a0 ^ a1); t[c + 1] ^= x ^ xtime(a1 ^ a2);
        t[c + 2] ^= x ^ xtime(a2 ^ a3); t[c + 3] ^= x ^ xtime(a3 ^ a0);
      }
      for (i = 0; i < 16; i++) s[i] = t[i] ^ w[16 * r + i];
    }
    return s;
  }

  /** x times h in GCM's bit-reflected GF(2^128) (SP 800-38D, algorithm 1). */
  function gmul(x, h) {
    var z = new Uint8Array(16), v = h.slice(), i, j, lsb;
    for (i = 0; i < 128; i++) {
      if (x[i >> 3] & (0x80 >> (i & 7))) for (j = 0; j < 16; j++) z[j] ^= v[j];
      lsb = v[15] & 1;
      for (j = 15; j > 0; j--) v[j] = (v[j] >>> 1) | (v[j - 1] << 7);
      v[0] >>>= 1;
      if (lsb) v[0] ^= 0xe1;
    }
    return z;
  }

  function ghash(h, y, data) {
    for (var i = 0; i < data.length; i += 16) {
      for (var j = 0; j < 16 && i + j < data.length; j++) y[j] ^= data[i + j];
      y = gmul(y, h);
    }
    return y;
  }

  /** nonce (12 random bytes) || ciphertext || 16-byte tag, the layout the TV decrypts. */
  function seal(key, aad, plain) {
    var w = expand(key), h = encrypt(w, new Uint8Array(16)), nonce = new Uint8Array(12);
    global.crypto.getRandomValues(nonce);
    var j0 = new Uint8Array(16), ctr, out = new Uint8Array(12 + plain.length + 16), i, j, k, ks;
    j0.set(nonce); j0[15] = 1; ctr = j0.slice(); out.set(nonce);
    for (i = 0; i < plain.length; i += 16) {
      for (k = 15; k >= 12 && (ctr[k] = (ctr[k] + 1) & 0xff) === 0; k--);
      ks = encrypt(w, ctr);
      for (j = 0; j < 16 && i + j < plain.length; j++) out[12 + i + j] = plain[i + j] ^ ks[j];
    }
    var cipher = out.subarray(12, 12 + plain.length), lengths = new Uint8Array(16);
    // Bit lengths of the associated data and the ciphertext, 64-bit big-endian each.
    [aad.length * 8, plain.length * 8].forEach(function (bits, half) {
      for (k = 7; k >= 0; k--) { lengths[8 * half + k] = bits & 0xff; bits = Math.floor(bits / 256); }
    });
    var y = ghash(h, ghash(h, ghash(h, new Uint8Array(16), aad), cipher), lengths), e = encrypt(w, j0);
    for (j = 0; j < 16; j++) out[12 + plain.length + j] = y[j] ^ e[j];
    return out;
  }

  global.LanCrypto = { seal: seal };
})(this);
