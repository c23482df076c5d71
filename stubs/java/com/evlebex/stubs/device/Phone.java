/*
 * Device stand-in: the phone that scans the TV's sign-in QR code. Headless Chromium from Debian
 * (/usr/bin/chromium), started in this network namespace with a fresh profile, opens the URL the
 * QR code carries; the DevTools protocol (over the port Chromium picks, with the JDK's WebSocket)
 * then types the email and password into the page's fields and presses its button, as the user
 * would, and reads the status line the page shows once the TV has answered.
 */
package com.evlebex.stubs.device;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Phone implements WebSocket.Listener {
    private final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
    private final StringBuilder partial = new StringBuilder();
    private WebSocket socket;
    private int calls;

    private Phone() {}

    /** From a second shell, inside the namespace: Phone URL EMAIL PASSWORD prints the page's answer. */
    public static void main(String[] args) throws Exception { System.out.println(signIn(args[0], args[1], args[2])); }

    /** Opens url, signs in with the page's form, and returns the page's final status line. */
    public static String signIn(String url, String email, String password) throws Exception {
        Path profile = Files.createTempDirectory("phone");
        Process chromium = new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + profile, "--remote-debugging-port=0", url)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            Path portFile = profile.resolve("DevToolsActivePort");
            for (int i = 0; !Files.exists(portFile) || Files.readAllLines(portFile).isEmpty(); i++) {
                if (i > 300 || !chromium.isAlive()) throw new IOException("Chromium did not start");
                Thread.sleep(100);
            }
            HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
            JSONArray targets = new JSONArray(http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                    + Files.readAllLines(portFile).get(0) + "/json/list")).build(), HttpResponse.BodyHandlers.ofString()).body());
            Phone phone = new Phone();
            for (int i = 0; i < targets.length(); i++) {
                if (targets.getJSONObject(i).getString("type").equals("page")) {
                    phone.socket = http.newWebSocketBuilder().buildAsync(URI.create(
                            targets.getJSONObject(i).getString("webSocketDebuggerUrl")), phone).get(10, TimeUnit.SECONDS);
                    break;
                }
            }
            phone.until("document.readyState === 'complete' && !!document.getElementById('email')");
            phone.evaluate("document.getElementById('email').value = " + JSONObject.quote(email)
                    + "; document.getElementById('password').value = " + JSONObject.quote(password)
                    + "; document.getElementById('submit').click(); true");
            // The button is enabled again after a refusal; disabled with a message after success.
            phone.until("document.getElementById('status').textContent !== '正在登录，请看电视…'");
            return String.valueOf(phone.evaluate("document.getElementById('status').textContent"));
        } finally {
            chromium.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            try (Stream<Path> files = Files.walk(profile)) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }

    /** Waits up to 90 seconds (the TV answers a submission within 75) for the expression to hold. */
    private void until(String expression) throws Exception {
        for (int i = 0; !Boolean.TRUE.equals(evaluate(expression)); i++) {
            if (i > 900) throw new IOException("the page never showed " + expression);
            Thread.sleep(100);
        }
    }

    private Object evaluate(String expression) throws Exception {
        int call = ++calls;
        socket.sendText(new JSONObject().put("id", call).put("method", "Runtime.evaluate").put("params",
                new JSONObject().put("expression", expression).put("returnByValue", true)).toString(), true).get(10, TimeUnit.SECONDS);
        for (JSONObject reply; (reply = replies.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (reply.optInt("id") == call) return reply.getJSONObject("result").getJSONObject("result").opt("value");
        }
        throw new IOException("Chromium did not answer");
    }

    @Override public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        partial.append(data);
        if (last) {
            try { replies.add(new JSONObject(partial.toString())); } catch (JSONException ignored) { }
            partial.setLength(0);
        }
        webSocket.request(1);
        return null;
    }
}
