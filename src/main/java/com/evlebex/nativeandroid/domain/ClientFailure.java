/*
 * Maps a failure to one Kind. The caller's flags for cancellation and physical readiness are
 * checked first; after that the cause chain is unwrapped to its root, which is matched by message
 * text and then by exception type in a fixed order. penalize marks the kinds that count against a
 * proxy path, and businessStatus sorts a numeric status into a response fault or a local fault.
 */
package com.evlebex.nativeandroid.domain;

import java.io.IOException;
import java.util.List;

public final class ClientFailure {
    public static final class LocalFailure extends IOException {
        public LocalFailure() { super("LOCAL_RUNTIME_UNAVAILABLE"); }
    }

    public static final class TargetUnavailable extends IOException {
        public TargetUnavailable() { super("HEALTH_TARGET_UNAVAILABLE"); }
    }

    public enum Kind {
        CANCELLED, PHYSICAL_NETWORK, AUTHENTICATION, PROXY_PATH,
        HEALTH_TARGET, CONTROL_PLANE, BUSINESS_RESPONSE, LOCAL_RUNTIME
    }

    private ClientFailure() {
    }

    public static Kind classify(Throwable error, boolean physicalReady, boolean cancelled) {
        if (cancelled) return Kind.CANCELLED;
        if (!physicalReady) return Kind.PHYSICAL_NETWORK;
        var root = error;
        // Follows at most eight causes, so a long or cyclic chain still ends, and any LocalFailure
        // met on the way wins over whatever it wraps.
        for (int depth = 0; depth < 8 && root.getCause() != null; depth++) {
            if (root instanceof LocalFailure) return Kind.LOCAL_RUNTIME;
            root = root.getCause();
        }
        if ("DIRECT_PATH_UNAVAILABLE".equals(root.getMessage())
                || "PHYSICAL_NETWORK_LOST".equals(root.getMessage())) {
            return Kind.PHYSICAL_NETWORK;
        }
        if ("VPN_PROTECT".equals(root.getMessage()) || "VPN_PERMISSION".equals(root.getMessage())) {
            return Kind.LOCAL_RUNTIME;
        }
        if ("VPN_CANCELLED".equals(root.getMessage()) || "ENGINE_CLOSED".equals(root.getMessage())) {
            return Kind.CANCELLED;
        }
        // The two algorithm exceptions are GeneralSecurityException subtypes, so they must be
        // tested before the AUTHENTICATION branch or they would be counted as authentication
        // failures.
        if (root instanceof LocalFailure
                || root instanceof java.security.NoSuchAlgorithmException
                || root instanceof java.security.InvalidAlgorithmParameterException) {
            return Kind.LOCAL_RUNTIME;
        }
        if (root instanceof TargetUnavailable) return Kind.HEALTH_TARGET;
        if (root instanceof java.util.concurrent.RejectedExecutionException) return Kind.LOCAL_RUNTIME;
        // SocketTimeoutException extends InterruptedIOException; excluding it lets timeouts fall
        // through to PROXY_PATH instead of being treated as cancellation.
        if (root instanceof java.io.InterruptedIOException
                && !(root instanceof java.net.SocketTimeoutException)) {
            return Kind.CANCELLED;
        }
        if (root instanceof InterruptedException
                || root instanceof java.util.concurrent.CancellationException) return Kind.CANCELLED;
        // A null message is replaced by an empty string because the contains method of an
        // immutable List.of list throws on null.
        if (root instanceof java.security.GeneralSecurityException || root instanceof javax.net.ssl.SSLException
                || List.of("HY2_AUTH_REJECTED", "VLESS_VERSION", "REALITY_SERVER_AUTH",
                        "REALITY_CERTIFICATE", "REALITY_CERT_KEY", "TLS_CERTIFICATE_VERIFY",
                        "TLS_FINISHED").contains(root.getMessage() == null ? "" : root.getMessage())) {
            return Kind.AUTHENTICATION;
        }
        if (root instanceof UnsupportedOperationException
                || root instanceof UnsatisfiedLinkError
                || root instanceof SecurityException) {
            return Kind.LOCAL_RUNTIME;
        }
        return Kind.PROXY_PATH;
    }

    public static boolean penalize(Kind kind) {
        return kind == Kind.AUTHENTICATION || kind == Kind.PROXY_PATH;
    }

    /**
     * Accepts the HTTP status range: 404 gives BUSINESS_RESPONSE, while 0 or 600 gives
     * LOCAL_RUNTIME.
     */
    public static Kind businessStatus(int code) {
        return code >= 100 && code <= 599 ? Kind.BUSINESS_RESPONSE : Kind.LOCAL_RUNTIME;
    }
}
