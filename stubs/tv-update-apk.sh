#!/usr/bin/env bash
# Stand-in for the TV update the service publishes: a minimal real APK of the app's package
# (com.evlebex.vpn.tv, 1.0.22, version code 23, newer than the build's 1.0.21/22), linked by Debian's
# aapt2 against the framework given as $1 and signed by Debian's apksigner (v3 scheme, as for
# minSdk 28) with the stand-in signer stubs/ca/update-signer.p12 (password changeit), the signer the
# device stand-in also gives the installed app. The control stand-in serves the result,
# target/stand-in/tv-update.apk, at downloads.example. The build runs this before the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stand-in
[ "$out/tv-update.apk" -nt "$0" ] && [ "$out/tv-update.apk" -nt stubs/ca/update-signer.p12 ] && exit 0
mkdir -p "$out"
cat > "$out/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.evlebex.vpn.tv"
    android:versionCode="23" android:versionName="1.0.22">
    <uses-sdk android:minSdkVersion="28" android:targetSdkVersion="35" />
    <application android:hasCode="false" android:label="老狗 TV" />
</manifest>
XML
aapt2 link -o "$out/tv-update.unsigned.apk" -I "$1" --manifest "$out/AndroidManifest.xml"
apksigner sign --ks stubs/ca/update-signer.p12 --ks-pass pass:changeit --v4-signing-enabled false \
  --out "$out/tv-update.apk" "$out/tv-update.unsigned.apk"
