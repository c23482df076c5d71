/*
 * Sends a captured diagnostic report while recording each custody step through the supplied
 * Persistence. send checks the draft, saves a SENDING receipt and hands it to the ready callback
 * before posting. It then saves the final RECEIVED or UNCONFIRMED receipt and reports, in an
 * Outcome, whether that last save worked and any error code.
 */
package com.evlebex.nativeandroid.domain;

import java.util.function.Consumer;

/** Small orchestration boundary that keeps durable history ahead of network success. */
public final class DiagnosticOperations {
    public interface Sender { Ack post(String payload) throws Exception; }
    public interface Persistence { void save(DiagnosticReceipt receipt) throws Exception; }
    public record Ack(String id, String ticketNo) {}
    public record Outcome(DiagnosticReceipt receipt, boolean saved, String error) {}

    /** Persist the in-flight transition before transmitting the payload. */
    public static Outcome send(DiagnosticReceipt.Draft draft, Sender sender,
                               Persistence persistence, Consumer<DiagnosticReceipt> ready)
            throws Exception {
        DiagnosticReceipt local = draft.receipt();
        local.validate();
        // Rejects drafts that are not LOCAL, whose payload exceeds 5000 characters, that do not
        // start with this receipt's id line, or that no longer hash to the stored digest.
        if (local.state() != DiagnosticReceipt.State.LOCAL || draft.payload().length() > 5_000
                || !draft.payload().startsWith("diagnosticId=" + local.id() + "\n")
                || !DiagnosticReceipt.digest(draft.payload()).equals(local.hash())) {
            throw new IllegalArgumentException("DIAGNOSTIC_SNAPSHOT_CHANGED");
        }

        DiagnosticReceipt sending = local.withState(DiagnosticReceipt.State.SENDING);
        // Saving SENDING first means an interrupted post leaves a record that restore turns into
        // UNCONFIRMED; a failure here throws before anything is sent.
        persistence.save(sending);
        ready.accept(sending);

        DiagnosticReceipt completed;
        String error = null;
        try {
            Ack ack = sender.post(draft.payload());
            completed = sending.acknowledged(ack.id(), ack.ticketNo());
            // An ack without a valid server id yields UNCONFIRMED with error ACK_ID_MISSING.
            if (completed.state() != DiagnosticReceipt.State.RECEIVED) error = "ACK_ID_MISSING";
        } catch (Exception ex) {
            // Any post failure, including a null ack, is treated as an unknown outcome rather than
            // as a rejection.
            completed = sending.withState(DiagnosticReceipt.State.UNCONFIRMED);
            error = "REQUEST_UNCONFIRMED";
        }

        try {
            persistence.save(completed);
            return new Outcome(completed, true, error);
        } catch (Exception ex) {
            // A failed final save is returned instead of thrown, and its error code replaces any
            // send error while the receipt still shows the send result.
            return new Outcome(completed, false, "HISTORY_UNSAVED");
        }
    }

    private DiagnosticOperations() {}
}
