/*
 * Holds an immutable receipt for one diagnostic report: its generated id, owner hash, payload
 * digest, creation time, delivery state and, once received, the server's references. capture
 * builds the payload text and its LOCAL receipt together. acknowledged, withState and restore
 * derive new receipts as the report moves through SENDING to RECEIVED or UNCONFIRMED. validate
 * checks the formats that capture and digest produce.
 */
package com.evlebex.nativeandroid.domain;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/** Client-side custody record for a diagnostic report. */
public record DiagnosticReceipt(String id, String owner, String hash, long created, State state,
                                String serverId, String ticketNo) {
    public enum State { LOCAL, SENDING, RECEIVED, UNCONFIRMED }

    /** Exact text and identity built together so later edits cannot alter custody. */
    public record Draft(DiagnosticReceipt receipt, String payload) {}

    public static String digest(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // Each of the 32 SHA-256 bytes becomes two lowercase hex digits, giving the
            // 64-character form that validate and send compare against.
            for (byte b: bytes) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return result.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Build the payload and its local receipt; content resembling links or credentials is rejected. */
    public static Draft capture(String owner, String content) {
        // Length limits apply to the content before trimming; the pattern rejects scheme-prefixed
        // links, and key names followed by ':' or '=', in any letter case.
        if (owner == null || !owner.matches("[a-f0-9]{64}")
                || content == null || content.length() < 10 || content.length() > 4_000
                || Pattern.compile("\\b(?:https?|vless|hy2|hysteria2)://|"
                        + "\\b(?:password|authorization|cookie|privatekey|token|pbk)\\s*[:=]",
                Pattern.CASE_INSENSITIVE).matcher(content).find()) {
            throw new IllegalArgumentException("DIAGNOSTIC_CONTENT_INVALID");
        }
        // UUID text without dashes is 32 lowercase hex digits, which matches the LGD- pattern in
        // validate.
        String id = "LGD-" + UUID.randomUUID().toString().replace("-", "");
        long created = System.currentTimeMillis();
        // The digest covers the whole payload including the id and time header, and send later
        // requires the payload to begin with this id line.
        String payload = "diagnosticId=" + id + "\ncapturedAt=" + Instant.ofEpochMilli(created)
                + "\n" + content.trim();
        DiagnosticReceipt receipt = new DiagnosticReceipt(id, owner, digest(payload), created,
                State.LOCAL, null, null);
        return new Draft(receipt, payload);
    }

    /** Accept only bounded opaque server identifiers. */
    public static boolean serverIdentity(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,128}");
    }

    /** Only a valid server id marks the receipt as received; otherwise it becomes unconfirmed. */
    public DiagnosticReceipt acknowledged(String serverId, String ticketNo) {
        if (!serverIdentity(serverId)) return withState(State.UNCONFIRMED);
        // An invalid ticketNo is dropped to null but does not block the RECEIVED state, which
        // depends only on serverId.
        return new DiagnosticReceipt(id, owner, hash, created, State.RECEIVED, serverId,
                serverIdentity(ticketNo) ? ticketNo : null);
    }

    /** Only a received receipt keeps its server references. */
    public DiagnosticReceipt withState(State next) {
        // Moving to any state other than RECEIVED clears both server references.
        return new DiagnosticReceipt(id, owner, hash, created, next,
                next == State.RECEIVED ? serverId : null,
                next == State.RECEIVED ? ticketNo : null);
    }

    /** A restored SENDING record has no known outcome, so it becomes unconfirmed. */
    public DiagnosticReceipt restore() {
        return state == State.SENDING ? withState(State.UNCONFIRMED) : this;
    }

    public String status() {
        switch (state) {
            case LOCAL: return "仅本地生成，尚未上传";
            case SENDING: return "正在发送，等待服务端确认";
            case RECEIVED: return "服务端已收到";
            case UNCONFIRMED: return "接收状态未确认";
            default: throw new IncompatibleClassChangeError();
        }
    }

    public void validate() {
        // Checks formats only: a RECEIVED receipt must also carry a valid serverId, while ticketNo
        // and created are not checked.
        if (id == null || !id.matches("LGD-[a-f0-9]{32}")
                || owner == null || !owner.matches("[a-f0-9]{64}")
                || hash == null || !hash.matches("[a-f0-9]{64}")
                || state == null || state == State.RECEIVED && !serverIdentity(serverId)) {
            throw new IllegalArgumentException("DIAGNOSTIC_RECEIPT_INVALID");
        }
    }
}
