/*
 * Runs ControlAPI, Usage and GeoRepository against one ControlStandIn for the whole class, while
 * each test builds a new SecureVault and ControlAPI on the same application. The server keeps its
 * sessions, signing key and config from test to test, so tests that change them put them back in
 * finally blocks. failure runs a call and returns the message of the error it throws, and that is
 * how refusals are checked.
 */
package com.evlebex.nativeandroid.data;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.evlebex.nativeandroid.domain.EntranceTrust;
import com.evlebex.stubs.control.ControlStandIn;
import com.evlebex.stubs.device.AndroidKeyStoreStandIn;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ControlAPI, Usage and GeoRepository against the control API stand-in (run inside a namespace). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControlApiTest {
  /**
   * Shared by all tests; stopped once at the end.
   */
  static ControlStandIn server;
  Context context;
  SecureVault vault;
  ControlAPI api;

  @BeforeClass public static void start() throws Exception {
    AndroidKeyStoreStandIn.install();
    server = ControlStandIn.start(Path.of("stubs/config/control.json"));
  }

  @AfterClass public static void stop() { server.stop(); }

  @Before public void setUp() {
    context = RuntimeEnvironment.getApplication();
    vault = new SecureVault(context);
    api = new ControlAPI(vault);
  }

  /**
   * Stores the session cookie in the vault, where later calls read it.
   */
  void signIn() throws Exception { api.login("viewer@example.com", "remote-control-1"); }

  /**
   * Only ApiFailure, GeneralSecurityException and IllegalArgumentException count as failures; a
   * call that returns normally fails the test, and other exceptions pass through.
   */
  static String failure(ControlAPI.Attempt<?> call) throws Exception {
    try { call.run(); } catch (ControlAPI.ApiFailure | GeneralSecurityException | IllegalArgumentException expected) {
      return expected.getMessage();
    }
    throw new AssertionError("no failure");
  }

  @Test public void signsInReadsCatalogueAndUsageAndSignsOut() throws Exception {
    assertTrue(EntranceTrust.SEEDS.contains(api.entrance().getHost()));
    // Resolving the entrance also records floors in the vault as a JSON array.
    assertEquals("[1,1]", vault.read("entrance-floors"));
    signIn();
    String session = vault.read("session");
    assertNotNull(session);

    ControlAPI.Catalogue catalogue = api.catalogue();
    assertEquals("viewer@example.com", catalogue.bootstrap().getJSONObject("account").getString("email"));
    assertEquals("vless", catalogue.nodes().get(0).protocol);
    assertEquals(8443, catalogue.nodes().get(0).port);

    // Usage.load reads its data through the signed-in api.
    Usage usage = Usage.load(api);
    assertEquals(2, usage.rewards.size());
    assertEquals(List.of("p1"), usage.packages.stream().map(Usage.Item::id).toList());
    assertEquals(List.of("d1"), usage.dedicated.stream().map(Usage.Item::id).toList());

    api.logout();
    assertNull(vault.read("session"));
    // The server revoked it: the old cookie now reads as expired and is cleared again.
    vault.replaceSession(null, session, true);
    assertEquals("SESSION_EXPIRED", failure(api::catalogue));
    assertNull(vault.read("session"));
  }

  @Test public void wrongPasswordIsInvalidCredentials() throws Exception {
    assertEquals("INVALID_CREDENTIALS", failure(() -> { api.login("viewer@example.com", "wrong"); return null; }));
    assertNull(vault.read("session"));
  }

  @Test public void sessionUnknownToTheServerExpiresAndIsCleared() throws Exception {
    signIn();
    // The vault still holds the cookie, but the server no longer recognises it.
    server.forgetSessions();
    assertEquals("SESSION_EXPIRED", failure(() -> api.usage(1)));
    assertNull(vault.read("session"));
  }

  @Test public void healthSignedByAnUnknownKeyLeavesNoEntrance() throws Exception {
    JSONObject key = new JSONObject(Files.readString(Path.of("stubs/config/health-key.json")));
    // A key id outside the trusted set must leave no entrance.
    server.signWith("rogue-1", new byte[32]);
    try {
      assertEquals("ENTRANCE_UNAVAILABLE", failure(api::entrance));
      server.signWith("standin-health-1", new byte[32]); // known id, wrong key
      assertEquals("ENTRANCE_UNAVAILABLE", failure(api::entrance));
    } finally {
      // Restores the key from health-key.json so later tests can still verify health replies.
      server.signWith(key.getString("keyId"), Base64.getUrlDecoder().decode(key.getString("seed")));
    }
  }

  @Test public void usagePageEchoingAnotherNumberFails() throws Exception {
    // Second usage page of the first account; giving it a page number of 7 makes the page echo a
    // number other than the one requested.
    JSONObject page = server.config.getJSONArray("accounts").getJSONObject(0).getJSONArray("usage").getJSONObject(1);
    page.put("page", 7);
    try {
      signIn();
      assertEquals("USAGE_PAGE", failure(() -> Usage.load(api)));
    } finally { page.remove("page"); }
  }

  @Test public void geoRulesAreDownloadedKeptAndClassify() throws Exception {
    GeoRepository repository = new GeoRepository(context);
    assertNull(repository.reusable()); // no bundled files in this build and nothing kept yet
    List<Integer> progress = new ArrayList<>();
    // The progress callback receives percentages, and the last one must be 100.
    GeoRepository.Receipt receipt = repository.prepare(api, true, progress::add);
    assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    assertTrue(receipt.rules.containsDomain("tv.domestic.example"));
    assertTrue(receipt.rules.containsDomain("www.cn-only.example"));
    // The www subdomain matches but its bare parent does not.
    assertFalse(receipt.rules.containsDomain("cn-only.example"));
    assertTrue(receipt.rules.containsAddress(InetAddress.getByName("10.23.4.5").getAddress()));
    assertTrue(receipt.rules.containsAddress(InetAddress.getByName("2400:3200::1").getAddress()));
    assertFalse(receipt.rules.containsAddress(InetAddress.getByName("8.8.8.8").getAddress()));
    // A new repository over the same context finds the kept download, with the same geoip hash.
    GeoRepository.Receipt kept = new GeoRepository(context).reusable();
    assertEquals("downloaded", kept.source);
    assertEquals(receipt.geoipSha256, kept.geoipSha256);
  }
}
