/*
 * A proxied UDP association that can send to and receive from more than one peer: each datagram
 * carries the remote address it goes to or came from, so replies reach the client with the address
 * and port of the peer that sent them.
 */
package com.evlebex.nativeandroid.engine;

public interface UdpSession extends ProxySession {
    void sendTo(byte[] payload, UdpAddress target) throws Exception;

    /** Blocks for the next datagram (within the session timeout); null ends the association. */
    Datagram receiveFrom() throws Exception;

    /** payload is the UDP payload alone; address is the remote peer. */
    record Datagram(byte[] payload, UdpAddress address) {}
}
