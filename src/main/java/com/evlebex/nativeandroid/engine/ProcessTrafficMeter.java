/*
 * Per-app accounting of proxied traffic, kept on the device only. open maps a flow's first packet
 * (protocol, source = the app's local socket, destination = the remote) to a counter for the app
 * that owns it, or null when it cannot tell; it may block and is called from reader and dns
 * threads, so implementations must be thread-safe.
 */
package com.evlebex.nativeandroid.engine;

public interface ProcessTrafficMeter {
    Counter open(IpPacket packet);

    interface Counter {
        void add(long uploadBytes, long downloadBytes);
    }
}
