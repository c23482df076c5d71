/*
 * Application object that builds the shared GuardStore and update coordinator once at process
 * start and hands out one ProcessUsageStore per signed-in account. createUpdateCoordinator is a
 * protected hook, so a subclass can supply its own coordinator.
 */
package com.evlebex.nativeandroid;

import android.app.Application;

import com.evlebex.nativeandroid.data.BoundedHttp;
import com.evlebex.nativeandroid.data.ControlAPI;
import com.evlebex.nativeandroid.data.SecureVault;
import com.evlebex.nativeandroid.update.UpdateCoordinator;
import com.evlebex.nativeandroid.usage.ProcessUsageStore;

import java.util.Locale;

import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class GuardApplication extends Application {
  private GuardStore store;
  private UpdateCoordinator updates;
  private ProcessUsageStore processUsage;
  private String processUsageAccount="";
  @Override public void onCreate() { super.onCreate(); store=new GuardStore(this); updates=createUpdateCoordinator(); }
  public ControlAPI recoveryApi(SecureVault vault, BoundedHttp.Opener opener) { return new ControlAPI(vault, opener); }
  public GuardStore store() { return store; }
  protected UpdateCoordinator createUpdateCoordinator() { return new UpdateCoordinator(this); }
  public UpdateCoordinator updates() { return updates; }
  public X509TrustManager transportTrust() { return null; }
  /** Returns the usage store for the current account, replacing it when the account changes. */
  public synchronized ProcessUsageStore processUsage() {
    JSONObject boot=store.bootstrap;
    // When the store has no bootstrap yet, the bootstrap object inside the vault's "snapshot" JSON
    // is used instead; any read or parse failure leaves the account empty.
    if(boot==null){try{String snap=new SecureVault(this).read("snapshot");if(snap!=null)boot=new JSONObject(snap).optJSONObject("bootstrap");}catch(Exception ignored){}}
    // Emails are lower-cased with Locale.ROOT so differently cased addresses share one store; a
    // missing account or email gives the empty string.
    String account=boot!=null&&boot.optJSONObject("account")!=null?boot.optJSONObject("account").optString("email","").toLowerCase(Locale.ROOT):"";
    // The old store is flushed asynchronously before it is replaced so its pending usage is not
    // dropped; synchronized stops two callers from each building a store for the same account.
    if(processUsage==null || !processUsageAccount.equals(account)){ if(processUsage!=null)processUsage.flushAsync(); processUsageAccount=account; processUsage=new ProcessUsageStore(this,account); }
    return processUsage;
  }
}
