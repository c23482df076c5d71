/*
 * Device stand-in: the package manager's knowledge of APK signers, which Robolectric lacks. Its
 * installed app has no signing certificate, and PackageManager.getPackageArchiveInfo (Android's own
 * parser, which Robolectric calls for SDK 35) stops where the APK signature verifier maps the file
 * into memory (an Android-only DirectByteBuffer), while Robolectric's SigningInfo answers from
 * fields of its own instead of the verified signing details. install() gives the installed app
 * the signer of stubs/ca/update-signer.p12, the stand-in update's signer (on a device the
 * installed build and its updates share one); register the shadows in @Config: Reads feeds the
 * verifier the same bytes read from the file instead of mapped, Verified leaves SigningInfo to
 * Android's code. The package name, version and v2/v3/v1 verification are then Android's own.
 */
package com.evlebex.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class PackageSigning {
    private PackageSigning() {}

    /** Gives the installed app (the context's package) the stand-in signer's certificate. */
    public static void install(Context context) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/ca/update-signer.p12"))) { keys.load(in, "changeit".toCharArray()); }
        Signature signer = new Signature(keys.getCertificate("update").getEncoded());
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.signingInfo = new SigningInfo(3, List.of(signer), null, List.of(signer));
        installed.signatures = new Signature[] {signer};
    }

    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class Reads {
        @RealObject private Object source;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
                throws IOException {
            FileDescriptor fd = ReflectionHelpers.getField(source, "mFd");
            long position = ReflectionHelpers.<Long>getField(source, "mFilePosition") + offset;
            ByteBuffer bytes = ByteBuffer.allocate(size);
            // Not closed: closing would close the verifier's descriptor.
            FileChannel file = new FileInputStream(fd).getChannel();
            while (bytes.hasRemaining()) if (file.read(bytes, position + bytes.position()) < 0) throw new EOFException();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, bytes.flip()));
        }
    }

    /** No implementations: every SigningInfo method runs Android's code over its SigningDetails. */
    @Implements(SigningInfo.class)
    public static class Verified {}
}
