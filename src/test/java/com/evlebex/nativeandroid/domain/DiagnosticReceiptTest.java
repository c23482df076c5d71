/*
 * Checks DiagnosticReceipt.capture and DiagnosticOperations.send, with lambdas taking the place of
 * the poster, the journal save and a final callback. The poster in the first send checks that a
 * SENDING receipt was saved before it ran, and the lost send's save callback rejects any later
 * state, so the test shows how a failed second save is reported.
 */
package com.evlebex.nativeandroid.domain;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class DiagnosticReceiptTest {
    /**
     * 64 hex characters, the same shape as a digest.
     */
    static final String OWNER = "0a".repeat(32);
    /**
     * Content that capture accepts, with no link or secret.
     */
    static final String CONTENT = "phase=CONNECTED node=n1 events=12";

    @Test public void captureRefusesLinksAndSecrets() {
        DiagnosticReceipt.Draft draft = DiagnosticReceipt.capture(OWNER, CONTENT);
        assertTrue(draft.payload().startsWith("diagnosticId=" + draft.receipt().id() + "\ncapturedAt="));
        // The receipt's hash is the digest of the exact payload text.
        assertEquals(DiagnosticReceipt.digest(draft.payload()), draft.receipt().hash());
        draft.receipt().validate();
        // Refused: a vless link, a PBK field, a Cookie header, content that is too short, and 4001
        // characters.
        for (String content : new String[] {"see vless://x@h:1 now", "PBK = abcdef", "Cookie: a=b here", "short",
                "x".repeat(4001)}) {
            try {
                DiagnosticReceipt.capture(OWNER, content);
                fail(content);
            } catch (IllegalArgumentException expected) { }
        }
    }

    @Test public void sendSavesSendingBeforePostingAndRecordsTheOutcome() throws Exception {
        List<DiagnosticReceipt> saved = new ArrayList<>();
        DiagnosticOperations.Outcome received = DiagnosticOperations.send(DiagnosticReceipt.capture(OWNER, CONTENT),
                payload -> {
                    assertEquals(DiagnosticReceipt.State.SENDING, saved.get(0).state());
                    // The poster acknowledges with id t-1 and ticket number "bad ticket"; the
                    // outcome keeps the id and drops that number.
                    return new DiagnosticOperations.Ack("t-1", "bad ticket");
                }, saved::add, receipt -> { });
        assertEquals(DiagnosticReceipt.State.RECEIVED, received.receipt().state());
        assertEquals("t-1", received.receipt().serverId());
        assertNull(received.receipt().ticketNo());
        assertTrue(received.saved());
        assertNull(received.error());
        // One save as SENDING before posting, one as RECEIVED after.
        assertEquals(2, saved.size());

        DiagnosticOperations.Outcome lost = DiagnosticOperations.send(DiagnosticReceipt.capture(OWNER, CONTENT),
                payload -> { throw new java.io.IOException(); }, receipt -> {
                    if (receipt.state() != DiagnosticReceipt.State.SENDING) throw new IllegalStateException();
                }, receipt -> { });
        assertEquals(DiagnosticReceipt.State.UNCONFIRMED, lost.receipt().state());
        assertFalse(lost.saved());
        assertEquals("HISTORY_UNSAVED", lost.error());
        // Restoring a SENDING receipt yields UNCONFIRMED.
        assertEquals(DiagnosticReceipt.State.UNCONFIRMED,
                lost.receipt().withState(DiagnosticReceipt.State.SENDING).restore().state());
    }

    @Test public void sendRefusesAnEditedSnapshot() throws Exception {
        DiagnosticReceipt.Draft draft = DiagnosticReceipt.capture(OWNER, CONTENT);
        List<DiagnosticReceipt> saved = new ArrayList<>();
        try {
            // One trailing space makes the payload differ from the receipt's hash, so send refuses
            // before any save or post.
            DiagnosticOperations.send(new DiagnosticReceipt.Draft(draft.receipt(), draft.payload() + " "),
                    payload -> { throw new AssertionError("sent"); }, saved::add, receipt -> { });
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("DIAGNOSTIC_SNAPSHOT_CHANGED", expected.getMessage());
        }
        assertTrue(saved.isEmpty());
    }
}
