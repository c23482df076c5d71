/*
 * Runs the local end of one TCP connection that starts from a client's SYN. Every public call
 * returns actions for the caller to carry out: a Packet to write toward the client, Upstream with
 * client bytes in sequence order, End when the client's FIN is consumed, and Closed when the
 * connection is over. Call begin once after construction to send the SYN-ACK. Client segments go
 * through receive, which acknowledges data, reassembles out-of-order data and updates congestion
 * state. Data for the client enters through remoteData, remoteEnd or remoteFailure and leaves
 * through flush, and tick must be called periodically to drive retransmission, zero-window probes
 * and the failure deadline.
 */
package com.evlebex.nativeandroid.engine;


import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class TcpMachine {
    /**
     * Bit values of the flags byte at header offset 13; they are combined with | and tested with
     * &.
     */
    public static final int FIN = 1;
    public static final int SYN = 2;
    public static final int RST = 4;
    public static final int PSH = 8;
    public static final int ACK = 16;
    /**
     * IP protocol number for TCP, checked against the protocol of every datagram.
     */
    private static final int TCP = 6;

    /**
     * SYN_RECEIVED lasts until the client acknowledges the SYN-ACK, and CLOSING starts once our
     * FIN is queued. CLOSED is terminal, so receive, tick and abort return nothing after it.
     */
    public enum Phase { SYN_RECEIVED, ESTABLISHED, CLOSING, CLOSED }
    public interface Action {}

    /**
     * A finished datagram built by frame, to be written back toward the client.
     */
    public static final class Packet implements Action {
        private final byte[] data;
        public Packet(byte[] data) { this.data = data; }
        public byte[] data() { return data; }
        @Override public boolean equals(Object other) { return other instanceof Packet && Objects.equals(data, ((Packet) other).data); }
        @Override public int hashCode() { return Objects.hashCode(data); }
        @Override public String toString() { return "Packet[data=" + data + "]"; }
    }

    /**
     * Client payload released in sequence order; the caller must report it later through
     * upstreamConsumed, or the advertised window stays shrunk by these bytes.
     */
    public static final class Upstream implements Action {
        private final byte[] data;
        public Upstream(byte[] data) { this.data = data; }
        public byte[] data() { return data; }
        @Override public boolean equals(Object other) { return other instanceof Upstream && Objects.equals(data, ((Upstream) other).data); }
        @Override public int hashCode() { return Objects.hashCode(data); }
        @Override public String toString() { return "Upstream[data=" + data + "]"; }
    }

    /**
     * Emitted once, when the client's FIN is reached in sequence; client data is ignored after it.
     */
    public static final class End implements Action {
        @Override public boolean equals(Object other) { return other instanceof End; }
        @Override public int hashCode() { return 0; }
        @Override public String toString() { return "End[]"; }
    }
    /**
     * Emitted when the connection ends, whether by accepted reset, exhausted retransmissions,
     * abort, or both sides' FINs being done.
     */
    public static final class Closed implements Action {
        @Override public boolean equals(Object other) { return other instanceof Closed; }
        @Override public int hashCode() { return 0; }
        @Override public String toString() { return "Closed[]"; }
    }

    /**
     * Snapshot of counters; peakFlight is the largest number of sent but unacknowledged bytes
     * seen.
     */
    public static final class Metrics {
        private final long downloadBytes;
        private final long fastRetransmissions;
        private final long timeoutRetransmissions;
        private final long windowUpdates;
        private final int peakFlight;
        public Metrics(long downloadBytes, long fastRetransmissions, long timeoutRetransmissions,
                       long windowUpdates, int peakFlight) {
            this.downloadBytes = downloadBytes;
            this.fastRetransmissions = fastRetransmissions;
            this.timeoutRetransmissions = timeoutRetransmissions;
            this.windowUpdates = windowUpdates;
            this.peakFlight = peakFlight;
        }
        public long downloadBytes() { return downloadBytes; }
        public long fastRetransmissions() { return fastRetransmissions; }
        public long timeoutRetransmissions() { return timeoutRetransmissions; }
        public long windowUpdates() { return windowUpdates; }
        public int peakFlight() { return peakFlight; }
        @Override public boolean equals(Object other) {
            if (!(other instanceof Metrics)) return false;
            Metrics metrics = (Metrics) other;
            return peakFlight == metrics.peakFlight && downloadBytes == metrics.downloadBytes
                    && fastRetransmissions == metrics.fastRetransmissions
                    && timeoutRetransmissions == metrics.timeoutRetransmissions
                    && windowUpdates == metrics.windowUpdates;
        }
        @Override public int hashCode() { return Objects.hash(peakFlight, downloadBytes, fastRetransmissions, timeoutRetransmissions, windowUpdates); }
        @Override public String toString() { return "Metrics[downloadBytes=" + downloadBytes + ", fastRetransmissions=" + fastRetransmissions
                + ", timeoutRetransmissions=" + timeoutRetransmissions + ", windowUpdates=" + windowUpdates + ", peakFlight=" + peakFlight + "]"; }
    }

    /**
     * Cap on the persist-probe interval and the grace period given to queued data after
     * remoteFailure.
     */
    private static final long MAX_LOCAL_PERSIST_INTERVAL = 5_000L;
    /**
     * clientScale is the shift applied to every window the client advertises; mss is the largest
     * payload this side sends per segment.
     */
    private final IpPacket template; private final int clientPort, serverPort, clientScale, mss;
    private final boolean windowScaling; private int sendUna, sendNext, receiveNext, clientWindow;
    /**
     * Segments sent but not fully acknowledged, in sequence order; the head is the one
     * retransmitted and probed.
     */
    private final Deque<Flight> flight = new ArrayDeque<>();
    /**
     * Bytes handed out as Upstream and not yet consumed; they shrink the window advertised to the
     * client.
     */
    private int upstreamBuffered;
    private int peakFlight;
    /**
     * Bound on queued plus in-flight data for the client, and also the ceiling for the congestion
     * window.
     */
    public static final int DOWNLOAD_BUFFER_LIMIT = 262_144;
    private int downloadBufferLimit = DOWNLOAD_BUFFER_LIMIT;

    public int downloadBufferLimit() { return downloadBufferLimit; }

    /** Returns true exactly once when a live socket should expand 256→512 KiB; otherwise no-op. */
    public boolean expandDownloadBuffer() {
        // The inequality check makes every later call return false; the doubled limit raises both
        // remoteCapacity and the congestion window ceiling.
        if (phase == Phase.CLOSED || downloadBufferLimit != DOWNLOAD_BUFFER_LIMIT) return false;
        downloadBufferLimit = DOWNLOAD_BUFFER_LIMIT * 2;
        return true;
    }

    public Metrics metrics() {
        return new Metrics(downloadBytes, fastRetransmissions, timeoutRetransmissions, windowUpdates, peakFlight);
    }
    /**
     * pendingBytes counts unsent queued bytes; pendingOffset is how far the head block of pending
     * has already been sent.
     */
    private int pendingBytes;
    private int pendingOffset;
    private final Deque<byte[]> pending = new ArrayDeque<>();
    /**
     * deferred holds client data that arrived ahead of receiveNext, keyed by its starting
     * sequence; pendingFin is the sequence of the client's FIN once one is seen in the window.
     */
    private final Map<Integer, byte[]> deferred = new HashMap<>(); private Integer pendingFin;
    private int congestionWindow, recoveryThreshold, recoveryEnd, duplicateAcks;
    private boolean fastRecovery, localEnded, remoteEnded, finSent, remoteFailed;
    /**
     * probeAt of zero means no persist probe is scheduled; lastAckProgressAt delays the
     * retransmission timer after any advancing ACK.
     */
    private long lastAckProgressAt = Long.MIN_VALUE, probeAt, probeInterval = 1_000L, failureDeadline;
    private long downloadBytes, fastRetransmissions, timeoutRetransmissions, windowUpdates;
    private Phase phase = Phase.SYN_RECEIVED;

    public TcpMachine(IpPacket syn, int firstSequence, int maxPayload) throws IOException {
        // The accepted payload range keeps every segment small enough to fit in one IP datagram
        // with its headers.
        if (maxPayload < 64 || maxPayload > 65_475) throw invalid();
        if (syn.protocol != TCP || !syn.transportValid()) throw invalid();
        // Only a bare SYN is accepted: no ACK, RST or FIN bit and no payload.
        var header = new Segment(syn.payload); if ((header.flags & SYN) == 0 || (header.flags & (ACK | RST | FIN)) != 0 || header.data.length != 0) throw invalid();
        template = syn; clientPort = header.sourcePort; serverPort = header.destinationPort; receiveNext = header.sequence + 1;
        sendUna = sendNext = firstSequence; clientWindow = header.window; windowScaling = header.windowScale >= 0;
        // receiveNext skips the client's SYN, which uses one sequence number. For example, a
        // client MSS of 1460 with maxPayload 1200 gives mss 1200 and an initial congestion window
        // of 12000; a missing MSS option gives 536.
        clientScale = Math.max(0, header.windowScale); mss = Math.min(maxPayload, Math.max(64, header.mss)); congestionWindow = mss * 10;
    }

    public TcpMachine(IpPacket syn, int firstSequence) throws IOException {
        this(syn, firstSequence, 1_200);
    }

    private static IOException invalid() { return new IOException("TCP_SEGMENT"); }

    /**
     * Forward gap modulo 2^32, so wrap-around works: later 5 and earlier -2 (0xFFFFFFFE) give 7.
     */
    private static long distance(int later, int earlier) { return Integer.toUnsignedLong(later - earlier); }

    public Phase phase() { return phase; }

    /**
     * Room left for remoteData: with the 262144 limit, 100000 queued and 12000 in flight, this is
     * 150144.
     */
    public int remoteCapacity() {
        return Math.max(0, downloadBufferLimit - pendingBytes - (int) distance(sendNext, sendUna));
    }

    /**
     * The advertised window is never scaled, because the SYN-ACK announces a shift of 0, so it
     * must fit in 16 bits.
     */
    private int receiveWindow() {
        int buffered = 0; for (var data : deferred.values()) buffered += data.length;
        return Math.max(0, 65_535 - upstreamBuffered - buffered);
    }

    private byte[] frame(int sequence, byte[] payload, int flags) throws IOException {
        // A SYN header grows by 4 bytes for the MSS option and by 4 more (a NOP plus window scale
        // with shift 0) only when the client offered scaling.
        int headerLength = (flags & SYN) != 0 ? (windowScaling ? 28 : 24) : 20; byte[] header = new byte[headerLength];
        IpPacket.put16(header, 0, serverPort); IpPacket.put16(header, 2, clientPort); IpPacket.put32(header, 4, sequence);
        // Every frame acknowledges receiveNext and carries the current receive window, so any
        // packet also works as a window update.
        IpPacket.put32(header, 8, receiveNext); header[12] = (byte) ((headerLength / 4) << 4); header[13] = (byte) flags;
        IpPacket.put16(header, 14, receiveWindow());
        if ((flags & SYN) != 0) { header[20] = 2; header[21] = 4; IpPacket.put16(header, 22, mss);
            if (windowScaling) { header[24] = 1; header[25] = 3; header[26] = 3; header[27] = 0; } }
        return template.reply(IpPacket.join(header, payload), ACK);
    }

    /**
     * A bare acknowledgement at sendNext, which uses no sequence space.
     */
    private Packet ack() throws IOException { return new Packet(frame(sendNext, new byte[0], ACK)); }

    public List<Action> begin(long now) throws IOException {
        if (!flight.isEmpty() || phase != Phase.SYN_RECEIVED) return List.of();
        // The SYN-ACK takes one sequence number and stays in flight, so tick can retransmit it and
        // a repeated SYN can resend it.
        var synack = new Flight(sendNext++, SYN | ACK, new byte[0], now); flight.add(synack);
        return List.of(new Packet(frame(synack.sequence, synack.data, synack.flags)));
    }

    public List<Action> receive(IpPacket datagram, long now) throws IOException {
        // Identity checks after this throw instead of returning, so a stray datagram ends the call
        // with IOException.
        if (phase == Phase.CLOSED) return List.of();
        if (datagram.protocol != TCP || !datagram.transportValid() || !Arrays.equals(datagram.source, template.source)
                || !Arrays.equals(datagram.destination, template.destination)) throw invalid();
        Segment segment = new Segment(datagram.payload);
        if (segment.sourcePort != clientPort || segment.destinationPort != serverPort) throw invalid();
        if ((segment.flags & RST) != 0) {
            // A reset is accepted only at exactly receiveNext; any other reset only gets an ACK
            // back, and the state is left as it was.
            if (segment.sequence == receiveNext) { phase = Phase.CLOSED; return List.of(new Closed()); }
            return List.of(ack());
        }
        if ((segment.flags & SYN) != 0) {
            Flight synack = flight.peekFirst(); return phase == Phase.SYN_RECEIVED && synack != null
                    ? List.of(new Packet(frame(synack.sequence, synack.data, synack.flags))) : List.of();
        }
        if ((segment.flags & ACK) == 0) return List.of();
        // FIN counts as one octet. For 100 bytes plus FIN at sequence 1000, logical is 101 and
        // last is 1100.
        int logical = segment.data.length + ((segment.flags & FIN) != 0 ? 1 : 0), last = segment.sequence + Math.max(0, logical - 1);
        int upstreamWindow = Math.max(1, 65_535 - upstreamBuffered);
        // Dropped with an ACK only when neither the first nor the last octet falls in
        // [receiveNext, receiveNext + window); an empty segment must start inside it. A
        // retransmitted 4000..4999 with receiveNext 5000 is answered with a duplicate ACK.
        if (less(segment.sequence, receiveNext) || distance(segment.sequence, receiveNext) >= upstreamWindow)
            if (logical == 0 || less(last, receiveNext) || distance(last, receiveNext) >= upstreamWindow) return List.of(ack());
        // An acknowledgement for data never sent is answered and otherwise ignored.
        if (less(sendNext, segment.acknowledgement)) return List.of(ack());
        // The handshake completes only on the exact expected acknowledgement and sequence;
        // anything else is dropped silently.
        if (phase == Phase.SYN_RECEIVED) { if (segment.acknowledgement != sendNext || segment.sequence != receiveNext) return List.of(); phase = Phase.ESTABLISHED; }
        List<Action> actions = new ArrayList<>(); boolean windowUnchanged = clientWindow == (segment.window << clientScale);
        // Window values from ACKs older than sendUna are ignored, so a reordered old ACK cannot
        // shrink the window.
        if (!less(segment.acknowledgement, sendUna)) {
            if (!windowUnchanged) windowUpdates++;
            // An open window cancels persist probing and resets its interval to 1 second.
            if ((clientWindow = segment.window << clientScale) > 0) { probeAt = 0; probeInterval = 1_000L; }
            else {
                // Zero window: schedule the first persist probe; tick() sends it when due
                if (probeAt == 0L) probeAt = now + 1_000L;
                // With the window closed, loss recovery stops; tick takes over with probes.
                fastRecovery = false;
                duplicateAcks = 0;
            }
        }
        if (less(sendUna, segment.acknowledgement)) {
            int acknowledged = segment.acknowledgement - sendUna; sendUna = segment.acknowledgement; lastAckProgressAt = now; duplicateAcks = 0;
            while (!flight.isEmpty()) { Flight entry = flight.peekFirst(); int count = entry.data.length + ((entry.flags & (SYN | FIN)) != 0 ? 1 : 0);
                if (less(sendUna, entry.sequence + count)) { if (less(entry.sequence, sendUna) && (entry.flags & (SYN | FIN)) == 0) {
                        // A partly acknowledged data segment is trimmed: an entry at 1000 with
                        // 1200 bytes and ack 1500 becomes 700 bytes at 1500, with its retry
                        // counters reset.
                        entry.data = Arrays.copyOfRange(entry.data, sendUna - entry.sequence, entry.data.length); entry.sequence = sendUna; entry.retries = 0; entry.timeoutBackoffs = 0; } break; }
                flight.removeFirst(); }
            // In fast recovery, a partial ACK below recoveryEnd shrinks the window by the
            // acknowledged amount, gives back one mss if at least that much was acknowledged, and
            // resends the new head. An ACK that reaches recoveryEnd ends recovery with a window of
            // min(recoveryThreshold, max(in flight, mss) + mss). Outside recovery, each ACK grows
            // the window by at most one mss: 12000 plus an ack of 2400 gives 13200.
            if (fastRecovery) { if (less(segment.acknowledgement, recoveryEnd)) {
                    congestionWindow = Math.max(mss, Math.min(downloadBufferLimit, congestionWindow - acknowledged + (acknowledged >= mss ? mss : 0)));
                    Flight retransmit = flight.peekFirst(); if (retransmit != null) {
                        retransmit.sent = now; retransmit.retries++; fastRetransmissions++;
                        actions.add(new Packet(frame(retransmit.sequence, retransmit.data, retransmit.flags))); } }
                else { fastRecovery = false; congestionWindow = Math.min(recoveryThreshold, Math.max((int)distance(sendNext, sendUna), mss) + mss); } }
            else congestionWindow = Math.min(downloadBufferLimit, congestionWindow + Math.min(acknowledged, mss));
        } else if (segment.acknowledgement == sendUna && segment.data.length == 0
                && (segment.flags & (SYN | FIN)) == 0 && windowUnchanged
                && clientWindow > 0 && !flight.isEmpty() && flight.peekFirst().data.length > 0) {
            // Counts only duplicates: same ack, no data, no SYN or FIN, unchanged open window, and
            // a data segment at the head. During recovery each one inflates the window by one mss.
            if (fastRecovery) congestionWindow = Math.min(downloadBufferLimit, congestionWindow + mss);
            else if (++duplicateAcks == 3) {
                // On the third duplicate the threshold is half the data in flight, at least 2 mss.
                // With 24000 in flight and mss 1200 it is 12000, and the window becomes 15600.
                recoveryThreshold = Math.max(mss * 2, (int) distance(sendNext, sendUna) / 2);
                recoveryEnd = sendNext; fastRecovery = true; congestionWindow = Math.min(downloadBufferLimit, recoveryThreshold + mss * 3);
                Flight retransmit = flight.peekFirst(); retransmit.sent = now; retransmit.retries++; fastRetransmissions++;
                actions.add(new Packet(frame(retransmit.sequence, retransmit.data, retransmit.flags))); }
        } else duplicateAcks = 0;
        // The FIN sits after the segment's data; only the earliest in-window FIN is kept.
        if ((segment.flags & FIN) != 0 && !localEnded) { int fin = segment.sequence + segment.data.length;
            if (!less(fin, receiveNext) && distance(fin, receiveNext) < upstreamWindow && (pendingFin == null || less(fin, pendingFin))) pendingFin = fin; }
        // Once the FIN position is known, buffered data at or past it is dropped, and entries
        // crossing it are cut short.
        if (pendingFin != null) for (var iterator = deferred.entrySet().iterator();iterator.hasNext();) { var item = iterator.next();
            if (!less(item.getKey(), pendingFin)) iterator.remove(); else if (distance(pendingFin, item.getKey()) < item.getValue().length)
                item.setValue(Arrays.copyOf(item.getValue(), pendingFin - item.getKey())); }
        if (segment.data.length > 0 && !localEnded) { insert(segment.data, segment.sequence); byte[] ready;
            // Drains every buffered range that is now contiguous with receiveNext, so one segment
            // that fills a gap can release several Upstream actions.
            while ((ready = deferred.remove(receiveNext)) != null) { receiveNext += ready.length; upstreamBuffered += ready.length; actions.add(new Upstream(ready)); }
            // Every data segment gets an ACK, even when it was duplicate or out of order, so gaps
            // show up as duplicate ACKs.
            actions.add(ack()); }
        // The FIN is consumed only after all data before it has been delivered; it uses one
        // sequence number.
        if (pendingFin != null && pendingFin == receiveNext && !localEnded) { receiveNext++; localEnded = true; pendingFin = null; deferred.clear(); actions.add(ack()); actions.add(new End()); }
        // The connection closes when our FIN is acknowledged (flight empty after finSent) and the
        // client's FIN has been consumed.
        actions.addAll(flush(now)); if (finSent && flight.isEmpty() && localEnded) { phase = Phase.CLOSED; actions.add(new Closed()); }
        return actions;
    }

    private void insert(byte[] data, int sequence) {
        // Drops the prefix that was already received.
        if (less(sequence, receiveNext)) { int already = (int) Math.min(data.length, distance(receiveNext, sequence)); data = Arrays.copyOfRange(data, already, data.length); sequence += already; }
        if (data.length == 0 || less(sequence, receiveNext)) return; int offset = (int) distance(sequence, receiveNext), admitted = 65_535 - upstreamBuffered;
        // Nothing is buffered past the client's FIN or past the space left in the 65535-byte
        // window.
        if (pendingFin != null) admitted = Math.min(admitted, (int) distance(pendingFin, receiveNext));
        if (offset >= admitted) return; byte[] bounded = Arrays.copyOf(data, Math.min(data.length, admitted - offset));
        // Walk buffered ranges in sequence order and keep only the parts of [offset, end) not yet buffered
        int end = offset + bounded.length;
        List<Integer> keys = new ArrayList<>(deferred.keySet());
        // Keys are ordered by offset from receiveNext rather than by raw value, so ordering holds
        // across sequence wrap-around.
        keys.sort(Comparator.comparingLong(key -> distance(key, receiveNext))); Map<Integer, byte[]> rebuilt = new LinkedHashMap<>();
        int cursor = offset;
        // For example, with receiveNext 0, a buffered range at 100 of 50 bytes and new data at 80
        // of 100 bytes, only 80..100 and 150..180 are added.
        for (var key : keys) { int relative = (int) distance(key, receiveNext), length = deferred.get(key).length;
            if (relative + length <= cursor) continue; if (relative >= end) break;
            if (cursor < relative) rebuilt.put(receiveNext + cursor, Arrays.copyOfRange(bounded, cursor - offset, Math.min(end, relative) - offset));
            cursor = Math.max(cursor, Math.min(end, relative + length)); } if (cursor < end) rebuilt.put(receiveNext + cursor, Arrays.copyOfRange(bounded, cursor - offset, end - offset));
        // At most 64 ranges are kept; pieces beyond that are discarded and must arrive again.
        for (var item : rebuilt.entrySet()) if (deferred.size() < 64) deferred.put(item.getKey(), item.getValue());
    }

    public List<Action> upstreamConsumed(int byteCount) throws IOException {
        if (byteCount < 0 || byteCount > upstreamBuffered) throw invalid();
        int before = receiveWindow();
        upstreamBuffered -= byteCount;
        // A window-update ACK is sent only when the window crosses 32768 from below, not after
        // every small read: 30000 plus 5000 consumed gives 35000 and one ACK.
        if (before < 32_768 && receiveWindow() >= 32_768 && phase != Phase.CLOSED)
            return List.of(ack());
        return List.of();
    }

    public List<Action> remoteData(byte[] data, long now) throws IOException { return remoteData(data, 0, data.length, now); }
    public List<Action> remoteData(byte[] data, int offset, int length, long now) throws IOException {
        if (offset < 0 || length < 0 || offset > data.length - length) throw new IndexOutOfBoundsException();
        // The whole slice is rejected if it does not fit or if remoteEnd was already called;
        // nothing is partly accepted.
        if (remoteEnded || length > remoteCapacity()) throw new IOException("TCP_BUFFER");
        // Data arriving while the client window is closed schedules a persist probe.
        if (clientWindow == 0 && probeAt == 0L) probeAt = now + 1_000L;
        if (length > 0) { pending.addLast(Arrays.copyOfRange(data, offset, offset + length)); pendingBytes += length; downloadBytes += length; }
        return flush(now); }

    /**
     * The FIN goes out from flush only after every queued byte is sent.
     */
    public List<Action> remoteEnd(long now) throws IOException { remoteEnded = true; return flush(now); }

    public List<Action> remoteFailure(long now) throws IOException {
        if (downloadBytes == 0) return abort(); // nothing delivered yet: reset right away
        // data already delivered: drain the queue, then reset once it is acknowledged or the deadline passes
        remoteFailed = true; remoteEnded = true;
        // tick resets the connection once this deadline passes, even if data is still
        // unacknowledged.
        failureDeadline = now + MAX_LOCAL_PERSIST_INTERVAL;
        return flush(now); }

    private List<Action> flush(long now) throws IOException {
        // Nothing is sent before the handshake completes; queued data waits for the first flush
        // after it.
        if (phase != Phase.ESTABLISHED && phase != Phase.CLOSING) return List.of(); List<Action> actions = new ArrayList<>();
        while (pendingBytes > 0) { int budget = Math.min(clientWindow, congestionWindow) - (int) distance(sendNext, sendUna); if (budget <= 0) break;
            // The budget is the smaller of client and congestion windows minus bytes in flight:
            // 65535 and 12000 with 4800 in flight allow 7200, which is six 1200-byte segments. A
            // segment never spans two queued blocks.
            byte[] block = pending.peekFirst(); int count = Math.min(block.length - pendingOffset, Math.min(mss, budget));
            byte[] chunk = Arrays.copyOfRange(block, pendingOffset, pendingOffset + count); pendingOffset += count; pendingBytes -= count;
            if (pendingOffset == block.length) { pending.removeFirst(); pendingOffset = 0; }
            Flight segment = new Flight(sendNext, ACK | PSH, chunk, now); flight.add(segment);
            actions.add(new Packet(frame(sendNext, chunk, segment.flags))); sendNext += count;
            peakFlight = Math.max(peakFlight, (int) distance(sendNext, sendUna)); }
        // After remoteFailure no FIN is ever sent; the reset follows once the queue is sent and
        // fully acknowledged.
        if (remoteFailed) { if (pendingBytes == 0 && flight.isEmpty()) actions.addAll(abort()); }
        else if (pendingBytes == 0 && remoteEnded && !finSent && distance(sendNext, sendUna) < clientWindow) {
            Flight shutdown = new Flight(sendNext, ACK | FIN, new byte[0], now); flight.add(shutdown);
            // The FIN is held while the data in flight already fills the client window, so a
            // closed window also delays it.
            actions.add(new Packet(frame(sendNext++, shutdown.data, shutdown.flags))); finSent = true; phase = Phase.CLOSING; }
        return actions; }

    public List<Action> tick(long now) throws IOException {
        // The failure deadline is checked first, so it wins over probing and retransmission.
        if (phase == Phase.CLOSED) return List.of(); if (remoteFailed && now >= failureDeadline) return abort();
        // Zero window with something to send: persist probes with doubling interval
        if (phase != Phase.SYN_RECEIVED && clientWindow == 0 && (pendingBytes > 0 || !flight.isEmpty() || (remoteEnded && !finSent))) {
            fastRecovery = false; duplicateAcks = 0;
            if (probeAt == 0L) probeAt = now + 1_000L;
            if (now < probeAt) return List.of();
            // Intervals run 1, 2, 4, 5, 5 seconds, capped by MAX_LOCAL_PERSIST_INTERVAL.
            long delay = probeInterval; probeAt = now + delay; probeInterval = Math.min(MAX_LOCAL_PERSIST_INTERVAL, delay * 2);
            var duePush = flight.peekFirst();
            if (duePush != null) {
                // probe with the first unacknowledged byte; retries are left untouched
                duePush.sent = now;
                // A data head is probed with only its first byte, without PSH; updating sent keeps
                // the retransmission timer from firing right after the window reopens.
                if (duePush.data.length > 0)
                    return List.of(new Packet(frame(duePush.sequence, new byte[]{duePush.data[0]}, ACK)));
                return List.of(new Packet(frame(duePush.sequence, duePush.data, duePush.flags)));
            }
            // nothing in flight: probe with an already acknowledged sequence number
            int seq = sendUna - 1;
            // The old sequence number draws an ACK with the client's current window; the single
            // zero byte is added only when data is waiting.
            return List.of(new Packet(frame(seq,
                pendingBytes > 0 ? new byte[]{0} : new byte[0], ACK)));
        }
        var entry = flight.peekFirst(); if (entry == null) return List.of();
        // The timeout doubles per timeout from 1 second and is capped at 32 seconds, measured from
        // the later of the last send and the last advancing ACK.
        long backInterval = Math.min(32_000L, 1_000L << Math.min(6, entry.timeoutBackoffs)),
            age = now - Math.max(entry.sent, lastAckProgressAt);
        // After six retransmissions of the head the connection closes without sending a reset.
        if (age < backInterval) return List.of(); if (entry.retries >= 6) { phase = Phase.CLOSED; return List.of(new Closed()); }
        // A timeout ends recovery and cuts the congestion window to 2 mss.
        fastRecovery = false; duplicateAcks = 0; congestionWindow = mss * 2; timeoutRetransmissions++;
        entry.retries++; entry.timeoutBackoffs++; entry.sent = now;
        return List.of(new Packet(frame(entry.sequence, entry.data, entry.flags))); }

    /**
     * Closes without emitting any packet or Closed action.
     */
    public void discard() {
        phase = Phase.CLOSED;
        pending.clear(); pendingBytes = 0; pendingOffset = 0; flight.clear(); deferred.clear();
    }

    public List<Action> abort() throws IOException {
        // The reset is framed before the phase changes and uses sendNext, covering everything
        // already sent.
        if (phase == Phase.CLOSED) return List.of(); byte[] reset = frame(sendNext, new byte[0], RST | ACK); phase = Phase.CLOSED;
        pending.clear(); pendingBytes = 0; pendingOffset = 0; deferred.clear(); flight.clear();
        return List.of(new Packet(reset), new Closed()); }

    /**
     * Comparison modulo 2^32: less(0xFFFFFFF0, 0x10) is true because the difference is negative.
     */
    private static boolean less(int left, int right) { return left - right < 0; }

    public static final class Segment {
        public final int sourcePort, destinationPort, sequence, acknowledgement, flags, window, mss, windowScale;
        public final byte[] data;
        /**
         * The header length comes from the high nibble of byte 12, in 4-byte words.
         */
        public Segment(byte[] bytes) throws IOException { if (bytes.length < 20) throw invalid(); int headerLength = ((bytes[12] & 0xff) >>> 4) * 4;
            if (headerLength < 20 || headerLength > bytes.length) throw invalid(); sourcePort = IpPacket.u16(bytes, 0); destinationPort = IpPacket.u16(bytes, 2); sequence = IpPacket.u32(bytes, 4);
            acknowledgement = IpPacket.u32(bytes, 8); flags = bytes[13] & 0xff; window = IpPacket.u16(bytes, 14); data = Arrays.copyOfRange(bytes, headerLength, bytes.length);
            // MSS defaults to 536 when absent; windowScale stays -1 when the client did not offer
            // scaling.
            int value = 536, scale = -1; int offset = 20; while (offset < headerLength) { int kind = bytes[offset] & 0xff;
                // Kind 0 ends the options and kind 1 is a one-byte pad; every other option needs a
                // length of at least 2 that stays inside the header, or parsing throws.
                if (kind == 0) break; if (kind == 1) { offset++; continue; } if (offset + 1 >= headerLength || (bytes[offset + 1] & 0xff) < 2 || offset + (bytes[offset + 1] & 0xff) > headerLength) throw invalid();
                if (kind == 2) { if (bytes[offset + 1] != 4) throw invalid(); value = IpPacket.u16(bytes, offset + 2); }
                // Only the first window scale option counts, and its shift is capped at 14.
                if (kind == 3) { if (bytes[offset + 1] != 3) throw invalid(); if (scale < 0) scale = Math.min(14, bytes[offset + 2] & 0xff); }
                offset += bytes[offset + 1] & 0xff; }
            mss = value; windowScale = scale; } }

    /**
     * retries counts every retransmission, including fast ones, and drives the six-try limit,
     * while timeoutBackoffs counts only timeouts and drives the backoff; both reset when the entry
     * is partly acknowledged.
     */
    private static final class Flight {
        int sequence, flags, retries, timeoutBackoffs; byte[] data; long sent;
        Flight(int sequence, int flags, byte[] data, long sent) { this.sequence = sequence; this.flags = flags; this.data = data; this.sent = sent; } }
}
