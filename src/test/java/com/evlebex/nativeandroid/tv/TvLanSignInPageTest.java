package com.evlebex.nativeandroid.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The phone page's own scripts (run by Node.js) seal credentials that TvLanSignIn accepts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TvLanSignInPageTest {
    // A minimal DOM: the page's scripts run as written, the form is submitted and fetch is captured.
    private static final String HARNESS = String.join("\n",
        "const vm=require('vm'),fs=require('fs');const [dir,url,email,password]=process.argv.slice(1);const u=new URL(url);",
        "const el={};for(const id of ['login','email','password','submit','status'])el[id]={value:'',on:{},addEventListener(t,f){this.on[t]=f}};",
        "const ctx={document:{getElementById:id=>el[id]},location:{hash:u.hash,pathname:u.pathname},history:{replaceState(){}},",
        " TextEncoder,atob,crypto:globalThis.crypto,fetch:(path,init)=>{console.log(JSON.stringify({path,type:init.headers['Content-Type'],",
        " body:Buffer.from(init.body).toString('base64')}));return new Promise(()=>{})}};",
        "vm.createContext(ctx);for(const f of ['crypto.js','login.js'])vm.runInContext(fs.readFileSync(dir+'/'+f,'utf8'),ctx);",
        "el.email.value=email;el.password.value=password;el.login.on.submit({preventDefault(){}});");

    @Test public void pageSealsCredentialsTheTvAccepts() throws Exception {
        List<String> logins = new ArrayList<>();
        Constructor<TvLanSignIn> open = TvLanSignIn.class.getDeclaredConstructor(android.content.Context.class,
                Inet4Address.class, long.class, TvLanSignIn.Login.class);
        open.setAccessible(true);
        TvLanSignIn server = open.newInstance(RuntimeEnvironment.getApplication(), InetAddress.getByName("127.0.0.1"),
                SystemClock.elapsedRealtime() + TvLanSignIn.LIFETIME_MS,
                (TvLanSignIn.Login) (email, password, done) -> { logins.add(email + "|" + password); done.accept(null); });
        try {
            URI url = URI.create(server.qrUrl());
            Process node = new ProcessBuilder("node", "-e", HARNESS, "src/main/assets/tv-lan-login", url.toString(),
                    "  viewer@example.com ", "p\u00e4ss \"word\"").redirectErrorStream(true).start();
            String printed = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(printed, 0, node.waitFor());
            JSONObject sent = new JSONObject(printed.trim());
            byte[] body = Base64.getDecoder().decode(sent.getString("body"));
            // The request a browser makes from that page: fetch("submit") resolves against the page path.
            byte[] head = ("POST " + url.getPath() + sent.getString("path") + " HTTP/1.1\r\nHost: " + url.getAuthority()
                    + "\r\nOrigin: http://" + url.getAuthority() + "\r\nContent-Type: " + sent.getString("type")
                    + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            byte[] request = new byte[head.length + body.length];
            System.arraycopy(head, 0, request, 0, head.length);
            System.arraycopy(body, 0, request, head.length, body.length);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            Socket phone = new Socket() {
                @Override public InputStream getInputStream() { return new ByteArrayInputStream(request); }
                @Override public OutputStream getOutputStream() { return reply; }
            };
            Method respond = TvLanSignIn.class.getDeclaredMethod("respond", Socket.class);
            respond.setAccessible(true);
            // respond waits for the login, which runs on the main looper: idle it until the reply is written.
            Thread worker = new Thread(() -> { try { respond.invoke(server, phone); } catch (ReflectiveOperationException e) { throw new AssertionError(e); } });
            worker.start();
            for (long until = System.currentTimeMillis() + 20_000; worker.isAlive() && System.currentTimeMillis() < until; worker.join(10))
                shadowOf(Looper.getMainLooper()).idle();
            String text = reply.toString(StandardCharsets.UTF_8);
            assertTrue(text, text.startsWith("HTTP/1.1 200 OK") && text.contains("\"success\":true"));
            assertEquals(List.of("viewer@example.com|p\u00e4ss \"word\""), logins);
        } finally {
            server.close();
        }
    }
}
