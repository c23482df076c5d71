/*
 * Checks HealthDns.healthy, which decides whether a DNS reply shows a working path, and
 * HealthProbeRace.await, which waits on probe tasks. Replies are built by copying the query and
 * changing its flags and answer count. The race helper submits tasks to a two-thread pool and
 * waits on them, and the asserts fix which outcome or exception await produces.
 */
package com.evlebex.nativeandroid.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evlebex.nativeandroid.domain.ClientFailure;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

public class HealthProbeTest {
    /**
     * Two threads, so the race tasks in each test run at the same time.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    /**
     * Never counted down; a task waiting on it blocks until shutdownNow interrupts it.
     */
    private final CountDownLatch never = new CountDownLatch(1);

    @After public void stop() { pool.shutdownNow(); }

    private static byte[] reply(byte[] query, int flags, int answers) {
        // The copy keeps the query's ID and question; flags go at offset 2 and the answer count at
        // offset 6.
        byte[] header = query.clone(); IpPacket.put16(header, 2, flags); IpPacket.put16(header, 6, answers);
        byte[] ns = DnsMessageTest.name("a.root-servers.net");
        // The answer is an NS record (type 2) owned by the root name, a single zero byte.
        return answers == 0 ? header : IpPacket.join(header, DnsMessageTest.record(new byte[]{0}, 2, 518_400, ns));
    }

    @Test public void healthyNeedsAMatchingNoErrorAnswer() throws IOException {
        // An NS query for the root name, with ID 7.
        byte[] query = DnsMessage.query(7, "", 2);
        // 0x8180 carries return code 0; 0x8182 below carries code 2 and is refused.
        assertTrue(HealthDns.healthy(query, reply(query, 0x8180, 1)));
        assertFalse(HealthDns.healthy(query, reply(query, 0x8182, 1)));  // SERVFAIL
        assertFalse(HealthDns.healthy(query, reply(query, 0x8180, 0)));  // no answer
        // A reply to a different ID is not healthy, nor is a three-byte fragment.
        assertFalse(HealthDns.healthy(DnsMessage.query(8, "", 2), reply(query, 0x8180, 1)));
        assertFalse(HealthDns.healthy(query, new byte[]{0, 7, (byte) 0x81}));
    }

    @SafeVarargs
    private void race(long millis, Callable<Boolean>... tasks) throws Exception {
        CompletionService<Boolean> completion = new ExecutorCompletionService<>(pool);
        for (Callable<Boolean> task : tasks) completion.submit(task);
        // The deadline is an absolute System.nanoTime value, not a duration.
        HealthProbeRace.await(completion, tasks.length, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis));
    }

    @Test public void firstSuccessWinsAndFailuresPreferTheSparedOne() throws Exception {
        // One success is enough, even though the other task has already failed.
        race(5_000, () -> { throw new IOException("down"); }, () -> { Thread.sleep(50); return true; });
        // When every task fails, TargetUnavailable is raised in place of the IOException, even
        // though it arrives later.
        Exception failure = assertThrows(Exception.class, () -> race(5_000,
                () -> { throw new IOException("down"); }, () -> { Thread.sleep(50); throw new ClientFailure.TargetUnavailable(); }));
        assertTrue(failure instanceof ClientFailure.TargetUnavailable);
        // A lone failure is rethrown as it is, message included.
        assertEquals("down", assertThrows(IOException.class, () -> race(5_000, () -> { throw new IOException("down"); })).getMessage());
        long started = System.nanoTime();
        // A task that never finishes, racing a failed one, ends in SocketTimeoutException at the
        // 100 ms deadline, well under the 3 s bound checked next.
        assertThrows(SocketTimeoutException.class, () -> race(100, () -> { throw new IOException("down"); }, () -> { never.await(); return true; }));
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(3));
    }
}
