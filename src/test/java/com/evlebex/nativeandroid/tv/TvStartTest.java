package com.evlebex.nativeandroid.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evlebex.stubs.control.ControlStandIn;
import com.evlebex.stubs.device.AndroidKeyStoreStandIn;
import com.evlebex.stubs.device.DeviceNetwork;
import com.evlebex.stubs.device.PackageSigning;
import com.evlebex.stubs.device.Phone;
import com.evlebex.stubs.device.ShadowTunBuilder;
import com.evlebex.stubs.device.SocketOwners;
import com.evlebex.stubs.device.TvDevice;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sign-in jobs as the start reaches them: remote keys on the real TvActivity through the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w960dp-h540dp-land-television-xhdpi",
        shadows = {ShadowTunBuilder.class, DeviceNetwork.Physical.class, DeviceNetwork.Vpn.class, SocketOwners.class,
                PackageSigning.Reads.class, PackageSigning.Verified.class, TvDevice.Focus.class})
public class TvStartTest {
    static final String EMAIL = "viewer@example.com", PASSWORD = "remote-control-1", HOME = "准备好出发了吗？";
    static ControlStandIn control;
    TvDevice tv;

    @BeforeClass public static void standIn() throws Exception {
        AndroidKeyStoreStandIn.install();
        control = ControlStandIn.start(Path.of("stubs/config/control.json"));
        control.config.getJSONObject("tvApk").put("file", "absent.apk"); // no update offer over home here
    }

    @AfterClass public static void stop() { control.stop(); }

    @Before public void boot() throws Exception {
        tv = TvDevice.boot(new PrintStream(OutputStream.nullOutputStream()));
        tv.await("账号密码登录", 30); // the stored account is read on a worker first ("正在读取本机账号…")
    }

    @Test public void emailSignInReachesHomeWithTheCatalogue() throws Exception {
        tv.press("text " + EMAIL, "down", "text " + PASSWORD, "down", "ok");
        tv.await(HOME, 30);
        String nodes = tv.press("right", "ok");
        assertTrue(nodes, nodes.contains("选择线路") && nodes.contains("VLESS stand-in") && nodes.contains("Stand-in HY2"));
    }

    @Test public void wrongPasswordShowsTheError() throws Exception {
        tv.press("text " + EMAIL, "down", "text wrong-password", "down", "ok");
        String screen = tv.await("邮箱或密码不正确。", 30);
        assertTrue(screen, screen.contains("├── dialog") && screen.contains("登录老狗 TV"));
    }

    @Test public void codeSignInCompletesOnceTheWebsiteApproves() throws Exception {
        tv.press("left", "down", "ok"); // from the email field to 匹配码登录
        int row = 0, column = 0;
        for (char key : (control.issueCode(EMAIL) + "#").toCharArray()) {
            int index = key == '0' ? 10 : key == '#' ? 11 : key - '1', toRow = index / 3, toColumn = index % 3;
            for (; row != toRow; row += Integer.signum(toRow - row)) tv.press(toRow > row ? "down" : "up");
            for (; column != toColumn; column += Integer.signum(toColumn - column)) tv.press(toColumn > column ? "right" : "left");
            tv.press("ok");
        }
        Matcher check = Pattern.compile("│   ([0-9]{4})\n").matcher(tv.await("请在手机网页核对", 20));
        assertTrue(check.find());
        assertTrue(control.approve(check.group(1)));
        tv.await(HOME, 30);
    }

    @Test public void qrPageOpenedOnAPhoneSignsTheTvIn() throws Exception {
        tv.press("left", "ok"); // 手机扫码登录
        tv.await("二维码 5 分钟内有效", 20);
        String url = tv.qrUrl();
        assertNotNull(url);
        CompletableFuture<String> page = CompletableFuture.supplyAsync(() -> {
            try { return Phone.signIn(url, EMAIL, PASSWORD); } catch (Exception e) { throw new CompletionException(e); }
        });
        tv.await(HOME, 90);
        assertEquals("电视已登录，可以关闭此页面。", page.get(30, TimeUnit.SECONDS));
    }
}
