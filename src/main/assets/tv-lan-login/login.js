/*
 * Sends the email and password to the TV that showed the QR code. The 32-byte key is the URL
 * fragment (base64url), which the browser never sends to the TV; the body is AES-256-GCM sealed
 * under it with the TV's associated data, and the TV answers {success, message}.
 */
(function () {
  "use strict";
  var AAD = new TextEncoder().encode("evlebex-tv-lan-login-v1");
  var form = document.getElementById("login"), email = document.getElementById("email"),
      password = document.getElementById("password"), button = document.getElementById("submit"),
      status = document.getElementById("status");
  function show(text) { status.textContent = text; }
  function keyFromHash(hash) {
    try {
      var text = atob(hash.replace(/-/g, "+").replace(/_/g, "/")), key = new Uint8Array(text.length);
      for (var i = 0; i < text.length; i++) key[i] = text.charCodeAt(i);
      return key.length === 32 ? key : null;
    } catch (e) { return null; }
  }
  var key = keyFromHash(location.hash.slice(1));
  // The key leaves the address bar so it stays out of history and away from onlookers.
  history.replaceState(null, "", location.pathname);
  if (!key) { show("二维码链接不完整，请在电视上重新生成后扫码。"); button.disabled = true; return; }
  form.addEventListener("submit", function (event) {
    event.preventDefault();
    var account = email.value.trim(), secret = password.value;
    if (!account || !secret) { show("请填写登录邮箱和密码。"); return; }
    button.disabled = true;
    show("正在登录，请看电视…");
    // A fresh nonce per attempt: the TV refuses one it has seen.
    var body = LanCrypto.seal(key, AAD, new TextEncoder().encode(JSON.stringify({ email: account, password: secret })));
    fetch("submit", { method: "POST", headers: { "Content-Type": "application/octet-stream" }, body: body, cache: "no-store" })
      .then(function (reply) { return reply.json(); })
      .then(function (reply) {
        show(reply.message || "电视没有返回结果。");
        if (reply.success) { password.value = ""; key.fill(0); } else button.disabled = false;
      }, function () { show("无法连接电视，请确认手机与电视在同一网络。"); button.disabled = false; });
  });
})();
