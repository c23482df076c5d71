/*
 * Talks to the service's control API over HTTPS after first choosing and verifying an entrance
 * host. entrance() probes candidate hosts in parallel with signed health challenges, and those
 * replies also feed a service clock that later pins TLS. requestData() then sends JSON calls to
 * the chosen origin with the stored session cookie and updates the vault from any returned cookie.
 * Every request records the epoch counter when it starts; invalidate(), the catalogue watchdog or
 * a session change make older replies throw CancellationException. A shared requestDeadline
 * narrows socket timeouts for the login and catalogue budgets and is restored afterwards.
 */
package com.evlebex.nativeandroid.data;

import android.os.SystemClock;

import com.evlebex.nativeandroid.domain.EntranceTrust;
import com.evlebex.nativeandroid.domain.Node;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Client for the service's control API. */
public final class ControlAPI {
  private static final String LOGOUT_PATH = "/api/auth/logout";
  /**
   * Shared by all instances; here it only supplies the 32 nonce bytes of each health challenge.
   */
  private static final SecureRandom RANDOM = new SecureRandom();
  public static final String UA = "Evlebex-Android/1.1.0 Native/1";
  /**
   * One daemon thread runs the catalogue watchdogs for every instance, so pending watchdogs never
   * keep the process alive.
   */
  private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "guard-api-deadline");
    thread.setDaemon(true);
    return thread;
  });

  private final SecureVault vault;
  private final BoundedHttp.Opener opener;
  private final ServiceClock clock = new ServiceClock();
  private final boolean injectedTransport;
  /**
   * Bumped by invalidate() and the catalogue watchdog; each request compares its starting value
   * with the current one to learn whether it was cancelled.
   */
  private final java.util.concurrent.atomic.AtomicLong epoch = new java.util.concurrent.atomic.AtomicLong();
  /**
   * Maps each open connection to the epoch it started under, so disconnectBefore can cut off only
   * the stale ones.
   */
  private final ConcurrentHashMap<HttpsURLConnection, Long> active = new ConcurrentHashMap<>();
  /**
   * Absolute System.nanoTime() deadline shared by all fetches; Long.MAX_VALUE means no overall
   * budget. It is volatile because probe pool threads read it.
   */
  private volatile long requestDeadline = Long.MAX_VALUE;
  /**
   * Entrance cache written only inside synchronized entrance(): the verified origin, the highest
   * generation floors seen, the instant the origin stops being reused, and the hosts listed by the
   * last verified health reply.
   */
  private URI origin; private int floor; private int eternalFloor; private Instant verifiedUntil = Instant.MIN; private List<String> discovered = List.of();
  /**
   * Default transport opens real HTTPS connections, which get the service-clock TLS pinning in
   * fetch.
   */
  public ControlAPI(SecureVault vault) { this(vault, uri -> (HttpsURLConnection) uri.toURL().openConnection(), false); }
  /**
   * A caller-supplied opener marks the transport as injected. That skips TLS pinning, lets
   * controlTime fall back to device time, and disables the HTTP clock bootstrap and the
   * verifiedUntil reset in retryTransient.
   */
  public ControlAPI(SecureVault vault, BoundedHttp.Opener opener) { this(vault, opener, true); }
  private ControlAPI(SecureVault vault, BoundedHttp.Opener opener, boolean injectedTransport) {
    this.vault = vault; this.opener = opener; this.injectedTransport = injectedTransport;
  }

  /** Runs the complete request under one tracked epoch. */
  private BoundedHttp.Reply fetch(URI uri, String method, byte[] body, Map<String, String> headers,
      int maxBytes, int timeoutMillis, BoundedHttp.Progress progress) throws IOException {
    return fetch(uri, method, body, headers, maxBytes, timeoutMillis, progress, false);
  }

  private BoundedHttp.Reply fetch(URI uri, String method, byte[] body, Map<String, String> headers,
      int maxBytes, int timeoutMillis, BoundedHttp.Progress progress, boolean skipClock)
      throws IOException {
    // Captured before connecting; the opener and the continuation condition both compare against
    // it.
    long requestEpoch = epoch.get();
    // Worked example: a 12000 ms per-call timeout with 4.5 s of shared budget left gives 4500 ms.
    // With 0.4 ms left it is clamped up to 1 ms, so the value never reaches zero.
    long remaining = requestDeadline == Long.MAX_VALUE ? Long.MAX_VALUE : requestDeadline - System.nanoTime();
    // A spent budget fails before any connection is opened.
    if (remaining <= 0L) throw new java.net.SocketTimeoutException("CATALOGUE_DEADLINE");
    int effectiveTimeout = remaining == Long.MAX_VALUE ? timeoutMillis
        : (int) Math.max(1L, Math.min(timeoutMillis, TimeUnit.NANOSECONDS.toMillis(remaining)));
    AtomicReference<HttpsURLConnection> pending = new AtomicReference<>();
    try {
      // The last argument is a condition that turns false once this request's epoch is superseded
      // or the shared deadline passes.
      return BoundedHttp.fetch(uri, method, body, headers, maxBytes, effectiveTimeout, progress, target -> {
        // Checked before opening, so a request that is already cancelled never reaches the
        // network.
        if (Thread.currentThread().isInterrupted() || requestEpoch != epoch.get()) throw new InterruptedIOException("API_CANCELLED");
        HttpsURLConnection connection = opener.open(target);
        pending.set(connection);
        // Registered before the TLS setup, so an invalidate() running from here on can already
        // disconnect it.
        active.put(connection, requestEpoch);
        // Unless skipClock is set, requests pin TLS to the service clock before connecting.
        if (!skipClock && !injectedTransport) {
          // Without a verified service time the connection is dropped rather than used.
          if (clock.now() == null) { connection.disconnect(); throw new IOException("CLOCK_EXPIRED"); }
          try {
            connection.setSSLSocketFactory(clock.socketFactory());
          } catch (IOException exception) {
            connection.disconnect(); throw exception;
          }
        }
        // Repeated after setup because an invalidate() sweep that ran before the connection was
        // registered would have missed it.
        if (Thread.currentThread().isInterrupted() || requestEpoch != epoch.get()) {
          connection.disconnect();
          throw new InterruptedIOException("API_CANCELLED");
        }
        return connection;
      }, () -> requestEpoch == epoch.get() && System.nanoTime() < requestDeadline);
    } finally {
      // Only the connection recorded by the opener is deregistered; this runs on success and on
      // failure alike.
      HttpsURLConnection connection = pending.get();
      if (connection != null) active.remove(connection);
    }
  }

  /** Cancels in-flight requests; returns the new request epoch. */
  public long invalidate() {
    // Incrementing first means requests starting afterwards capture the new value and are left
    // alone by the sweep.
    long next = epoch.incrementAndGet();
    disconnectBefore(next);
    return next;
  }

  private void disconnectBefore(long epoch) {
    for (Map.Entry<HttpsURLConnection, Long> entry : active.entrySet()) {
      // Compares against each connection's start epoch. For example, after invalidate() returns 5,
      // every connection registered under 4 or lower is disconnected.
      if (entry.getValue() < epoch) {
        // A failing disconnect is skipped, so the sweep still reaches the remaining connections.
        try { entry.getKey().disconnect(); } catch (RuntimeException ignored) { }
      }
    }
  }

  /**
   * A session counts as present whenever the vault holds a "session" value; its format is checked
   * only when it is sent.
   */
  public boolean hasSession() throws Exception { return vault.read("session") != null; }

  private static EntranceTrust.Health health(String body) throws JSONException {
    // Every field is required; a missing or mistyped one throws JSONException, which probe treats
    // as a failed candidate.
    JSONObject json = new JSONObject(body);
    return new EntranceTrust.Health(
        json.getString("host"), json.getString("status"), json.getInt("generation"),
        strings(json.getJSONArray("domains")), json.getInt("eternalGeneration"),
        strings(json.getJSONArray("eternalDomains")), json.getString("issuedAt"),
        json.getString("expiresAt"), json.getString("keyId"), json.getString("signature"));
  }

  private static List<String> strings(JSONArray array) throws JSONException {
    List<String> values = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) values.add(array.getString(i));
    return values;
  }

  private void loadFloors() throws Exception {
    // Stored as a two-element JSON array, with the generation floor first and the eternal floor
    // second.
    String stored = vault.read("entrance-floors");
    if (stored != null) {
      JSONArray floors = new JSONArray(stored);
      // Taking the max keeps the floors from falling. An in-memory 7 with a stored 5 stays 7,
      // while a stored 9 raises it to 9.
      floor = Math.max(floor, floors.getInt(0));
      eternalFloor = Math.max(eternalFloor, floors.getInt(1));
    }
  }

  private Instant controlTime() throws GeneralSecurityException {
    // Service time derived from the last accepted signed health reply; it is null when none is
    // usable.
    Instant trusted = clock.now();
    if (trusted != null) return trusted;
    // Only injected transports may use device time, so they work without any clock challenge.
    if (injectedTransport) return Instant.now();
    throw new GeneralSecurityException("CLOCK_EXPIRED");
  }

  private Proof challenge(String scheme, boolean skipClock, String candidate, int seenFloor,
      int eternalFloor, long requestEpoch) throws Exception {
    // The 32 random bytes become a 64-character lowercase hex nonce, high nibble first. The 0x0f
    // mask strips the sign bits a negative byte brings, so byte 0xA3 yields "a3".
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    StringBuilder nonce = new StringBuilder(64);
    for (byte value : bytes) {
      nonce.append(Character.forDigit((value >>> 4) & 0x0f, 16));
      nonce.append(Character.forDigit(value & 0x0f, 16));
    }
    URI probeUri = URI.create(scheme + "://" + candidate + "/api/client/v4/domain-health?nonce=" + nonce);
    // Monotonic elapsed time brackets the round trip, so clock.accept can bound when the signed
    // issuedAt was produced.
    long requestElapsed = SystemClock.elapsedRealtime();
    // Plain HTTP goes through BoundedHttp.clockChallenge with its own 3 s budget and cancellation
    // condition. HTTPS passes skipClock on to fetch, which skips TLS pinning when it is true.
    BoundedHttp.Reply response = scheme.equals("http")
        ? BoundedHttp.clockChallenge(probeUri, 3_000, () ->
            requestEpoch == epoch.get() && !Thread.currentThread().isInterrupted()
                && SystemClock.elapsedRealtime() - requestElapsed <= 3_000L)
        : fetch(probeUri, "GET", null, Map.of("User-Agent", UA), 16_384, 3_000, null, skipClock);
    if (response.status() != 200) throw new IOException("HEALTH_HTTP_" + response.status());
    long responseElapsed = SystemClock.elapsedRealtime();
    // The reply is parsed twice: once into Health and once more to read the echoed nonce, which
    // verifyChallenge compares with the nonce that was sent.
    EntranceTrust.Health health = health(response.text());
    Instant issuedAt = Instant.parse(health.issuedAt());
    EntranceTrust.verifyChallenge(health, candidate, seenFloor, eternalFloor,
        nonce.toString(), new JSONObject(response.text()).getString("nonce"), issuedAt);
    // Checked before clock.accept, so a probe cancelled during verification cannot move the
    // service clock.
    if (requestEpoch != epoch.get() || Thread.currentThread().isInterrupted()) {
      throw new java.util.concurrent.CancellationException();
    }
    clock.accept(issuedAt, Instant.parse(health.expiresAt()), requestElapsed, responseElapsed);
    // The nonce is kept so that entrance can re-verify the proof later under fresh floors.
    return new Proof(health, nonce.toString());
  }

  private Proof probe(String candidate, int seenFloor, int eternalFloor, long requestEpoch)
      throws Exception {
    try {
      // The first attempt is an HTTPS challenge without clock pinning, so it can succeed even when
      // no service time is available.
      return challenge("https", true, candidate, seenFloor, eternalFloor, requestEpoch);
    } catch (IOException | GeneralSecurityException | JSONException
        | java.time.DateTimeException error) {
      // A failure caused by cancellation surfaces as CancellationException instead of trying the
      // fallbacks.
      if (requestEpoch != epoch.get() || Thread.currentThread().isInterrupted()) {
        throw new java.util.concurrent.CancellationException();
      }
      // Only built-in seeds may use the HTTP clock bootstrap.
      if (!injectedTransport && EntranceTrust.SEEDS.contains(candidate)) {
        // A built-in seed that failed the first attempt gets an HTTP challenge to refresh the
        // service clock, and if that throws, probe throws. The HTTPS challenge is then retried
        // with pinning on.
        challenge("http", true, candidate, seenFloor, eternalFloor, requestEpoch);
        try {
          return challenge("https", false, candidate, seenFloor, eternalFloor, requestEpoch);
        } catch (IOException | GeneralSecurityException | JSONException
            | java.time.DateTimeException retryError) {
          // A retry failure that is not a cancellation falls through to the v3 check below.
          if (requestEpoch != epoch.get() || Thread.currentThread().isInterrupted()) {
            throw new java.util.concurrent.CancellationException();
          }
        }
      }

    // This is the last resort, reached after a failed challenge on a non-seed or a failed seed
    // retry. It reads the unchallenged health endpoint over pinned TLS, so it needs a live service
    // clock.
    BoundedHttp.Reply response = fetch(URI.create(
        "https://" + candidate + "/api/client/v3/domain-health"), "GET", null,
        Map.of("User-Agent", UA), 16_384, 3_000, null);
    if (response.status() != 200) throw new IOException("HEALTH_HTTP_" + response.status());
    Proof next = new Proof(health(response.text()), null);
    // With no nonce, verification relies on controlTime() instead of a challenge echo.
    next.verify(candidate, seenFloor, eternalFloor, controlTime());
    return next;
    }
  }

  /**
   * Returns a verified HTTPS origin, reusing the cached one while it is valid; it holds the
   * instance lock for the whole probe round, up to 20 s.
   */
  public synchronized URI entrance() throws Exception {
    Instant resolvedAt = clock.now();
    if (resolvedAt == null && injectedTransport) resolvedAt = Instant.now();
    // Reuse needs 15 s of margin. With verifiedUntil at 10:03:00 and the time now 10:02:50, the
    // check fails because 10:03:05 is later, so a new probe round starts.
    if (origin != null && resolvedAt != null && verifiedUntil.isAfter(resolvedAt.plusSeconds(15))) {
      return origin;
    }
    // Floors are refreshed first because EntranceTrust.candidates depends on floor.
    loadFloors();
    // Discovered domains come first, then trusted candidates; the previous
    // origin is moved to the end.
    LinkedHashSet<String> candidateHosts = new LinkedHashSet<>(discovered);
    candidateHosts.addAll(EntranceTrust.candidates(
        floor, resolvedAt == null ? Instant.now() : resolvedAt));
    URI previous = origin;
    // Moving the previous host to the end means it is tried only after every other candidate.
    if (previous != null && candidateHosts.remove(previous.getHost())) {
      candidateHosts.add(previous.getHost());
    }
    List<String> pool = new ArrayList<>(candidateHosts);
    // Probes capture the epoch and floors now; the loop re-checks both before accepting a result.
    long requestEpoch = epoch.get();
    int seenFloor = floor;
    int seenEternalFloor = eternalFloor;
    ExecutorService executor = Executors.newFixedThreadPool(3);
    CompletionService<Proof> completion = new ExecutorCompletionService<>(executor);
    List<Future<Proof>> proofFutures = new ArrayList<>();
    // Any probe exception becomes a null result, so a failed candidate simply frees a slot.
    Consumer<String> submit = candidate -> proofFutures.add(completion.submit(() -> {
      try {
        return probe(candidate, seenFloor, seenEternalFloor, requestEpoch);
      } catch (Exception exception) {
        return null;
      }
    }));
    int nextCandidate = 0; int active = 0;
    try {
      // At most three probes run at once. With 5 hosts, hosts 0 to 2 start here, and hosts 3 and 4
      // start as failures come back.
      while (nextCandidate < Math.min(3, pool.size())) {
        submit.accept(pool.get(nextCandidate++)); active++;
      }
      // The round ends after 20 s or at the shared request deadline, whichever comes first.
      long deadline = Math.min(requestDeadline,
          System.nanoTime() + TimeUnit.SECONDS.toNanos(20));
      while (active > 0) {
        long wait = deadline - System.nanoTime();
        if (wait <= 0L) break;
        Future<Proof> finished = completion.poll(wait, TimeUnit.NANOSECONDS);
        // A timed-out poll leaves probes running; the finally cancels them.
        if (finished == null) break;
        active--;
        // Tasks catch their own exceptions, so get() throws only for a cancelled task or an Error.
        Proof proof = finished.get();
        if (proof != null) {
          EntranceTrust.Health health = proof.health();
          // Floors are reloaded and the proof re-verified because the floors may have risen in the
          // vault while the probe ran; a proof below the new floors throws here.
          loadFloors();
          if (requestEpoch != epoch.get()) throw new java.util.concurrent.CancellationException();
          Instant verifiedAt = controlTime();
          proof.verify(health.host(), floor, eternalFloor, verifiedAt);
          // The floors are persisted before memory is updated, so an exception from the vault
          // leaves the in-memory floors unchanged.
          vault.advanceEntranceFloors(health.generation(), health.eternalGeneration());
          floor = health.generation(); eternalFloor = health.eternalGeneration();
          discovered = new ArrayList<>();
          // Only the part before the first '@' is kept: "a.example@x" becomes "a.example", and a
          // value without '@' is kept whole.
          for (String domain : health.domains()) discovered.add(domain.split("@", -1)[0]);
          origin = URI.create("https://" + health.host());
          Instant signedUntil = Instant.parse(health.expiresAt());
          // The cache lifetime is the earlier of the signed expiry and 180 s. An expiry 60 s away
          // gives 60 s, while one 10 min away gives 180 s.
          verifiedUntil = signedUntil.isBefore(verifiedAt.plusSeconds(180))
              ? signedUntil : verifiedAt.plusSeconds(180);
          return origin;
        }
        if (nextCandidate < pool.size()) { submit.accept(pool.get(nextCandidate++)); active++; }
      }
      // Reached when every candidate failed, the pool was empty or time ran out.
      throw new GeneralSecurityException("ENTRANCE_UNAVAILABLE");
    } finally {
      // Cancelling with interruption, then shutting down the pool, interrupts any probes still
      // running.
      for (Future<Proof> pending : proofFutures) pending.cancel(true);
      executor.shutdownNow();
    }
  }

  public synchronized JSONObject request(String path, String method, JSONObject body) throws Exception {
    Object data = requestData(path, method, body);
    // Null or array data is returned as an empty object.
    return data instanceof JSONObject jsonObject ? jsonObject : new JSONObject();
  }

  /** Sends a TV pairing request without the stored session cookie. */
  public synchronized JSONObject requestTvPairing(JSONObject body,
      BooleanSupplier stillCurrent) throws Exception {
    // Passing a supplier marks the call as TV pairing, which suppresses the stored cookie and
    // gates any returned session on stillCurrent.
    Object data = requestData("/api/client/v1/tv-pairing", "POST", body, null, stillCurrent);
    return data instanceof JSONObject jsonObject ? jsonObject : new JSONObject();
  }

  public synchronized JSONArray tickets() throws Exception {
    Object data = requestData("/api/user/tickets", "GET", null);
    // Any data that is not an array, including a missing data field, is a format error.
    if (!(data instanceof JSONArray array)) throw new JSONException("DIAGNOSTIC_LOOKUP_FORMAT");
    return array;
  }

  private Object requestData(String path, String method, JSONObject body) throws Exception {
    return requestData(path, method, body, null, null);
  }

  private Object requestData(String path, String method, JSONObject body, String loginRequestId)
      throws Exception {
    return requestData(path, method, body, loginRequestId, null);
  }

  private Object requestData(String path, String method, JSONObject body, String loginRequestId,
      BooleanSupplier tvPairingCurrent) throws Exception {
    // Accepts only paths starting with /api/ built from letters, digits and _/?=&%-, and rejects
    // any containing "..".
    if (!path.matches("/api/[A-Za-z0-9_/?=&%-]+") || path.contains("..")) throw new GeneralSecurityException("API_PATH");
    long requestEpoch = epoch.get();
    // The session is snapshotted before entrance(), which can take seconds, so the reply can be
    // matched to the session it was sent with.
    String requestSessionSnapshot = vault.read("session");
    URI base = entrance();
    if (requestEpoch != epoch.get()) throw new java.util.concurrent.CancellationException();
    Map<String, String> headers = new HashMap<>();
    headers.put("User-Agent", UA);
    if (loginRequestId != null) {
      // Login attempts carry the attempt id instead of a cookie; TV pairing sends neither.
      headers.put("X-EvleBex-Login-Attempt", loginRequestId);
    } else if (requestSessionSnapshot != null && tvPairingCurrent == null) {
      // The stored value must have the same character set and 1..4096 length that sessionCookie
      // enforces before it goes into a header.
      if (!requestSessionSnapshot.matches("[A-Za-z0-9._~-]{1,4096}")) {
        throw new GeneralSecurityException("SESSION_FORMAT");
      }
      headers.put("Cookie", "evlebex_customer_session=" + requestSessionSnapshot);
    }
    if (body != null) headers.put("Content-Type", "application/json");
    // Replies are capped at 4 MiB with a 12 s timeout.
    BoundedHttp.Reply response = fetch(base.resolve(path), method,
        body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8), headers, 4_194_304, 12_000, null);
    // Drop replies that raced an invalidate or a session change.
    if (requestEpoch != epoch.get()
        || !Objects.equals(requestSessionSnapshot, vault.read("session"))) {
      throw new java.util.concurrent.CancellationException();
    }
    if (response.status() == 401) {
      // Plain session requests clear the rejected session.
      if (loginRequestId == null && tvPairingCurrent == null) vault.clearSession(requestSessionSnapshot);
      // Login maps a 401 to INVALID_CREDENTIALS; every other call, TV pairing included, maps it to
      // SESSION_EXPIRED.
      throw new ApiFailure(loginRequestId != null ? "INVALID_CREDENTIALS" : "SESSION_EXPIRED");
    }
    // A 429 is special only for login; elsewhere it becomes HTTP_429 on the next line.
    if (response.status() == 429 && loginRequestId != null) throw new ApiFailure("LOGIN_RATE_LIMITED");
    if (response.status() < 200 || response.status() >= 300) throw new ApiFailure("HTTP_" + response.status());
    JSONObject envelope = new JSONObject(response.text());
    // A false or missing success flag becomes a failure whose code is sanitized by safeCode.
    if (!envelope.optBoolean("success")) throw new ApiFailure(safeCode(envelope.optJSONObject("error")));
    // Logout skips session cookie handling.
    if (LOGOUT_PATH.equals(path)) return envelope.opt("data");
    // Approval requires the "poll" op and a data object whose state is "approved"; no other TV
    // reply counts.
    boolean explicitTvApproval = tvPairingCurrent != null
        && "poll".equals(body.optString("op"))
        && envelope.optJSONObject("data") != null
        && "approved".equals(envelope.getJSONObject("data").optString("state"));
    String returnedSession = sessionCookie(response.headers());
    boolean authenticationAccepted = false;
    boolean tvSessionAccepted = false;
    if (returnedSession != null) {
      // A TV reply may set a session only on an approved poll that the caller still reports as
      // current; otherwise the result is dropped.
      if (tvPairingCurrent != null && (!explicitTvApproval || !tvPairingCurrent.getAsBoolean())) {
        throw new java.util.concurrent.CancellationException();
      }
      // The snapshot is passed as the session being replaced; the flag is true only for login and
      // approved TV polls.
      vault.replaceSession(requestSessionSnapshot, returnedSession,
          loginRequestId != null || explicitTvApproval);
      // Acceptance is judged by re-reading the vault, so a replacement that left a different value
      // counts as not accepted.
      authenticationAccepted = Objects.equals(returnedSession, vault.read("session"));
      // An approved TV poll must deliver the session cookie.
      tvSessionAccepted = explicitTvApproval && authenticationAccepted;
    }
    if (explicitTvApproval && !tvSessionAccepted) {
      throw new ApiFailure("TV_PAIRING_SESSION_MISSING");
    }
    // A successful login reply without an accepted cookie fails with a code that isTransient
    // treats as retryable.
    if (loginRequestId != null && !authenticationAccepted) {
      throw new ApiFailure("LOGIN_SESSION_MISSING");
    }
    return envelope.opt("data");
  }

  /**
   * Returns the single session cookie value from the Set-Cookie headers, or null if there is none.
   * A malformed, duplicate, non-Secure or out-of-range session cookie throws.
   */
  static String sessionCookie(Map<String, List<String>> headers) throws GeneralSecurityException {
    String accepted = null;
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      // Header names compare case-insensitively, and a null key fails the comparison and is
      // skipped.
      if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) continue;
      for (String header : entry.getValue()) {
        // Split combined headers only at commas that start a new cookie.
        for (String part : header.split(",(?=\\s*[^\\s=;,]+=)")) {
          int assignment = part.indexOf('=');
          // Fragments without '=' cannot be cookies and are ignored.
          if (assignment < 0) continue;
          if ("evlebex_customer_session".equals(part.substring(0, assignment).trim())) {
            List<HttpCookie> parsed;
            try { parsed = HttpCookie.parse(part.trim()); }
            catch (IllegalArgumentException exception) {
              throw new GeneralSecurityException("SESSION_COOKIE", exception);
            }
            // A non-null accepted value means a second session cookie appeared in the same reply,
            // which is rejected instead of picking one.
            if (accepted != null || parsed.size() != 1 || !parsed.get(0).getSecure()
                || !parsed.get(0).getValue().matches("[A-Za-z0-9._~-]{1,4096}")) {
              throw new GeneralSecurityException("SESSION_COOKIE");
            }
            accepted = parsed.get(0).getValue();
          }
        }
      }
    }
    return accepted;
  }

  private static String safeCode(JSONObject error) {
    // optString gives "" for a missing code, which fails the 1..64 length and falls back to
    // REQUEST_FAILED; lowercase codes fall back too.
    String code = error == null ? "REQUEST_FAILED" : error.optString("code");
    return code.matches("[A-Z0-9_]{1,64}") ? code : "REQUEST_FAILED";
  }

  public static boolean isTransient(Exception exception) {
    if (exception instanceof ApiFailure apiFailure) {
      // Retryable API failures are 408, any 5xx and a login without a session: HTTP_503 retries,
      // HTTP_404 does not.
      return apiFailure.code.equals("HTTP_408") || apiFailure.code.matches("HTTP_5[0-9]{2}")
          || apiFailure.code.equals("LOGIN_SESSION_MISSING");
    }
    if (exception instanceof GeneralSecurityException) {
      // Among security failures, only a failed entrance round and an expired clock are retryable.
      return "ENTRANCE_UNAVAILABLE".equals(exception.getMessage())
          || "CLOCK_EXPIRED".equals(exception.getMessage());
    }
    // Any other IOException counts, including InterruptedIOException; the epoch check in
    // retryTransient still stops retries after an invalidate.
    return exception instanceof IOException;
  }

  /** At most two retries, after 1 s and 3 s. */
  public <T> T retryTransient(Attempt<T> attempt) throws Exception {
    // Retries stop as soon as the epoch moves or the thread is interrupted, and the loop then
    // throws CancellationException.
    long requestEpoch = epoch.get();
    int retries = 0;
    while (requestEpoch == epoch.get() && !Thread.currentThread().isInterrupted()) try {
      return attempt.run();
    } catch (Exception exception) {
      // This allows at most three attempts: the first failure waits 1 s, the second waits 3 s, and
      // the third is rethrown.
      if (retries >= 2 || !isTransient(exception) || requestEpoch != epoch.get()) throw exception;
      // The lock is taken only to write verifiedUntil, which entrance reads under the same lock.
      synchronized (this) {
        // Force a fresh entrance check on the next attempt.
        if (!injectedTransport) verifiedUntil = Instant.MIN;
      }
      // An interrupt during the sleep ends the call with InterruptedException.
      Thread.sleep(retries == 0 ? 1_000L : 3_000L);
      retries++;
    }
    throw new java.util.concurrent.CancellationException();
  }

  @FunctionalInterface public interface Attempt<T> { T run() throws Exception; }
  public synchronized void login(String email, String password) throws Exception {
    // One id is generated per login and reused on every retry, so each attempt carries the same
    // login-attempt header.
    String requestId = UUID.randomUUID().toString();
    JSONObject body = new JSONObject().put("action", "login").put("email", email).put("password", password);
    // The login, retries included, gets at most 65 s.
    long outer = requestDeadline;
    // This only narrows the deadline: an outer deadline 30 s away stays at 30 s, while no outer
    // deadline becomes 65 s.
    requestDeadline = Math.min(outer, System.nanoTime() + TimeUnit.SECONDS.toNanos(65));
    try { retryTransient(() -> requestData("/api/auth/account", "POST", body, requestId)); }
    finally { requestDeadline = outer; }
  }

  public synchronized JSONArray updates() throws Exception {
    Map<String, String> headers = new HashMap<>();
    headers.put("User-Agent", UA);
    // The cookie is sent as stored, without the format check that requestData applies.
    String sessionCookie = vault.read("session");
    if (sessionCookie != null) headers.put("Cookie", "evlebex_customer_session=" + sessionCookie);
    // Replies are capped at 64 KiB, and any status other than 200 becomes UPDATE_UNAVAILABLE.
    BoundedHttp.Reply response = fetch(entrance().resolve(
        "/api/client/v1/android/releases/latest"), "GET", null, headers, 65_536, 12_000, null);
    if (response.status() != 200) throw new ApiFailure("UPDATE_UNAVAILABLE");
    return new JSONArray(response.text());
  }

  public synchronized Catalogue catalogue(long timeoutMilliseconds) throws Exception {
    // Budgets outside 1..30000 ms are rejected before any state changes.
    if (timeoutMilliseconds <= 0L || timeoutMilliseconds > 30_000L) {
      throw new IllegalArgumentException("CATALOGUE_BUDGET");
    }
    long deadlineEpoch = epoch.get();
    long previousDeadline = requestDeadline;
    // Replaces the shared deadline for this call; the finally restores the previous one.
    requestDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMilliseconds);
    // The watchdog cuts off the whole bootstrap and profile fetch once the
    // budget is spent, independent of per-connection socket timeouts.
    ScheduledFuture<?> watchdog = DEADLINES.schedule(() -> {
      // The epoch advances only if nothing else moved it, so a watchdog firing after a later
      // invalidate does not bump it again.
      if (epoch.compareAndSet(deadlineEpoch, deadlineEpoch + 1L)) disconnectBefore(deadlineEpoch + 1L);
    }, timeoutMilliseconds, TimeUnit.MILLISECONDS);
    try {
      Catalogue catalogue = catalogue();
      // A result that finished after the watchdog fired, or past the deadline, is discarded.
      if (epoch.get() != deadlineEpoch || System.nanoTime() >= requestDeadline) {
        throw new java.util.concurrent.CancellationException();
      }
      return catalogue;
    } finally {
      watchdog.cancel(false);
      // Advancing the epoch on exit disconnects any connection this call left open.
      if (epoch.compareAndSet(deadlineEpoch, deadlineEpoch + 1L)) disconnectBefore(deadlineEpoch + 1L);
      requestDeadline = previousDeadline;
    }
  }

  public synchronized Catalogue catalogue() throws Exception {
    long requestEpoch = epoch.get();
    // This goes through entrance() and the session cookie; non-object data arrives as an empty
    // object and then fails getInt.
    JSONObject bootstrap = request("/api/client/v1/bootstrap", "GET", null);
    // Only API version 1 with a managed subscription is accepted.
    if (bootstrap.getInt("apiVersion") != 1 || !bootstrap.getJSONObject("subscription").getBoolean("managed")) {
      throw new ApiFailure("BOOTSTRAP_FORMAT");
    }
    // EntranceTrust.profile turns profileUrl into a URI using the current entrance.
    URI profileUri = EntranceTrust.profile(bootstrap.getJSONObject("subscription")
        .getString("profileUrl"), entrance());
    String absolute = profileUri.toASCIIString();
    String raw = profileUri.getRawQuery(); List<String> parameters = new ArrayList<>();
    // Every format parameter is dropped, comparing keys after Node.decode, and format=json is
    // appended: "?token=abc&format=yaml" becomes "?token=abc&format=json".
    if (raw != null) for (String part : raw.split("&")) {
      String key = Node.decode(part.split("=", 2)[0]);
      if (!key.equals("format")) parameters.add(part);
    }
    parameters.add("format=json");
    // The profile is fetched without the session cookie, capped at 4 MiB and 12 s.
    BoundedHttp.Reply response = fetch(URI.create(
        absolute.split("\\?", 2)[0] + "?" + String.join("&", parameters)), "GET", null,
        Map.of("User-Agent", UA), 4_194_304, 12_000, null);
    if (requestEpoch != epoch.get()) throw new java.util.concurrent.CancellationException();
    if (response.status() != 200) throw new ApiFailure("PROFILE_HTTP_" + response.status());
    JSONObject profile = new JSONObject(response.text());
    return new Catalogue(bootstrap, profile, parseNodes(profile));
  }

  public static List<Node> parseNodes(JSONObject profile) throws Exception {
    JSONArray array = profile.getJSONArray("nodes");
    // Empty lists and lists over 512 entries are rejected.
    if (array.length() == 0 || array.length() > 512) throw new ApiFailure("PROFILE_COUNT");
    Map<String, Node> nodes = new LinkedHashMap<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject object = array.getJSONObject(i);
      String countryCode = nullable(object, "countryCode");
      String regionCode = nullable(object, "regionCode");
      // Country code: "JP" with "jp" gives "JP", "JP" with "US" gives null, and only a regionCode
      // of "SG" gives "SG". udp stays null unless present and non-null.
      Node node = new Node(object.getString("link"), nullable(object, "groupId"),
          nullable(object, "groupName"), nullable(object, "kind"), object.optBoolean("excludeAuto"),
          object.optBoolean("accessPlaceholder"),
          object.has("udp") && !object.isNull("udp") ? object.getBoolean("udp") : null,
          (countryCode != null && regionCode != null && !countryCode.equalsIgnoreCase(regionCode))
              ? null : (countryCode != null ? countryCode : regionCode),
          nullable(object, "endpointId"), nullable(object, "routeId"));
      // For duplicate ids the first entry wins, and the original order is kept.
      nodes.putIfAbsent(node.id, node);
    }
    return new ArrayList<>(nodes.values());
  }

  private static String nullable(JSONObject object, String name) {
    // isNull is true for both a missing key and JSON null, so either yields null; other values
    // come back as strings.
    return object.isNull(name) ? null : object.optString(name, null);
  }

  /** Fetches one usage page; pages are 1-based. */
  public synchronized JSONObject usage(int oneBasedPage) throws Exception {
    // Pages outside 1..100000 are rejected before any request.
    if (oneBasedPage < 1 || oneBasedPage > 100_000) {
      throw new IllegalArgumentException("USAGE_PAGE");
    }
    return request("/api/client/v1/usage?page=" + oneBasedPage, "GET", null);
  }

  public synchronized void logout() throws Exception {
    try {
      // The local session is cleared even when the logout request fails, and that failure still
      // propagates.
      request(LOGOUT_PATH, "POST", new JSONObject());
    } finally { vault.clearSession(); }
  }

  public static final class ApiFailure extends Exception {
    /**
     * code repeats the message string, and isTransient matches on it.
     */
    public final String code; public ApiFailure(String code) { super(code); this.code = code; }
  }
  /**
   * Holds a health reply and the nonce it answered, or a null nonce for the unchallenged v3 check.
   */
  private record Proof(EntranceTrust.Health health, String challenge) {
    void verify(String candidate, int seenFloor, int eternalFloor,
        Instant now) throws GeneralSecurityException {
      // The echo was already compared in challenge, so the stored nonce is passed as both sent and
      // echoed value to repeat the remaining checks at the new time and floors.
      if (challenge == null) EntranceTrust.verify(health, candidate, seenFloor, eternalFloor, now);
      else EntranceTrust.verifyChallenge(health, candidate, seenFloor, eternalFloor,
          challenge, challenge, now);
    }
  }
  /**
   * Raw bootstrap and profile objects plus the parsed, de-duplicated nodes.
   */
  public record Catalogue(JSONObject bootstrap, JSONObject profile, List<Node> nodes) {}
}
