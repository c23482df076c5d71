/*
 * One proxied connection as the engine sees it, whatever the protocol under it: a byte stream
 * (TCP through VLESS or a Hysteria2 stream) or, for the DNS resolver channel, one datagram per
 * send and receive. A reader thread and a writer thread may use a session at the same time, and
 * close may come from any thread.
 */
package com.evlebex.nativeandroid.engine;

import java.io.Closeable;
import java.io.IOException;

public interface ProxySession extends Closeable {
    /** Sends data; last half-closes the sending side, so send(new byte[0], true) is a bare FIN. */
    void send(byte[] data, boolean last) throws Exception;

    /** The next chunk (or datagram); null is the end of the stream. */
    byte[] receive() throws Exception;

    /** Read timeout for later receives in milliseconds; 0 waits without limit. */
    void timeout(int milliseconds) throws IOException;

    /** Idempotent, and it unblocks a read blocked in another thread. */
    @Override void close();

    /**
     * Stream sessions that can read into the caller's buffer; receiveInto returns 1 to length
     * bytes, or -1 at the end of the stream, never 0.
     */
    interface StreamReader {
        int receiveInto(byte[] destination, int offset, int length) throws Exception;
    }
}
