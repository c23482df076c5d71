/*
 * Drives a full-screen, remote-controlled TV interface for a VPN client by rebuilding the whole
 * view tree in render() from a few state fields (page, group, favorites, nodePage, loginMode) each
 * time the shared GuardStore reports a change through the Listener callbacks. Signed-out users see
 * one of three login panels: email and password, a QR code served on the local network by
 * TvLanSignIn, or a six-digit code checked through TvPairing. Signed-in users see a sidebar plus
 * the home, nodes, account, settings, privacy or licenses content. Connecting first passes through
 * the system VPN consent flow in checkVpnConsent, which logs each step and may put off the real
 * connect until the store is idle. Focus and scroll position are kept per page across re-renders
 * and activity recreation, and a DPAD/Enter press becomes a click only when its key-down and
 * key-up both land on the same button.
 */
package com.evlebex.nativeandroid.tv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.google.zxing.WriterException;
import com.evlebex.nativeandroid.BuildConfig;
import com.evlebex.nativeandroid.GuardApplication;
import com.evlebex.nativeandroid.GuardStore;
import com.evlebex.nativeandroid.R;
import com.evlebex.nativeandroid.data.Usage;
import com.evlebex.nativeandroid.domain.ConnectionPolicy;
import com.evlebex.nativeandroid.domain.Node;
import com.evlebex.nativeandroid.domain.PackageAllowance;
import com.evlebex.nativeandroid.domain.TrafficFormat;
import com.evlebex.nativeandroid.update.UpdateCoordinator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Registers with the store as a Listener in onCreate and unregisters in onDestroy; the changed,
 * notice, error and requestVpnPermission callbacks are what trigger re-rendering and consent
 * requests after startup.
 */
public class TvActivity extends Activity implements GuardStore.Listener {
  private static final String CODE_GUIDE = "在官网登录后，打开「客户端下载 → 电视与盒子」，点击显示匹配码。";
  private static final String VPN_WINDOW_UNAVAILABLE = "电视未找到可用的 VPN 授权窗口。请检查电视设置。如果没有 VPN 选项，请向电视厂商确认固件支持。";
  /**
   * Three distinct request codes for the consent window. onActivityResult ignores any other code.
   * PREPARED_CONSENT starts the VPN directly once consent is granted, while FIRST_CONSENT and
   * RETRY_CONSENT set connectAfterConsent so the connect runs through
   * continueAuthorizedConnection.
   */
  private static final int PREPARED_CONSENT = 687;
  private static final int FIRST_CONSENT = 689;
  private static final int RETRY_CONSENT = 688;
  /**
   * Page length of the node list. The page count is rounded up, so 45 nodes give (45 + 19) / 20 =
   * 3 pages.
   */
  private static final int PAGE_SIZE = 20;
  /**
   * Preferences key of the rolling consent log. logConsent trims it to the newest eight
   * newline-separated entries.
   */
  private static final String CONSENT_LOG = "tv-vpn-consent-log";
  protected GuardStore store;
  /**
   * When true, act() swaps account and VPN actions for a notice, and the lifecycle hooks skip
   * store restore, update checks and VPN restore.
   */
  protected boolean preview;
  private TvViews ui;
  private LinearLayout root;
  private LinearLayout body;
  private ScrollView scroll;
  private TvPairing pairing;
  private TvLanSignIn lanSignIn;
  private ImageView pairingQr;
  /**
   * Bumped whenever a code pairing starts or is abandoned. Listener callbacks capture the value
   * current at their start, and isCurrentPairing drops calls from an older TvPairing.
   */
  private int pairingGeneration;
  private EditText email;
  private EditText password;
  private TextView pairingInfo;
  private View loginButton;
  private TextView codeDisplay;
  private TextView notice;
  /**
   * Digits typed on the keypad, from zero to six characters; the submit key accepts only exactly
   * six.
   */
  private String enteredCode = "";
  /**
   * Key of the page to show. onCreate accepts only the six known routes from saved state and
   * otherwise keeps "home".
   */
  private String page = "home";
  private String group = "all";
  private String message = "";
  private String loginError = "";
  private boolean favorites;
  private int nodePage;
  /**
   * Whether the last render had an account. changed() sees true here with no bootstrap as a
   * sign-out and resets navigation state.
   */
  private boolean hadAccount;
  /**
   * Re-entrancy guard for render(). It also stops the root's requestChildFocus hook from recording
   * focus moves made while the tree is being built.
   */
  private boolean rendering;
  /**
   * True when the activity was recreated from saved state; onResume passes it to
   * restoreVpnOnForeground.
   */
  private boolean resumedTask;
  /**
   * Elapsed-realtime timestamp of the last consent request, used only for the duration written to
   * the consent log.
   */
  private long consentStarted;
  /**
   * Set while the system consent window is open, so a second request is ignored until
   * onActivityResult arrives.
   */
  private boolean awaitingConsent;
  /**
   * Set after consent from the connect button; continueAuthorizedConnection clears it once it
   * connects or finds connecting no longer applies.
   */
  private boolean connectAfterConsent;
  /**
   * Help text shown on the home card after a consent failure. While it is set and the phase is
   * FAILED, the connect button becomes a retry and the settings and diagnostics buttons appear.
   */
  private String vpnConsentHelp;
  /**
   * Phase in which the current message was posted. When the phase moves away from it, changed()
   * clears the message; null keeps the message across phase changes.
   */
  private ConnectionPolicy.Phase noticePhase;
  /**
   * Last seen value of store.accountCataloguePending. A flip forces a full render so the login
   * area switches between the sync prompt and the normal panels.
   */
  private boolean displayedAccountCataloguePending;
  /**
   * Asks the next home render to focus the connect button, so a consent retry sits under the
   * cursor.
   */
  private boolean focusConsentRetry;
  /**
   * Page currently built into the view tree. Null means the tree is stale: rememberFocus records
   * nothing for it and render() keeps no sidebar focus.
   */
  private String renderedPage;

  /**
   * Overridable factory; by default it returns the application-wide store, so every activity
   * instance shares the same state.
   */
  protected GuardStore createStore() {
    return ((GuardApplication) getApplication()).store();
  }

