/*
 * Marks where in opening or running a proxied connection a failure happened. PacketEngine reports
 * stage.name() in place of its own flow stage, while the failure's class and code still come from
 * the root cause, so the original exception must stay the cause.
 */
package com.evlebex.nativeandroid.engine;

import java.io.IOException;

public final class ProxyStageException extends IOException {
    /**
     * CONNECT: dialing the node; HANDSHAKE: the node's TLS (REALITY) or QUIC handshake; REQUEST:
     * writing the proxy request; RESPONSE: reading the proxy's response header.
     */
    public enum Stage { PROXY_CONNECT, PROXY_HANDSHAKE, PROXY_REQUEST, PROXY_RESPONSE }

    public final Stage stage;

    public ProxyStageException(Stage stage, Throwable cause) {
        super(stage.name(), cause);
        this.stage = stage;
    }
}