  @Override public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    // resumedTask is derived before anything else so onResume can tell a recreation from a fresh
    // launch.
    resumedTask = savedState != null;
    ui = new TvViews(this);
    store = createStore();
    if (savedState != null) {
      String saved = savedState.getString("tv-page", "home");
      // Unknown or tampered page names fall back to the "home" default instead of reaching the
      // switch in render().
      if (List.of("home", "nodes", "account", "settings", "privacy", "licenses").contains(saved)) {
        page = saved;
      }
      group = savedState.getString("tv-group", "all");
      consentStarted = savedState.getLong("tv-consent-start");
      awaitingConsent = savedState.getBoolean("tv-consent-pending");
      connectAfterConsent = savedState.getBoolean("tv-connect-after-consent");
      favorites = savedState.getBoolean("tv-favorites");
      // Consent help is restored only if the engine is still in FAILED, so stale help never
      // appears over a recovered connection.
      if (phase() == ConnectionPolicy.Phase.FAILED) {
        vpnConsentHelp = savedState.getString("tv-consent-help");
      }
      // Negative values are clamped here; the upper bound is clamped by nodes() once the filtered
      // list size is known.
      nodePage = Math.max(0, savedState.getInt("tv-node-page"));
      String focus = savedState.getString("tv-focus");
      // Sidebar tags are not restored; render() keeps sidebar focus only when re-rendering the
      // same page.
      if (focus != null && !focus.startsWith("nav:")) {
        lastFocus.put(page, focus);
      }
    }
    // On API 33+ back is delivered through this callback; older versions reach back() through
    // onBackPressed, with pairing panels handled in handleRemoteKey.
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }
    // Attach comes before the first render so store callbacks already reach this activity. Restore
    // runs last because its changed() calls need a tree to update.
    store.attach(this);
    render();
    hideSystemBars();
    if (!preview) store.restore();
  }

  @Override protected void onResume() {
    super.onResume();
    // store can be null here only if onCreate did not complete; preview skips every network or VPN
    // side effect.
    if (store == null || preview) return;
    tvUpdates().attach(this);
    // Update checks run only when signed in; changed() repeats the check once bootstrap arrives
    // while the window has focus.
    if (store.bootstrap != null) tvUpdates().check(false);
    store.restoreVpnOnForeground(resumedTask);
    store.syncIfDue();
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Regaining focus re-hides the bars, which a dialog or the system may have shown. Losing focus
    // drops any pending remote press so its key-up, delivered elsewhere, cannot leave a button
    // stuck pressed.
    if (hasFocus) {
      hideSystemBars();
      return;
    }
    clearRemotePress();
  }

  private void hideSystemBars() {
    // API 30+ uses the insets controller with swipe-to-reveal transient bars; older versions fall
    // back to the immersive-sticky visibility flags.
    if (Build.VERSION.SDK_INT >= 30) {
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller == null) return;
      controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      controller.hide(WindowInsets.Type.systemBars());
      return;
    }
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
  }

  /**
   * Removes every posted callback, including lanExpiry, shuts the LAN sign-in and any pairing, and
   * blanks both credential fields before detaching from the store.
   */
  @Override protected void onDestroy() {
    main.removeCallbacksAndMessages(null);
    closeLanSignIn();
    if (pairing != null) pairing.cancel();
    clearPassword();
    if (email != null) email.setText("");
    store.detach(this);
    super.onDestroy();
  }

  private UpdateCoordinator tvUpdates() {
    return ((GuardApplication) getApplication()).updates();
  }

  @Override protected void onPause() {
    // Paired with the attach in onResume; preview never attached.
    if (!preview) tvUpdates().detach(this);
    super.onPause();
  }

  @Override protected void onStop() {
    // Leaving the screen always empties the password. An open LAN sign-in is closed, and the QR
    // panel is swapped back to the credential panel with focus on the QR entry if still signed
    // out.
    clearPassword();
    if (lanSignIn != null) {
      closeLanSignIn();
      if (store.bootstrap == null) {
        openLoginPanel("credentials", "login-qr");
      }
    }
    // A pairing whose cancel() returns false is left running so it can finish; a cancelled one is
    // forgotten and the generation bumped so late callbacks are ignored.
    if (pairing != null && pairing.cancel()) {
      pairing = null;
      pairingGeneration++;
      openLoginPanel(
          "credentials", loginMode.equals("qr") ? "login-qr" : "login-code");
    }
    super.onStop();
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    // Runs first so lastFocus and positions hold the current view before they are written out.
    rememberFocus();
    state.putString("tv-page", page);
    state.putString("tv-group", group);
    state.putBoolean("tv-favorites", favorites);
    state.putString("tv-consent-help", vpnConsentHelp);
    state.putLong("tv-consent-start", consentStarted);
    state.putBoolean("tv-consent-pending", awaitingConsent);
    state.putBoolean("tv-connect-after-consent", connectAfterConsent);
    state.putInt("tv-node-page", nodePage);
    state.putString("tv-focus", lastFocus.get(page));
    super.onSaveInstanceState(state);
  }

  /**
   * Central store callback. It clears or keeps transient messages, detects sign-out, and either
   * updates the credential panel in place or rebuilds the tree.
   */
  @Override public void changed() {
    if (isFinishing() || isDestroyed()) return;
    // Runs first so a connect put off while the store was busy fires on the change that makes it
    // idle.
    continueAuthorizedConnection();
    if (phase() != ConnectionPolicy.Phase.FAILED || store.bootstrap == null) vpnConsentHelp = null;
    if (!preview && store.bootstrap != null && hasWindowFocus()) {
      tvUpdates().check(false);
    }
    // A notice tied to a phase expires when the engine leaves that phase, so the footer returns to
    // its default hint.
    if (noticePhase != null && noticePhase != phase()) {
      noticePhase = null;
      message = "";
    }
    // A flip of the catalogue flag rebuilds unconditionally and skips the rest, because the login
    // area layout itself changes.
    if (displayedAccountCataloguePending != store.accountCataloguePending) {
      displayedAccountCataloguePending = store.accountCataloguePending;
      renderedPage = null;
      render();
      return;
    }
    // While a signed-in catalogue sync is pending without bootstrap, the sync prompt already on
    // screen stays as it is.
    if (store.accountCataloguePending && store.bootstrap == null) return;
    // Sign-out: every piece of navigation memory is dropped so the next account starts on the home
    // page with default filters.
    if (store.bootstrap == null && hadAccount) {
      page = "home";
      group = "all";
      favorites = false;
      nodePage = 0;
      lastFocus.clear();
      positions.clear();
      message = "";
      renderedPage = null;
      loginMode = "credentials";
    }
    // On the credential panel the widgets are updated in place rather than re-rendered, because
    // render() would blank the password and move focus while the user is signing in.
    if (email != null && store.bootstrap == null && !store.restoring) {
      loginButton.setEnabled(!store.busy);
      email.setEnabled(!store.busy);
      password.setEnabled(!store.busy);
      notice.setText(loginError.isEmpty()
          ? store.busy
              ? "正在登录，请稍候…"
              : "使用遥控器确认键打开键盘"
          : loginError);
      if (!store.busy && getCurrentFocus() == null) password.requestFocus();
    } else if (store.bootstrap != null || store.restoring
        || loginMode.equals("credentials") || pairingInfo == null) {
      render();
    }
  }

  /**
   * Only PREPARING is recorded as the notice phase, so preparing messages clear on the next phase
   * while other notices stay until replaced. The text updates the live notice view without a
   * re-render.
   */
  @Override public void notice(String value) {
    noticePhase = phase() == ConnectionPolicy.Phase.PREPARING
        ? ConnectionPolicy.Phase.PREPARING : null;
    message = value;
    if (notice != null) {
      notice.setText(value);
      notice.announceForAccessibility(value);
    }
  }

  @Override public void error(String value) {
    if (isFinishing() || isDestroyed()) return;
    // While signed out the error is also kept as loginError, so changed() keeps showing it in the
    // notice line until submitLogin or openLoginPanel clears it.
    if (store.bootstrap == null) loginError = value;
    showDialog(new AlertDialog.Builder(this)
        .setTitle("老狗 TV")
        .setMessage(value)
        .setPositiveButton("知道了", (dialog, item) -> {
          // Dismissing returns focus to the password field so the user can retype after a failed
          // login.
          if (password != null && !store.busy) password.requestFocus();
        }));
  }

  private void showDialog(AlertDialog.Builder builder) {
    showDialog(builder.create(), false);
  }

  /**
   * Styling happens in the show listener because the dialog's buttons and list view exist only
   * once it is shown. requestDefault focuses the negative button, which confirmLogout uses so
   * "cancel" is the default.
   */
  private void showDialog(AlertDialog dialog, boolean requestDefault) {
    dialog.setOnShowListener(ignored -> {
      if (dialog.getWindow() != null) {
        dialog.getWindow().setBackgroundDrawable(ui.shape(TvViews.SURFACE, 0xff34483e));
      }
      ListView list = dialog.getListView();
      if (list != null) list.setSelector(ui.focusOutline());
      for (int button : new int[] {
          AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE
      }) {
        Button child = dialog.getButton(button);
        // Buttons the builder did not set are hidden, so only the visible ones get the TV focus
        // styling.
        if (child == null || child.getVisibility() != View.VISIBLE) continue;
        child.setBackground(ui.focusBackground(false, false));
        child.setDefaultFocusHighlightEnabled(false);
        child.setTextColor(TvViews.INK);
        child.setMinHeight(ui.dp(48));
        child.setPadding(ui.dp(18), ui.dp(8), ui.dp(18), ui.dp(8));
      }
      if (requestDefault) dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
    });
    dialog.show();
  }

  /**
   * Gate for every action that touches the account or VPN; in preview it only posts a notice.
   */
  private void act(Runnable action) {
    if (preview) notice("示例界面 · 未执行账号或 VPN 操作");
    else action.run();
  }

  /**
   * Store-initiated consent uses PREPARED_CONSENT, so a grant starts the VPN directly instead of
   * going through connectAfterConsent.
   */
  @Override public void requestVpnPermission() {
    if (preview) return;
    checkVpnConsent(PREPARED_CONSENT, null);
  }

  private void requestConnectionNotifications() {
    // Below API 33 the permission is granted at install, so there is nothing to ask.
    if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // The preference flag limits the system prompt to one attempt ever, even if the user declined
    // it.
    if (store.preferences.getBoolean("notification-permission-requested", false)) return;
    store.preferences.edit().putBoolean("notification-permission-requested", true).apply();
    requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 686);
  }

  /**
   * Records the help text, asks the next home render to focus the retry button, and tags the
   * notice phase as FAILED so its message clears once the connection leaves FAILED.
   */
  private void permissionDenied(String help) {
    vpnConsentHelp = help;
    focusConsentRetry = page.equals("home");
    store.vpnPermissionDenied();
    noticePhase = ConnectionPolicy.Phase.FAILED;
  }

  /**
   * Overridable hook around VpnService.prepare, which returns null when this app already holds VPN
   * consent and otherwise an intent for the system consent window.
   */
  protected Intent vpnConsentIntent() {
    return VpnService.prepare(this);
  }

  private void logConsent(int request, String event) {
    // Each entry is prefixed by request type so retries can be told apart from first attempts in
    // the diagnostics dialog.
    String entry = (request == RETRY_CONSENT ? "重试 " : "连接 ") + event;
    Log.i("TvVpnConsent", entry);
    String current = store.preferences.getString(CONSENT_LOG, "");
    String[] lines = current.isEmpty() ? new String[0] : current.split("\n");
    StringBuilder next = new StringBuilder();
    for (int index = Math.max(0, lines.length - 7); index < lines.length; index += 1) {
      next.append(lines[index]).append('\n');
    }
    store.preferences.edit().putString(CONSENT_LOG, next.append(entry).toString()).apply();
  }

  /**
   * Prefixes the stored log with the device model and Android release; the default text is shown
   * only when no entry has ever been logged.
   */
  private void showConsentLog() {
    showDialog(new AlertDialog.Builder(this)
        .setTitle("VPN 授权诊断")
        .setMessage(Build.MODEL + " · Android " + Build.VERSION.RELEASE
            + " · " + BuildConfig.VERSION_NAME
            + "\n" + store.preferences.getString(CONSENT_LOG, "尚无授权记录"))
        .setPositiveButton("返回", null));
  }

  /**
   * Handles both ends of the consent exchange. A null result means a new request that may open the
   * system window; a non-null result is the return from that window, checked again with prepare().
   * A null intent at any point means consent is held, which leads to starting or connecting.
   */
  private void checkVpnConsent(int request, Integer result) {
    if (result == null) {
      // A second request while the window is still open is dropped, so repeated presses cannot
      // stack consent windows.
      if (awaitingConsent) return;
      consentStarted = SystemClock.elapsedRealtime();
      logConsent(request, "请求 focus=" + hasWindowFocus());
    } else {
      // awaitingConsent is cleared on every return, whatever the outcome, so the user can always
      // ask again.
      awaitingConsent = false;
      logConsent(request, "返回 result=" + result + " ms="
          + (consentStarted == 0 ? "?" : SystemClock.elapsedRealtime() - consentStarted));
    }
    try {
      Intent intent = vpnConsentIntent();
      // A non-null intent means consent is still missing.
      if (intent != null) {
        ComponentName component = intent.getComponent();
        logConsent(request, "待授权 "
            + (component == null ? "implicit" : component.flattenToShortString()));
        // After a return, an intent aimed at the system VPN dialog package that no activity
        // resolves means the TV lacks the consent window, so a dedicated help text is shown
        // instead of the generic denial.
        if (result != null && component != null
            && "com.android.vpndialogs".equals(component.getPackageName())
            && getPackageManager().resolveActivity(intent, 0) == null) {
          permissionDenied(VPN_WINDOW_UNAVAILABLE);
          return;
        }
        // Fresh request: the window is launched and the answer arrives later in onActivityResult
        // with the same request code.
        if (result == null) {
          startActivityForResult(intent, request);
          awaitingConsent = true;
          logConsent(request, "已调用系统窗口");
          return;
        }
        // Returning from the window with consent still missing is a denial, even with RESULT_OK;
        // the help text differs so the user knows whether the TV reported success.
        permissionDenied(result == RESULT_OK
            ? "电视返回了确认结果，但 VPN 授权尚未生效。请检查系统 VPN 设置后重试。"
            : "重新申请后，用方向键移到「允许」或「确定」，再按遥控器确认键。如果没有弹窗，请检查电视设置。");
        return;
      }
    } catch (ActivityNotFoundException error) {
      logConsent(request, "ActivityNotFoundException");
      permissionDenied(VPN_WINDOW_UNAVAILABLE);
      return;
    } catch (SecurityException error) {
      logConsent(request, "SecurityException");
      permissionDenied("电视系统限制了 VPN 授权。请检查系统 VPN 设置或联系设备管理员。");
      return;
    }
    // Reached only when prepare() returned null, so consent is held.
    logConsent(request, "已授权");
    // Button requests set the flag and try to connect now; if the store is busy, changed() retries
    // later.
    if (request != PREPARED_CONSENT) {
      connectAfterConsent = true;
      continueAuthorizedConnection();
    } else {
      // Store-initiated requests resume the VPN start directly and then ask, once, for
      // notification permission.
      store.startVpn();
      requestConnectionNotifications();
    }
  }

  /**
   * Consumes connectAfterConsent. The flag is dropped when connecting no longer applies (no
   * account, no selected node, or a phase other than DISCONNECTED or FAILED), and it stays set
   * while the store is busy so a later changed() can connect.
   */
  private void continueAuthorizedConnection() {
    // While restoring, the account and node are not yet known, so the decision waits.
    if (!connectAfterConsent || store.restoring) return;
    ConnectionPolicy.Phase current = phase();
    if (store.bootstrap == null || store.selected == null
        || current != ConnectionPolicy.Phase.DISCONNECTED
            && current != ConnectionPolicy.Phase.FAILED) {
      connectAfterConsent = false;
    } else if (!store.busy) {
      connectAfterConsent = false;
      store.connect();
    }
  }

  /**
   * Tries the VPN settings screen, then general settings, and only if neither can be opened shows
   * a dialog telling the user how to reach the settings by hand.
   */
  private void openVpnSettings() {
    try {
      startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
      return;
    } catch (ActivityNotFoundException | SecurityException ignored) {
    }
    try {
      startActivity(new Intent(Settings.ACTION_SETTINGS));
    } catch (ActivityNotFoundException | SecurityException ignored) {
      error("请从电视桌面进入系统设置，查看网络设置中是否提供 VPN 选项。");
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Results for other request codes, such as the notification prompt, are not consent results
    // and are ignored.
    if (request != FIRST_CONSENT && request != RETRY_CONSENT && request != PREPARED_CONSENT) return;
    checkVpnConsent(request, result);
  }

  /**
   * Main-thread handler used for the QR expiry timer; onDestroy clears all of its callbacks.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Fires when the QR code's five-minute window ends. It does nothing if the sign-in already
   * closed or a phone submission is in progress, so a login that is being finished is never cut
   * off.
   */
  private final Runnable lanExpiry = () -> {
    if (lanSignIn == null || lanSignIn.isSubmitting()) return;
    closeLanSignIn();
    showLanRetry("二维码已过期，请重新生成。");
  };
  /**
   * Which signed-out panel to build: "credentials", "qr" or "code". Anything else than
   * "credentials" makes back return to the credential panel.
   */
  private String loginMode = "credentials";
  /**
   * Per page, the tag of the content control that last had focus; sidebar tags are never stored.
   */
  private final Map<String, String> lastFocus = new HashMap<>();
  /**
   * Tag-to-view registry for the tree being shown, rebuilt on every render. Insertion order
   * matters because defaultContentFocus falls back to the first focusable non-sidebar entry.
   */
  private final Map<String, View> controls = new LinkedHashMap<>();
  /**
   * Per page, the vertical scroll offset restored after the next render of that page.
   */
  private final Map<String, Integer> positions = new HashMap<>();

  /**
   * Saves both focus and scroll under renderedPage, so it must run before renderedPage is cleared
   * or the tree replaced.
   */
  private void rememberFocus() {
    rememberContentFocus(getCurrentFocus());
    if (scroll != null && renderedPage != null) {
      positions.put(renderedPage, scroll.getScrollY());
    }
  }

  private void rememberContentFocus(View current) {
    if (renderedPage == null || current == null) return;
    Object tag = current.getTag();
    // Views without a string tag and sidebar tabs are skipped; pattern matching binds key only for
    // string tags.
    if (!(tag instanceof String key) || key.startsWith("nav:")) return;
    // The identity check ignores views from an older tree that share a tag with a current control.
    if (controls.get(key) == current) lastFocus.put(renderedPage, key);
  }

  /**
   * Saves the outgoing page's focus and scroll first, then clears renderedPage so the new page
   * gets its own remembered focus instead of a sidebar tab.
   */
  private void open(String target) {
    rememberFocus();
    page = target;
    renderedPage = null;
    render();
    // The account page loads usage lazily the first time it opens, unless a store operation is
    // already running.
    if (target.equals("account") && store.usage == null && !store.busy) {
      act(store::loadUsage);
    }
  }

  /**
   * Entering the node list from home always starts unfiltered at the first page, with the scroll
   * at the top and focus on the group filter.
   */
  private void openNodePicker() {
    group = "all";
    favorites = false;
    nodePage = 0;
    lastFocus.put("nodes", "group");
    positions.put("nodes", 0);
    open("nodes");
  }

  @Override public void onBackPressed() {
    back();
  }

  /**
   * Back priority: leave a pairing panel, then move from a settings sub-page to settings, then
   * from any page to home, and finally send the task to the background so a connection keeps
   * running.
   */
  private void back() {
    if (store.bootstrap == null && !loginMode.equals("credentials")) {
      returnFromPairing();
    } else if (List.of("privacy", "licenses").contains(page)) {
      open("settings");
    } else if (!page.equals("home")) {
      open("home");
    } else {
      moveTaskToBack(true);
    }
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // Remote keys are checked before normal dispatch so select presses follow the press/release
    // matching in handleRemoteKey.
    if (handleRemoteKey(event)) return true;
    return super.dispatchKeyEvent(event);
  }

  /**
   * Every button goes through here so it is registered in controls, which focus restore and
   * linkNavigation depend on.
   */
  private View button(String key, String title, String detail, boolean selected,
      boolean primary, Runnable action) {
    View value = ui.button(key, title, detail, selected, primary, action);
    controls.put(key, value);
    return value;
  }

  private View button(String key, String title, String detail, Runnable action) {
    return button(key, title, detail, false, false, action);
  }

  private void render() {
    // Guards against re-entrant renders from callbacks fired while the tree is being replaced.
    if (rendering) return;
    View previous = getCurrentFocus();
    Object previousTag = previous == null ? null : previous.getTag();
    // When the same page is rebuilt while a sidebar tab has focus, that tab keeps focus instead of
    // focus jumping into the content.
    String retainedNav = page.equals(renderedPage)
        && previousTag instanceof String tag && tag.startsWith("nav:") ? tag : null;
    rendering = true;
    rememberFocus();
    // The outgoing tree's password is blanked and all widget references dropped, so later
    // callbacks never write to detached views and each credential panel starts empty.
    clearPassword();
    email = null;
    password = null;
    loginButton = null;
    pairingInfo = null;
    codeDisplay = null;
    pairingQr = null;
    controls.clear();
    boolean accountReady = store.bootstrap != null;
    hadAccount = accountReady;
    // The root intercepts keys before the IME so remote select and back keys work while a text
    // field has focus. It also records focus moves on the live tree outside of rendering.
    root = new LinearLayout(this) {
      @Override public boolean dispatchKeyEventPreIme(KeyEvent event) {
        return handleRemoteKey(event) || super.dispatchKeyEventPreIme(event);
      }

      @Override public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (root == this && !rendering) rememberContentFocus(focused);
      }
    };
    root.setOrientation(LinearLayout.HORIZONTAL);
    root.setGravity(Gravity.TOP);
    root.setPadding(ui.dp(32), ui.dp(24), ui.dp(32), ui.dp(20));
    root.setBackground(ui.backdrop());
    // Signed-in screens get the sidebar as the first child, so content takes the remaining width
    // through weight 1.
    if (accountReady) sidebar();
    LinearLayout content = ui.column();
    LinearLayout.LayoutParams contentParams =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    if (accountReady) contentParams.leftMargin = ui.dp(28);
    root.addView(content, contentParams);
    LinearLayout top = ui.row();
    if (!accountReady) {
      LinearLayout.LayoutParams brandParams =
          new LinearLayout.LayoutParams(ui.dp(36), ui.dp(36));
      brandParams.rightMargin = ui.dp(12);
      top.addView(brandMark(), brandParams);
    }
    top.addView(ui.text(accountReady ? title() : "登录老狗 TV", 31, TvViews.INK, true),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    if (preview) top.addView(ui.text("示例数据 · 离线预览", 14, TvViews.MUTED, false));
    ui.add(content, top, 18);
    scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setClipToPadding(true);
    scroll.setClipChildren(true);
    scroll.setPadding(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(5));
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setFocusable(false);
    body = ui.column();
    scroll.addView(body, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    content.addView(scroll,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    notice = ui.text(message.isEmpty()
        ? "方向键移动   ·   确认键选择   ·   返回键返回"
        : message, 14, TvViews.MUTED, false);
    notice.setMaxLines(2);
    notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    LinearLayout.LayoutParams noticeParams =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    noticeParams.topMargin = ui.dp(12);
    content.addView(notice, noticeParams);
    // Restoring shows only a placeholder; otherwise signed-out users get the login panels and
    // signed-in users the current page.
    if (store.restoring) {
      ui.add(body, ui.text("正在读取本机账号…", 23, TvViews.INK, false), 20);
    } else if (!accountReady) {
      login();
    } else {
      switch (page) {
        case "account" -> account();
        case "settings" -> settings();
        case "privacy" -> privacy();
        case "licenses" -> licenses();
        case "nodes" -> nodes();
        default -> home();
      }
    }
    // Set before the focus lookup so rememberContentFocus records keys under the page just built.
    renderedPage = page;
    linkNavigation();
    // Focus choice, in order: a kept sidebar tab, the page's remembered control, the connect
    // button after a consent failure, then defaultContentFocus.
    String target = retainedNav != null ? retainedNav : lastFocus.get(page);
    View focus = controls.get(target);
    if (focusConsentRetry && page.equals("home")
        && canFocus(controls.get("connect"))) {
      focus = controls.get("connect");
      focusConsentRetry = false;
    }
    if (!canFocus(focus)) focus = defaultContentFocus();
    ScrollView renderedScroll = scroll;
    int renderedPosition = positions.getOrDefault(page, 0);
    setContentView(root);
    if (focus != null) focus.requestFocus();
    View renderedFocus = focus;
    // Scroll is restored only after layout. The post is skipped if another render replaced the
    // tree or focus moved in the meantime, and the focused control is brought on screen unless it
    // is a kept sidebar tab.
    root.post(() -> {
      if (scroll != renderedScroll || getCurrentFocus() != renderedFocus) return;
      scroll.scrollTo(0, renderedPosition);
      if (renderedFocus != null && renderedFocus != controls.get(retainedNav)) {
        Rect bounds = new Rect();
        renderedFocus.getDrawingRect(bounds);
        renderedFocus.requestRectangleOnScreen(bounds, true);
      }
    });
    rendering = false;
    // requestChildFocus ignores moves during rendering, so the final focus is recorded here.
    rememberContentFocus(getCurrentFocus());
  }

  private String title() {
    return switch (page) {
      case "nodes" -> "选择线路";
      case "account" -> "我的账号";
      case "settings" -> "设置";
      case "privacy" -> "隐私与安全";
      case "licenses" -> "开源许可";
      default -> "连接";
    };
  }

  /**
   * Key of the control a page focuses when nothing usable is remembered. With no selected node the
   * nodes key becomes "node:", which matches no control and falls through to the first focusable
   * entry.
   */
  private String defaultFocus() {
    if (store.bootstrap == null) {
      if (loginMode.equals("qr")) return "pairing-back";
      if (loginMode.equals("code")) return "digit:1";
      return "login-email";
    }
    return switch (page) {
      case "nodes" -> "node:"
          + (store.selected == null ? "" : store.selected.id);
      case "account" -> "account-refresh";
      case "settings" -> "mode";
      case "privacy", "licenses" -> "document:0";
      default -> "connect";
    };
  }

  private boolean canFocus(View value) {
    return value != null && value.isEnabled() && value.isFocusable();
  }

  /**
   * Falls back to the first enabled, focusable non-sidebar control in insertion order, or null if
   * the page has none.
   */
  private View defaultContentFocus() {
    View target = controls.get(defaultFocus());
    if (canFocus(target)) return target;
    return controls.entrySet().stream()
        .filter(entry -> !entry.getKey().startsWith("nav:") && canFocus(entry.getValue()))
        .map(Map.Entry::getValue)
        .findFirst()
        .orElse(null);
  }

  /**
   * Builds the sidebar of four route tabs. The settings tab is also shown as selected on the
   * privacy and licenses sub-pages.
   */
  private void sidebar() {
    LinearLayout column = ui.column();
    LinearLayout brand = ui.row();
    brand.setPadding(ui.dp(4), ui.dp(7), 0, ui.dp(24));
    brand.addView(brandMark(), new LinearLayout.LayoutParams(ui.dp(36), ui.dp(36)));
    TextView brandName = ui.text("老狗 TV", 22, TvViews.INK, true);
    LinearLayout.LayoutParams nameParams =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    nameParams.leftMargin = ui.dp(8);
    brand.addView(brandName, nameParams);
    ui.add(column, brand, 0);
    String[] routes = {"home", "nodes", "account", "settings"};
    String[] labels = {"连接", "线路", "我的", "设置"};
    for (int index = 0; index < routes.length; index += 1) {
      String route = routes[index];
      ui.add(column, button("nav:" + route, labels[index], "",
          page.equals(route) || route.equals("settings")
              && List.of("privacy", "licenses").contains(page),
          false, () -> open(route)), 10);
    }
    // Zero-height spacer with weight 1 pushes the tagline to the bottom of the column.
    column.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));
    ui.add(column, ui.text("简单连接\n安心看世界", 14, TvViews.MUTED, false), 6);
    root.addView(column,
        new LinearLayout.LayoutParams(ui.dp(148), ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private ImageView brandMark() {
    ImageView image = new ImageView(this);
    image.setImageResource(R.drawable.dog_icon);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return image;
  }

  /**
   * Wires DPAD focus across the sidebar boundary. Right from any tab goes to the page's first
   * content control, and left from any content control goes back to the active tab. Home and nodes
   * then override the left targets of controls in a side column or tool row.
   */
  private void linkNavigation() {
    String activeRoute = List.of("privacy", "licenses").contains(page)
        ? "settings" : page;
    View activeTab = controls.get("nav:" + activeRoute);
    if (activeTab == null) return;
    View firstContent = defaultContentFocus();
    if (firstContent == null) firstContent = activeTab;
    for (Map.Entry<String, View> entry : controls.entrySet()) {
      if (entry.getKey().startsWith("nav:")) {
        entry.getValue().setNextFocusRightId(firstContent.getId());
      } else {
        entry.getValue().setNextFocusLeftId(activeTab.getId());
      }
    }
    // On home, left from the action column goes to the connect button when it is enabled,
    // otherwise to the sidebar; right from connect goes to the node chooser.
    if (page.equals("home") && controls.containsKey("connect")) {
      View connect = controls.get("connect");
      for (String key : List.of("choose-node", "home-mode", "home-account")) {
        if (controls.containsKey(key)) {
          controls.get(key).setNextFocusLeftId(
              connect.isEnabled() ? connect.getId() : activeTab.getId());
        }
      }
      connect.setNextFocusRightId(controls.get("choose-node").getId());
    }
    // Node tool and paging rows link left to their neighbour, so moving left inside a row does not
    // jump to the sidebar.
    if (page.equals("nodes")) {
      controls.get("favorites").setNextFocusLeftId(controls.get("group").getId());
      controls.get("nodes-refresh").setNextFocusLeftId(controls.get("favorites").getId());
      if (controls.containsKey("next")) {
        controls.get("next").setNextFocusLeftId(controls.get("previous").getId());
      }
    }
  }

  private void clearPassword() {
    if (password != null) password.setText("");
  }

  /**
   * Text field built for remote use. The soft keyboard stays hidden on focus and opens only on
   * click through remoteInput, and the framework neither saves nor autofills the text.
   */
  private EditText input(String tag, String hint, int type) {
    EditText value = new EditText(this);
    value.setId(View.generateViewId());
    value.setTag(tag);
    value.setHint(hint);
    value.setTextSize(20);
    value.setSingleLine(true);
    value.setTextColor(TvViews.INK);
    value.setHintTextColor(TvViews.MUTED);
    value.setInputType(type);
    value.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12));
    value.setMinimumHeight(ui.dp(58));
    value.setDefaultFocusHighlightEnabled(false);
    value.setShowSoftInputOnFocus(false);
    value.setBackground(ui.focusBackground(false, false));
    value.setTextColor(ui.focusText(false, false));
    value.setHintTextColor(ui.focusText(false, true));
    value.setSaveEnabled(false);
    value.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    value.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    controls.put(tag, value);
    return value;
  }

  /**
   * Builds the signed-out area. A pending catalogue sync shows only a sync button, the QR and code
   * modes have their own builders, and otherwise a quick-login column sits beside the credential
   * card.
   */
  private void login() {
    if (store.accountCataloguePending) {
      ui.add(body, ui.text("已登录，正在自动同步线路…", 24, TvViews.INK, true), 14);
      ui.add(body, button("login-sync", "立即同步线路", "", store::resumePendingCatalogue), 0);
      return;
    }
    if (loginMode.equals("qr")) {
      qrLogin();
      return;
    }
    if (loginMode.equals("code")) {
      codeLogin();
      return;
    }
    LinearLayout panel = ui.row();
    panel.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout quick = ui.column();
    ui.add(quick, ui.text("用手机快速登录", 24, TvViews.INK, true), 14);
    View qr = button("login-qr", "手机扫码登录", "在手机上输入账号和密码", () -> showPairing("qr"));
    View code = button("login-code", "匹配码登录", "输入下载页显示的 6 位数字", () -> showPairing("code"));
    ui.add(quick, qr, 12);
    ui.add(quick, code, 0);
    panel.addView(quick,
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .9f));
    LinearLayout column = ui.card();
    ui.add(column, ui.text("账号密码登录", 24, TvViews.INK, true), 14);
    email = input("login-email", "邮箱", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    password = input("login-password", "密码", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    email.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
    password.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
    ui.add(column, email, 12);
    ui.add(column, password, 16);
    loginButton = button("login-submit", "登录并继续", "", false, true,
        this::submitLogin);
    // Explicit focus links make up, down, left and right move predictably between the quick-login
    // buttons and the credential fields; handleRemoteKey follows these ids while a field has
    // focus.
    email.setNextFocusDownId(password.getId());
    password.setNextFocusUpId(email.getId());
    password.setNextFocusDownId(loginButton.getId());
    loginButton.setNextFocusUpId(password.getId());
    qr.setNextFocusDownId(code.getId());
    code.setNextFocusUpId(qr.getId());
    qr.setNextFocusRightId(email.getId());
    code.setNextFocusRightId(password.getId());
    email.setNextFocusLeftId(qr.getId());
    password.setNextFocusLeftId(code.getId());
    loginButton.setNextFocusLeftId(code.getId());
    remoteInput(email);
    remoteInput(password);
    // The keyboard's done action submits directly, so the user need not leave the keyboard to
    // press the login button.
    password.setOnEditorActionListener((view, actionID, event) -> {
      if (actionID == EditorInfo.IME_ACTION_DONE) {
        submitLogin();
        return true;
      }
      return false;
    });
    ui.add(column, loginButton, 0);
    addLoginColumn(panel, column);
    ui.add(body, panel, 0);
  }

  /**
   * Adds the right-hand column of a login panel with weight 1 and a left gap, shared by all three
   * panels.
   */
  private void addLoginColumn(LinearLayout panel, LinearLayout column) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    params.leftMargin = ui.dp(24);
    panel.addView(column, params);
  }

  /**
   * Switches login panel and rebuilds, clearing messages and login errors, resetting scroll and
   * setting the control to focus.
   */
  private void openLoginPanel(String mode, String focusKey) {
    loginMode = mode;
    message = "";
    loginError = "";
    renderedPage = null;
    positions.put(page, 0);
    lastFocus.put(page, focusKey);
    render();
  }

  /**
   * Ignored while the store is busy. The keyboard is hidden before the switch, and the LAN sign-in
   * starts only after the render because it needs the new pairingInfo and pairingQr views.
   */
  private void showPairing(String mode) {
    if (store.busy) return;
    InputMethodManager imm = getSystemService(InputMethodManager.class);
    if (imm != null) {
      imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
    }
    enteredCode = "";
    openLoginPanel(
        mode, mode.equals("qr") ? "pairing-back" : "digit:1");
    if (mode.equals("qr")) beginLanSignIn();
  }

  /**
   * Refuses to leave while a phone submission or a pairing that will not cancel is finishing,
   * showing a wait notice; otherwise it shuts both down and returns to the credential panel,
   * focusing the entry just left.
   */
  private void returnFromPairing() {
    if (lanSignIn != null && lanSignIn.isSubmitting()) {
      notice("正在完成登录，请稍候…");
      return;
    }
    closeLanSignIn();
    if (pairing != null && !pairing.cancel()) {
      notice("正在完成登录，请稍候…");
      return;
    }
    pairing = null;
    pairingGeneration++;
    openLoginPanel(
        "credentials", loginMode.equals("qr") ? "login-qr" : "login-code");
  }

  /**
   * Builds the QR panel. The retry button starts hidden and is shown by beginLanSignIn or
   * showLanRetry once a code exists or fails.
   */
  private void qrLogin() {
    LinearLayout panel = ui.row();
    LinearLayout details = ui.column();
    ui.add(details, ui.text("手机扫码登录", 28, TvViews.INK, true), 12);
    pairingInfo = ui.text("正在生成二维码…", 17, TvViews.MUTED, false);
    ui.add(details, pairingInfo, 16);
    View retry = button("pairing-retry", "重新生成二维码", "", this::beginLanSignIn);
    retry.setVisibility(View.GONE);
    ui.add(details, retry, 8);
    ui.add(details, button("pairing-back", "返回登录方式", "", this::returnFromPairing), 0);
    panel.addView(details,
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.25f));
    LinearLayout qrPanel = ui.card();
    qrPanel.setGravity(Gravity.CENTER);
    pairingQr = new ImageView(this);
    pairingQr.setContentDescription("老狗 TV 登录二维码");
    int size = ui.dp(218);
    qrPanel.addView(pairingQr, new LinearLayout.LayoutParams(size, size));
    addLoginColumn(panel, qrPanel);
    ui.add(body, panel, 0);
  }

  /**
   * Starts a local sign-in server with a deadline five minutes from now, matching the 300000 ms
   * expiry posted below. Credentials the phone submits go to store.login, and the result is handed
   * back through finished.
   */
  private void beginLanSignIn() {
    if (preview) {
      pairingInfo.setText("示例界面 · 扫码登录需要电视所在的局域网。");
      return;
    }
    // A running store operation or an in-progress phone submission blocks regeneration; otherwise
    // the old server is closed before a new one opens.
    if (store.busy || lanSignIn != null && lanSignIn.isSubmitting()) return;
    closeLanSignIn();
    // Focus moves to the back button first, since the retry button may be hidden during
    // regeneration.
    controls.get("pairing-back").requestFocus();
    pairingInfo.setText("正在生成二维码…");
    try {
      lanSignIn = TvLanSignIn.open(this, SystemClock.elapsedRealtime() + 300_000,
          (email, password, finished) -> {
            pairingInfo.setText("正在登录，请稍候…");
            store.login(email, password, error -> {
              // A successful login closes the server; a failure keeps it open, and the message is
              // updated only if the QR panel is still shown.
              if (error == null) {
                closeLanSignIn();
              } else if (lanSignIn != null && pairingInfo != null) {
                pairingInfo.setText("登录未成功，请在手机上查看提示并重试。");
              }
              finished.accept(error);
            });
          });
      // A null result means no usable local network, which gets its own retry message.
      if (lanSignIn == null) {
        showLanRetry("电视未连接可用的局域网。请连接 Wi-Fi 或网线后重试。");
        return;
      }
      pairingQr.setImageBitmap(lanSignIn.qrCode());
      controls.get("pairing-retry").setVisibility(View.VISIBLE);
      pairingInfo.setText("请让手机和电视连接同一可信局域网，扫码后直接输入账号密码。\n"
          + "二维码 5 分钟内有效。");
      main.postDelayed(lanExpiry, 300_000);
    } catch (IOException | WriterException | SecurityException error) {
      closeLanSignIn();
      showLanRetry("无法打开局域网登录页，请检查电视网络后重试。");
    }
  }

  /**
   * Does nothing once the QR panel is gone, for example when expiry fires after the user left it.
   */
  private void showLanRetry(String message) {
    if (pairingInfo == null || pairingQr == null) return;
    pairingQr.setImageDrawable(null);
    pairingInfo.setText(message);
    controls.get("pairing-retry").setVisibility(View.VISIBLE);
  }

  /**
   * Cancels the pending expiry too, so a closed session never shows an expiry message.
   */
  private void closeLanSignIn() {
    main.removeCallbacks(lanExpiry);
    if (lanSignIn != null) {
      lanSignIn.close();
      lanSignIn = null;
    }
  }

  /**
   * Builds the code panel: a digit display beside a 4 by 3 keypad whose last row is clear, 0 and
   * submit.
   */
  private void codeLogin() {
    LinearLayout panel = ui.row();
    panel.setGravity(Gravity.TOP);
    LinearLayout details = ui.column();
    ui.add(details, ui.text("匹配码登录", 28, TvViews.INK, true), 10);
    pairingInfo = ui.text(CODE_GUIDE, 17, TvViews.MUTED, false);
    ui.add(details, pairingInfo, 12);
    codeDisplay = ui.text("", 29, TvViews.AMBER, true);
    codeDisplay.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    showEnteredCode();
    ui.add(details, codeDisplay, 14);
    View back = button("pairing-back", "返回登录方式", "", this::returnFromPairing);
    ui.add(details, back, 0);
    panel.addView(details,
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.12f));
    LinearLayout keypad = ui.column();
    String[] digits = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "清除", "0", "匹配"};
    View[] buttons = new View[digits.length];
    for (int row = 0; row < digits.length; row += 3) {
      LinearLayout line = ui.row();
      for (int column = 0; column < 3; column += 1) {
        int index = row + column;
        String digit = digits[index];
        LinearLayout item = (LinearLayout) button(
            "digit:" + digit, digit, "", false, digit.equals("匹配"),
            () -> enterDigit(digit));
        // ui.button is assumed to put the title label first; it is centred so single digits line
        // up.
        TextView label = (TextView) item.getChildAt(0);
        label.setGravity(Gravity.CENTER);
        if (digit.length() == 1) label.setTextSize(22);
        item.setMinimumHeight(ui.dp(48));
        item.setPadding(ui.dp(15), ui.dp(8), ui.dp(15), ui.dp(8));
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (column != 0) params.leftMargin = ui.dp(8);
        line.addView(item, params);
        buttons[index] = item;
      }
      ui.add(keypad, line, 8);
    }
    // Links each key to its grid neighbours, pointing edges back to the key itself except the left
    // column, which leads to the back button. Key "5" (index 4) goes left to 3, right to 5, up to
    // 1 and down to 7.
    for (int index = 0; index < buttons.length; index += 1) {
      int column = index % 3;
      View current = buttons[index];
      View left = column == 0 ? back : buttons[index - 1];
      View right = column == 2 ? current : buttons[index + 1];
      View up = index < 3 ? current : buttons[index - 3];
      View down = index > 8 ? current : buttons[index + 3];
      linkKeys(current, left, right, up, down);
    }
    back.setNextFocusRightId(buttons[0].getId());
    addLoginColumn(panel, keypad);
    ui.add(body, panel, 0);
  }

  private void linkKeys(View centre, View left, View right, View up, View down) {
    centre.setNextFocusLeftId(left.getId());
    centre.setNextFocusRightId(right.getId());
    centre.setNextFocusUpId(up.getId());
    centre.setNextFocusDownId(down.getId());
  }

  /**
   * Ignored while a pairing is running. Submit needs exactly six digits, clear removes the last
   * digit, and digits are appended up to six; "1234" followed by clear gives "123".
   */
  private void enterDigit(String value) {
    if (pairing != null) return;
    if (value.equals("匹配")) {
      if (enteredCode.length() != 6) {
        pairingInfo.setText("请输入完整的 6 位匹配码。");
        return;
      }
      beginPairing(enteredCode);
      return;
    }
    // Any edit restores the guide text, replacing an earlier error.
    pairingInfo.setText(CODE_GUIDE);
    if (value.equals("清除")) {
      if (!enteredCode.isEmpty()) {
        enteredCode = enteredCode.substring(0, enteredCode.length() - 1);
      }
    } else if (value.length() == 1 && enteredCode.length() < 6) {
      enteredCode += value;
    }
    showEnteredCode();
  }

  /**
   * Shows six slots separated by spaces, with a dot for each empty slot; "123" is shown as "1 2 3
   * · · ·".
   */
  private void showEnteredCode() {
    StringBuilder value = new StringBuilder();
    for (int index = 0; index < 6; index += 1) {
      if (index != 0) value.append(' ');
      value.append(index < enteredCode.length() ? enteredCode.charAt(index) : '·');
    }
    codeDisplay.setText(value);
  }

  /**
   * Starts a TvPairing for the code and captures the generation. Stale callbacks are then ignored,
   * except complete, which always clears the pairing and finishes the store side.
   */
  private void beginPairing(String code) {
    if (preview) {
      pairingInfo.setText("示例界面 · 快捷登录需要连接服务。");
      return;
    }
    if (store.busy || pairing != null) return;
    pairingInfo.setText("正在检查匹配码…");
    int generation = ++pairingGeneration;
    pairing = new TvPairing(store, new TvPairing.Listener() {
      @Override public void codeClaimed(String code) {
        if (!isCurrentPairing(generation)) return;
        // The claimed code replaces the typed digits in the display, and focus moves to back since
        // keypad input is now ignored.
        pairingInfo.setText("请在手机网页核对下方 4 位数字，然后确认登录。");
        codeDisplay.setText(code);
        controls.get("pairing-back").requestFocus();
      }

      @Override public void complete() {
        pairing = null;
        // The panel is reset only while the activity is alive, but finishTvPairing always runs so
        // the store can complete the sign-in.
        if (!isFinishing() && !isDestroyed()) openLoginPanel("credentials", "login-email");
        store.finishTvPairing();
      }

      @Override public void failed(String message) {
        if (!isCurrentPairing(generation)) return;
        pairing = null;
        pairingInfo.setText(message);
        // A failure clears the typed code so the user starts over with the keypad.
        if (codeDisplay != null) {
          enteredCode = "";
          showEnteredCode();
        }
      }
    }, code);
    pairing.start();
  }

  /**
   * A callback is current only if the activity is alive, the code panel is shown, its generation
   * is the latest and a pairing is still recorded.
   */
  private boolean isCurrentPairing(int generation) {
    return !isFinishing() && !isDestroyed() && pairingInfo != null
        && generation == pairingGeneration && pairing != null;
  }

  /**
   * Clicking a field allows the keyboard and opens it; losing focus disallows it again, so DPAD
   * moves over the field never pop it up.
   */
  private void remoteInput(EditText input) {
    input.setOnClickListener(ignored -> {
      input.setShowSoftInputOnFocus(true);
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    });
    input.setOnFocusChangeListener((view, focused) -> {
      if (!focused) input.setShowSoftInputOnFocus(false);
    });
  }

  /**
   * Returns true when the key was consumed. It handles back on pairing panels below API 33, turns
   * select keys on buttons into matched press and release clicks, and moves focus out of
   * credential fields while the keyboard is closed.
   */
  private boolean handleRemoteKey(KeyEvent event) {
    View focus = getCurrentFocus();
    int code = event.getKeyCode();
    boolean action = code == KeyEvent.KEYCODE_DPAD_CENTER
        || code == KeyEvent.KEYCODE_BUTTON_A || code == KeyEvent.KEYCODE_ENTER;
    // Below API 33 back never reaches the dispatcher callback, so pairing panels consume it here
    // and act only on an uncancelled key-up.
    if (Build.VERSION.SDK_INT < 33 && code == KeyEvent.KEYCODE_BACK
        && store.bootstrap == null && !loginMode.equals("credentials")) {
      clearRemotePress();
      if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
        returnFromPairing();
      }
      return true;
    }
    if (action) {
      ButtonAction target = buttonAction(focus);
      // Click only if the key-up matches the stored press by key, device, down time and button
      // identity. A re-render between down and up that puts another button under focus therefore
      // clicks nothing, but the key-up is still consumed.
      if (event.getAction() == KeyEvent.ACTION_UP && remotePress != null) {
        RemotePress press = remotePress;
        clearRemotePress();
        if (!event.isCanceled() && code == press.key()
            && event.getDeviceId() == press.device()
            && event.getDownTime() == press.downTime()
            && press.action().equals(target)) {
          focus.performClick();
        }
        return true;
      }
      if (target != null) {
        // The first key-down records the press and shows the pressed state; auto-repeats are
        // consumed without starting a new press.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
          clearRemotePress();
          remotePress = new RemotePress(
              focus, target, code, event.getDeviceId(), event.getDownTime());
          focus.setPressed(true);
        }
        return true;
      }
    } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
      clearRemotePress();
    }
    // Only the credential fields get the rest of the handling; other views keep normal dispatch.
    if (!(focus instanceof EditText field) || field != email && field != password) return false;
    if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      field.setShowSoftInputOnFocus(false);
    }
    // With the keyboard open, arrows and select go to the IME and the field.
    if (loginKeyboardOpen(field)) return false;
    int target = switch (code) {
      case KeyEvent.KEYCODE_DPAD_UP -> field.getNextFocusUpId();
      case KeyEvent.KEYCODE_DPAD_DOWN -> field.getNextFocusDownId();
      case KeyEvent.KEYCODE_DPAD_LEFT -> field.getNextFocusLeftId();
      case KeyEvent.KEYCODE_DPAD_RIGHT -> field.getNextFocusRightId();
      default -> View.NO_ID;
    };
    // Arrow keys follow the explicit focus ids set in login(), consuming both down and up but
    // moving only on down; a missing or unfocusable target falls back to default handling.
    if (target != View.NO_ID) {
      View next = root.findViewById(target);
      if (!canFocus(next)) return false;
      if (event.getAction() == KeyEvent.ACTION_DOWN) next.requestFocus();
      return true;
    }
    // Select on a field clicks on key-up, which remoteInput turns into opening the keyboard.
    if (action) {
      if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) field.performClick();
      return true;
    }
    return false;
  }

  /**
   * Resets the visual pressed state of the pending button before forgetting it.
   */
  private void clearRemotePress() {
    if (remotePress != null) remotePress.button().setPressed(false);
    remotePress = null;
  }

  /**
   * Builds the identity used to match a key-down with its key-up. Text fields, disabled,
   * unclickable or untagged views give null. Node buttons use their tag as label, others their
   * content description, and only the nodes page adds its page index.
   */
  private ButtonAction buttonAction(View focus) {
    if (focus == null || focus instanceof EditText || !focus.isEnabled()
        || !focus.isClickable()) return null;
    Object tag = focus.getTag();
    if (!(tag instanceof String id)) return null;
    String label = id.startsWith("node:") ? id : String.valueOf(focus.getContentDescription());
    return new ButtonAction(renderedPage, id, label, page.equals("nodes") ? nodePage : 0);
  }

  /**
   * Below API 30 IME visibility is not read from insets here, so the show-on-focus flag alone
   * counts as the keyboard being open.
   */
  private boolean loginKeyboardOpen(EditText field) {
    if (!field.getShowSoftInputOnFocus()) return false;
    if (Build.VERSION.SDK_INT < 30) return true;
    WindowInsets insets = field.getRootWindowInsets();
    return insets != null && insets.isVisible(WindowInsets.Type.ime());
  }

  /**
   * The email is trimmed but the password is used as typed. Both must be non-empty before the
   * keyboard is hidden and the login starts.
   */
  private void submitLogin() {
    if (store.busy) return;
    String mail = email.getText().toString().trim();
    String secret = password.getText().toString();
    if (mail.isEmpty() || secret.isEmpty()) {
      notice("请填写邮箱和密码");
      return;
    }
    loginError = "";
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
    act(() -> store.login(mail, secret));
  }

  private ConnectionPolicy.Phase phase() {
    return store.engine.phase();
  }

  private String connectedNodeName() {
    // Falls back to a generic label when the active id is not in the current node list.
    String active = store.engine.activeId();
    return store.nodes.stream().filter(node -> node.id.equals(active))
        .map(node -> node.name).findFirst().orElse("已保存线路");
  }

  private String phaseTitle() {
    return switch (phase()) {
      case CONNECTED -> "已连接";
      case PREPARING -> store.engine.activeId() == null ? "正在准备" : "正在切换线路";
      case CONNECTING -> "正在连接";
      case RECOVERING -> store.engine.manualResumeRequired() ? "等待手动恢复" : "正在重新连接";
      case DISCONNECTING -> "正在断开";
      case FAILED -> "连接未成功";
      default -> "尚未连接";
    };
  }

  /**
   * Builds the home page: a status card with the connect button, then a column with the node, mode
   * and account shortcuts.
   */
  private void home() {
    ConnectionPolicy.Phase value = phase();
    boolean connected = value == ConnectionPolicy.Phase.CONNECTED;
    LinearLayout row = ui.row();
    row.setGravity(Gravity.TOP);
    LinearLayout hero = ui.card();
    ui.add(hero, ui.text(connected ? "●  已连接" : "○  " + phaseTitle(),
        19, TvViews.LIME, true), 16);
    if (connected) {
      ui.add(hero, ui.text(connectedNodeName(), 30, TvViews.INK, true), 26);
    } else {
      if (value == ConnectionPolicy.Phase.DISCONNECTED) {
        ui.add(hero, ui.text("准备好出发了吗？", 30, TvViews.INK, true), 12);
      }
      ui.add(hero, ui.text(store.selected == null ? "请先选择线路"
              : "已选线路 · " + store.selected.name, 17, TvViews.MUTED, false), 26);
    }
    String connectTitle = switch (value) {
      case CONNECTED -> "断开连接";
      case CONNECTING -> "取消连接";
      case RECOVERING -> "停止重连";
      case PREPARING -> "正在准备…";
      case DISCONNECTING -> "正在断开…";
      default -> "立即连接";
    };
    // Retry mode applies only while the failure persists and help text exists; it changes the
    // button label, the request code and the extra buttons below.
    boolean consentRetry = value == ConnectionPolicy.Phase.FAILED
        && vpnConsentHelp != null;
    if (consentRetry) {
      ui.add(hero, ui.text(vpnConsentHelp, 17, TvViews.INK, false), 12);
    }
    View connect = button("connect", consentRetry ? "重新申请 VPN 授权" : connectTitle,
        "", false, true, () -> act(() -> {
          // The phase is read again at press time because the card may be stale; PREPARING and
          // DISCONNECTING presses do nothing.
          switch (phase()) {
            case CONNECTED, CONNECTING, RECOVERING -> store.stopVpn();
            case DISCONNECTED, FAILED -> checkVpnConsent(consentRetry
                ? RETRY_CONSENT : FIRST_CONSENT, null);
            default -> {
            }
          }
        }));
    // Stopping is always allowed in the active phases, while starting needs an idle store and a
    // selected node.
    boolean actionable = connected
        || value == ConnectionPolicy.Phase.CONNECTING
        || value == ConnectionPolicy.Phase.RECOVERING
        || ((value == ConnectionPolicy.Phase.DISCONNECTED
                || value == ConnectionPolicy.Phase.FAILED)
            && !store.busy && store.selected != null);
    // Preparing and disconnecting keep the button enabled so focus can rest on it, even though it
    // is not actionable.
    boolean transitional = value == ConnectionPolicy.Phase.PREPARING
        || value == ConnectionPolicy.Phase.DISCONNECTING;
    // Stays focusable during a transition but ignores presses.
    connect.setEnabled(actionable || transitional);
    connect.setClickable(actionable);
    ui.add(hero, connect, 10);
    if (consentRetry) {
      ui.add(hero, button("vpn-settings", "打开电视设置", "",
          () -> act(this::openVpnSettings)), 10);
    }
    if (consentRetry) {
      ui.add(hero, button("consent-log", "查看授权诊断", "", this::showConsentLog), 10);
    }
    // A manual resume button appears only when the engine reports that recovery is waiting for the
    // user.
    if (phase() == ConnectionPolicy.Phase.RECOVERING && store.engine.manualResumeRequired()) {
      ui.add(hero, button("resume", "手动恢复连接",
          "重新尝试当前恢复范围", () -> act(store::resumeVpn)), 10);
    }
    String footer = value == ConnectionPolicy.Phase.RECOVERING
        ? "要改用其他线路，请先停止重连，再选择线路。"
        : "返回桌面后，已建立的连接继续运行。";
    if (!consentRetry) ui.add(hero, ui.text(footer, 14, TvViews.MUTED, false), 0);
    row.addView(hero, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.05f));
    LinearLayout actions = ui.column();
    ui.add(actions, button("choose-node", connected ? "更换线路" : "选择线路",
        store.selected == null ? "打开线路列表" : "已选 · " + store.selected.name,
        this::openNodePicker), 12);
    ui.add(actions, button("home-mode", store.mode == ConnectionPolicy.Mode.RULES
        ? "智能分流" : "全局模式", "连接模式 · 在设置中更改", () -> open("settings")), 12);
    // Today's traffic comes from the bootstrap JSON, with "0" when the field or object is missing.
    String used = object(store.bootstrap, "todayTraffic").optString("usedBytes", "0");
    ui.add(actions, button("home-account", "今日计费流量  " + TrafficFormat.bytes(used),
        "查看账号与套餐", () -> open("account")), 0);
    LinearLayout.LayoutParams actionsParams =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    actionsParams.leftMargin = ui.dp(18);
    row.addView(actions, actionsParams);
    ui.add(body, row, 0);
  }

  /**
   * Applies the group and favorites filters, keeping the order of Node.groups so paging stays
   * stable across renders.
   */
  private List<Node> filtered() {
    List<Node> values = new ArrayList<>();
    for (List<Node> bucket : Node.groups(store.nodes).values()) {
      for (Node node : bucket) {
        if ((group.equals("all") || node.groupKey().equals(group))
            && (!favorites || store.favorites.contains(node.id))) {
          values.add(node);
        }
      }
    }
    return values;
  }

  private void nodes() {
    Map<String, List<Node>> groups = Node.groups(store.nodes);
    // A remembered group that vanished after a sync falls back to all groups and the first page.
    if (!group.equals("all") && !groups.containsKey(group)) {
      group = "all";
      nodePage = 0;
    }
    LinearLayout tools = ui.row();
    addTool(tools, button("group", "分组筛选", group.equals("all")
        ? "全部分组" : groups.get(group).get(0).groupTitle(), this::chooseGroup));
    addTool(tools, button("favorites", favorites ? "仅看收藏" : "全部线路",
        favorites ? "确认后显示全部线路" : "确认后只看收藏", () -> {
          favorites = !favorites;
          nodePage = 0;
          resetNodeScroll("favorites");
        }));
    View sync = button("nodes-refresh", "同步线路",
        store.busy ? "正在同步…" : "获取最新线路", () -> act(store::sync));
    sync.setEnabled(!store.busy);
    addTool(tools, sync);
    ui.add(body, tools, 14);
    if (phase() == ConnectionPolicy.Phase.CONNECTED) {
      TextView active = ui.text("当前连接 · " + connectedNodeName(), 16, TvViews.INK, false);
      active.setTag("connected-node");
      ui.add(body, active, 12);
    }
    List<Node> items = filtered();
    // An empty favorites view offers a way back to all nodes, focusing the first node shown or the
    // group filter.
    if (items.isEmpty()) {
      nodePage = 0;
      if (favorites) {
        boolean globalEmpty = group.equals("all");
        ui.add(body, button("show-all-nodes", globalEmpty ? "显示全部线路" : "显示本分组全部线路",
            globalEmpty ? "暂无收藏线路" : "该分组暂无收藏线路", () -> {
              favorites = false;
              nodePage = 0;
              List<Node> displayed = filtered();
              resetNodeScroll(displayed.isEmpty()
                  ? "group" : "node:" + displayed.get(0).id);
            }), 12);
      } else {
        ui.add(body, ui.text("暂无线路，请同步或选择其他分组。", 20, TvViews.MUTED, false), 16);
      }
      return;
    }
    // items is not empty here, so pages is at least 1 and the clamp below never gives a negative
    // page. With 45 nodes and a stored page of 5, nodePage becomes 2, showing items 40 to 44.
    int pages = (items.size() + PAGE_SIZE - 1) / PAGE_SIZE;
    nodePage = Math.min(nodePage, pages - 1);
    ui.add(body, ui.text(items.size() + " 条线路  ·  第 " + (nodePage + 1)
            + " / " + pages + " 页  ·  选中线路后按确认",
        14, TvViews.MUTED, false), 12);
    if (pages > 1) {
      LinearLayout paging = ui.row();
      View previous = button("previous", "上一页", "", () -> changeNodePage(-1, pages));
      previous.setEnabled(nodePage > 0);
      addTool(paging, previous);
      View next = button("next", "下一页", "", () -> changeNodePage(1, pages));
      next.setEnabled(nodePage + 1 < pages);
      addTool(paging, next);
      ui.add(body, paging, 10);
    }
    int start = nodePage * PAGE_SIZE;
    int end = Math.min(items.size(), start + PAGE_SIZE);
    // Node button tags carry the node id, which defaultFocus and the group and favorites handlers
    // use to focus a specific node.
    for (Node node : items.subList(start, end)) {
      boolean selected = store.selected != null && node.id.equals(store.selected.id);
      String detail = node.groupTitle() + "  ·  " + store.latencyText(node)
          + (selected ? "  ·  当前选择" : "")
          + (store.favorites.contains(node.id) ? "  ·  已收藏" : "");
      ui.add(body, button("node:" + node.id, node.name, detail, selected, false,
          () -> nodeActions(node)), 10);
    }
  }

  /**
   * Tool-row children share the width equally, with a gap on the right.
   */
  private void addTool(LinearLayout row, View view) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    params.rightMargin = ui.dp(8);
    row.addView(view, params);
  }

  /**
   * Picks a paging button that stays enabled after the move. Going forward from page 1 of 3 lands
   * on the last page, where next is disabled, so focus goes to previous; returning to page 0
   * focuses next.
   */
  private void changeNodePage(int direction, int pages) {
    nodePage += direction;
    String target = direction > 0
        ? nodePage + 1 < pages ? "next" : "previous"
        : nodePage == 0 ? "next" : "previous";
    resetNodeScroll(target);
  }

  /**
   * Rebuilds the node list scrolled to the top with focus on the given key, after saving the
   * current focus.
   */
  private void resetNodeScroll(String target) {
    rememberFocus();
    renderedPage = null;
    positions.put("nodes", 0);
    lastFocus.put("nodes", target);
    render();
  }

  /**
   * Offers "all" plus one entry per group, titled by the group's first node. After a choice, focus
   * goes to the first node shown, or when the list is empty to the show-all button (favorites) or
   * the group filter.
   */
  private void chooseGroup() {
    Map<String, List<Node>> groups = Node.groups(store.nodes);
    List<String> keys = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    keys.add("all");
    labels.add("全部分组");
    groups.forEach((key, nodes) -> {
      keys.add(key);
      labels.add(nodes.get(0).groupTitle());
    });
    showDialog(new AlertDialog.Builder(this).setTitle("按分组筛选线路")
        .setSingleChoiceItems(labels.toArray(new String[0]), keys.indexOf(group), (dialog, item) -> {
          group = keys.get(item);
          dialog.dismiss();
          nodePage = 0;
          List<Node> displayed = filtered();
          resetNodeScroll(displayed.isEmpty()
              ? favorites ? "show-all-nodes" : "group"
              : "node:" + displayed.get(0).id);
        }).setNegativeButton("返回", null));
  }

  /**
   * Per-node dialog with three fixed items: connect or switch, toggle favorite, measure latency.
   * Connecting is refused while the store is busy or a connection is in transition, and otherwise
   * goes to home before choosing the node.
   */
  private void nodeActions(Node node) {
    boolean switching = phase() == ConnectionPolicy.Phase.CONNECTED
        && !node.id.equals(store.engine.activeId());
    String[] actions = {switching ? "切换到此线路" : "连接此线路",
        store.favorites.contains(node.id) ? "取消收藏" : "收藏线路", "测试延迟"};
    showDialog(new AlertDialog.Builder(this).setTitle(node.name).setItems(actions, (dialog, item) -> {
      if (item == 0) {
        if (store.busy || List.of(ConnectionPolicy.Phase.PREPARING,
            ConnectionPolicy.Phase.CONNECTING, ConnectionPolicy.Phase.RECOVERING,
            ConnectionPolicy.Phase.DISCONNECTING).contains(phase())) {
          notice("请等待连接完成，或回连接页停止后再选线路。");
        } else act(() -> {
          open("home");
          store.choose(node);
        });
      } else if (item == 1) {
        store.favorite(node);
      } else act(() -> store.measure(node));
    }).setNegativeButton("返回", null));
  }

  /**
   * Always returns an object, so callers can chain optString without null checks.
   */
  private JSONObject object(JSONObject json, String key) {
    JSONObject value = json == null ? null : json.optJSONObject(key);
    return value == null ? new JSONObject() : value;
  }

  /**
   * Builds the account page: an email card with a refresh button, then the usage sections or a
   * status line, and the logout button.
   */
  private void account() {
    LinearLayout column = ui.card();
    ui.add(column, ui.text(object(store.bootstrap, "account").optString("email", "已登录"),
        23, TvViews.INK, true), 12);
    ui.add(column, ui.text("今日计费流量  " + TrafficFormat.bytes(object(store.bootstrap,
        "todayTraffic").optString("usedBytes", "0")), 18, TvViews.MUTED, false), 12);
    View refresh = button("account-refresh", "刷新账号与用量", store.busy
        ? "正在刷新…" : "同步套餐余量", () -> act(store::refreshUsage));
    refresh.setEnabled(!store.busy);
    ui.add(column, refresh, 0);
    ui.add(body, column, 16);
    if (store.usage == null) {
      ui.add(body, ui.text(store.busy ? "正在读取套餐…"
          : store.usageError == null ? "按刷新读取套餐与用量" : store.usageError,
          18, TvViews.MUTED, false), 16);
    } else {
      usageItems("我的套餐", store.usage.packages, true);
      usageItems("独享套餐", store.usage.dedicated, false);
      usageItems("赠送流量", store.usage.rewards, false);
      ui.add(body, ui.text("所示为经济节点等值额度。", 14, TvViews.MUTED, false), 16);
    }
    ui.add(body, button("logout", "退出账号", "将断开本机 VPN", this::confirmLogout), 0);
    controls.get("logout").setEnabled(!store.busy);
  }

  /**
   * Logout asks for confirmation with the cancel button focused, so a stray select press does not
   * sign out.
   */
  private void confirmLogout() {
    showDialog(new AlertDialog.Builder(this)
        .setTitle("退出当前账号？")
        .setMessage("本机 VPN 将断开，之后需要重新登录。")
        .setNegativeButton("取消", null)
        .setPositiveButton("退出账号", (dialog, item) -> act(store::logout))
        .create(), true);
  }

  /**
   * Lists at most 30 items per section. Standard items in a section with the flag set have their
   * name and amounts formatted by PackageAllowance, others as plain bytes. The tag includes the
   * heading so equal ids in different sections stay distinct controls.
   */
  private void usageItems(String heading, List<Usage.Item> items, boolean deduplicate) {
    ui.add(body, ui.text(heading, 21, TvViews.INK, true), 12);
    if (items.isEmpty()) {
      ui.add(body, ui.text("暂无记录", 17, TvViews.MUTED, false), 12);
      return;
    }
    int limit = Math.min(items.size(), 30);
    for (Usage.Item usage : items.subList(0, limit)) {
      boolean grouped = deduplicate && usage.standard();
      String name = usage.name();
      if (grouped) name = PackageAllowance.name(name, usage.total());
      String title = name;
      String remaining = usage.remaining();
      String remainingText = grouped ? PackageAllowance.amount(remaining)
          : TrafficFormat.bytes(remaining);
      String total = usage.total();
      String totalText = grouped ? PackageAllowance.amount(total)
          : TrafficFormat.bytes(total);
      View view = button("usage:" + heading + ":" + usage.id(), title,
          "剩余 " + remainingText + " / 共 " + totalText, () -> {
            showDialog(new AlertDialog.Builder(this).setTitle(title).setMessage("总额：" + totalText
                    + "\n已用：" + (grouped ? PackageAllowance.amount(usage.used())
                        : TrafficFormat.bytes(usage.used()))
                    + "\n剩余：" + remainingText + "\n到期："
                    + (usage.expiresAt() == null ? "未提供" : usage.expiresAt())
                    + (grouped ? "\n\n所示为经济节点等值额度。" : ""))
                .setPositiveButton("返回", null));
          });
      ui.add(body, view, 10);
    }
    // A footer appears only when items were cut off, naming the full count.
    if (items.size() > limit) {
      ui.add(body, ui.text("当前显示前 30 条，共 " + items.size() + " 条；完整记录可在手机或网页查看。",
          14, TvViews.MUTED, false), 12);
    }
  }

  private void settings() {
    // Mode changes are refused unless the connection is DISCONNECTED or FAILED and the store is
    // idle. The dialog index maps straight to Mode.values(), so its two labels follow the Mode
    // order.
    ui.add(body, button("consent-log", "VPN 授权诊断", "查看最近的系统授权记录",
        this::showConsentLog), 12);
    ui.add(body, button("mode", "连接模式", store.mode == ConnectionPolicy.Mode.RULES
        ? "智能分流 · 国内直连，其余走 VPN" : "全局模式 · 用户流量经过 VPN", () -> {
          if (phase() != ConnectionPolicy.Phase.DISCONNECTED
              && phase() != ConnectionPolicy.Phase.FAILED || store.busy) {
            notice("请先断开连接，再更改连接模式。");
            return;
          }
          showDialog(new AlertDialog.Builder(this).setTitle("连接模式")
              .setSingleChoiceItems(new String[] {"智能分流", "全局模式"},
                  store.mode.ordinal(), (dialog, item) -> {
                    store.setMode(ConnectionPolicy.Mode.values()[item]);
                    dialog.dismiss();
                  }).setNegativeButton("返回", null));
        }), 12);
    // The reconnect policy is saved and the page rebuilt so the button shows the new option.
    ui.add(body, button("reconnect", "自动重连", ConnectionPolicy.title(store.policy.reconnect), () -> {
      ConnectionPolicy.Reconnect[] options = ConnectionPolicy.OPTIONS;
      String[] titles = new String[options.length];
      for (int index = 0; index < options.length; index += 1) {
        titles[index] = ConnectionPolicy.title(options[index]);
      }
      showDialog(new AlertDialog.Builder(this).setTitle("自动重连 · 下次连接生效")
          .setSingleChoiceItems(titles, store.policy.reconnect.ordinal(), (dialog, item) -> {
            store.policy.reconnect = options[item];
            store.savePolicy();
            dialog.dismiss();
            render();
          }).setNegativeButton("返回", null));
    }), 12);
    // Only 60 and 360 minutes have their own labels; any other value is shown as the 24-hour
    // option.
    ui.add(body, button("refresh-interval", "线路自动同步",
        store.refreshMinutes == 60 ? "每小时"
            : store.refreshMinutes == 360 ? "每 6 小时" : "每 24 小时",
        () -> {
          int[] minutes = {60, 360, 1440};
          showDialog(new AlertDialog.Builder(this).setTitle("线路自动同步")
              .setItems(new String[] {"每小时", "每 6 小时", "每 24 小时"}, (dialog, item) -> {
                store.setRefresh(minutes[item]);
                render();
              }).setNegativeButton("返回", null));
        }), 12);
    // Rule updates are blocked while connected and disabled while the store is busy.
    View rules = button("rules-update", "更新分流规则",
        "连接前自动准备，也可在此手动更新", () -> {
          if (phase() != ConnectionPolicy.Phase.DISCONNECTED
              && phase() != ConnectionPolicy.Phase.FAILED) {
            notice("请先断开连接，再更新分流规则。");
          } else act(() -> store.prepareRules(true));
        });
    rules.setEnabled(!store.busy);
    ui.add(body, rules, 12);
    ui.add(body, button("version", "电视版 " + BuildConfig.VERSION_NAME
        + " · 检查更新", "Android 9 及以上 · 电视 APK", () -> showDialog(
            new AlertDialog.Builder(this).setTitle("老狗 TV " + BuildConfig.VERSION_NAME)
                .setMessage("检查并下载最新电视版，由系统确认安装。也可登录 tv-download.example 下载老狗 TV APK，打开后覆盖更新。")
                .setPositiveButton("检查更新", (dialog, item) -> act(() -> tvUpdates().check(true)))
                .setNegativeButton("返回", null))), 12);
    ui.add(body, button("privacy", "隐私与安全", "查看本机数据与连接说明", () -> open("privacy")), 12);
    ui.add(body, button("licenses", "开源许可", "查看组件与许可摘要", () -> open("licenses")), 0);
  }

  private void privacy() {
    document("账号与线路资料在本机加密保存，登录密码不持久保存。\n\n"
        + "线路故障或重连期间保留网络接管。\n\n"
        + "返回桌面后连接可继续运行，断开请在连接页操作。\n\n"
        + "应用列表、本机用量明细及数据包正文不上传。", 20);
    ui.add(body, button("back-settings", "返回设置", "", () -> open("settings")), 0);
  }

  private void licenses() {
    document("Brotli 解码器 · MIT\n用于证书压缩处理。\n\n"
        + "签名验证组件 · ISC\n用于验证数字签名。\n\n"
        + "Bouncy Castle · MIT\n用于旧版系统的密钥协商。\n\n"
        + "ZXing · Apache 2.0\n用于生成电视登录二维码。\n\n"
        + "国内分流规则 · GPLv3\n沿用规则数据来源的许可。\n\n"
        + "本页仅显示摘要，完整许可证随安装包提供。", 18);
    ui.add(body, button("back-settings", "返回设置", "", () -> open("settings")), 0);
  }

  /**
   * Splits text into 400-character chunks, each a focusable control, so DPAD moves can scroll
   * through long text. A 900-character text gives chunks 0 to 399, 400 to 799 and 800 to 899,
   * tagged document:0 to document:2.
   */
  private void document(String value, int size) {
    for (int index = 0, offset = 0; offset < value.length(); index += 1) {
      TextView text = ui.text(value.substring(offset, Math.min(value.length(), offset + 400)),
          size, TvViews.INK, false);
      text.setTag("document:" + index);
      text.setId(View.generateViewId());
      text.setFocusable(true);
      text.setDefaultFocusHighlightEnabled(false);
      text.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
      text.setBackground(ui.focusBackground(false, false));
      text.setTextColor(ui.focusText(false, false));
      controls.put((String) text.getTag(), text);
      ui.add(body, text, 8);
      offset += 400;
    }
  }

  /**
   * Value identity of a button at key-down time. Equality over page, tag, label and node page lets
   * handleRemoteKey tell whether the same button is still focused at key-up.
   */
  private static final class ButtonAction {
    private final String page;
    private final String tag;
    private final String description;
    private final int nodePage;

    private ButtonAction(String page, String tag, String description, int nodePage) {
      this.page = page;
      this.tag = tag;
      this.description = description;
      this.nodePage = nodePage;
    }

    public String description() {
      return description;
    }

    public String page() {
      return page;
    }

    public String tag() {
      return tag;
    }

    public int nodePage() {
      return nodePage;
    }

    @Override public boolean equals(Object other) {
      return other instanceof ButtonAction value
          && Objects.equals(page, value.page)
          && Objects.equals(tag, value.tag)
          && Objects.equals(description, value.description)
          && nodePage == value.nodePage;
    }

    @Override public int hashCode() {
      return Objects.hash(page, tag, description, nodePage);
    }

    @Override public String toString() {
      return "ButtonAction[page=" + page + ", tag=" + tag + ", description=" + description
          + ", nodePage=" + nodePage + "]";
    }
  }

  /**
   * A select-key press waiting for its key-up, holding the pressed view and the key, device and
   * down time that must match.
   */
  private static final class RemotePress {
    private final View button;
    private final ButtonAction action;
    private final int key;
    private final int device;
    private final long downTime;

    private RemotePress(View button, ButtonAction action, int key, int device, long downTime) {
      this.button = button;
      this.action = action;
      this.key = key;
      this.device = device;
      this.downTime = downTime;
    }

    public ButtonAction action() {
      return action;
    }

    public View button() {
      return button;
    }

    public int device() {
      return device;
    }

    public long downTime() {
      return downTime;
    }

    @Override public boolean equals(Object other) {
      return other instanceof RemotePress value
          && key == value.key
          && device == value.device
          && downTime == value.downTime
          && Objects.equals(button, value.button)
          && Objects.equals(action, value.action);
    }

    @Override public int hashCode() {
      return Objects.hash(button, action, key, device, downTime);
    }

    public int key() {
      return key;
    }

    @Override public String toString() {
      return "RemotePress[button=" + button + ", action=" + action + ", key=" + key
          + ", device=" + device + ", downTime=" + downTime + "]";
    }
  }

  /**
   * Null when no select press is pending; set on key-down and cleared on key-up, on any other
   * key-down and on focus loss.
   */
  private RemotePress remotePress;
}
