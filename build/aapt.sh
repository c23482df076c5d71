#!/usr/bin/env bash
# Packages the manifest, res/ and assets/ with Debian's aapt2 (package aapt) into the resource
# APK that Robolectric reads, writes Robolectric's test_config.properties, and fails when an id
# that aapt2 assigns differs from the checked-in R.java. It also takes classes.jar out of the
# androidx.test:monitor AAR for the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
out=target/aapt
rm -rf "$out" && mkdir -p "$out/gen" target/classes/com/android/tools
aapt2 compile --dir src/main/res -o "$out/res.zip"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
# API 29's framework knows no foregroundServiceType systemExempted (API 34) and aapt2 takes no
# number for a flag, so the copy linked here leaves the type out; Robolectric does not check it.
sed 's/ android:foregroundServiceType="systemExempted"//' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt2 link -o "$out/resources.ap_" -I "$framework" --manifest "$out/AndroidManifest.xml" \
  "${assets[@]}" --custom-package com.evlebex.nativeandroid --java "$out/gen" "$out/res.zip"
ids() { grep -o 'int [A-Za-z_]* *= *[0-9a-fx]*' "$1" | sed 's/int \([A-Za-z_]*\) *= *\(.*\)/\1 \2/' \
  | while read -r name value; do echo "$name $((value))"; done | sort; }
if ! diff <(ids src/main/java/com/evlebex/nativeandroid/R.java) \
    <(ids "$out/gen/com/evlebex/nativeandroid/R.java"); then
  echo "aapt2 assigned ids that differ from R.java" >&2; exit 1
fi
(cd target/aar && jar xf monitor.aar classes.jar)
cat > target/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.evlebex.nativeandroid
PROPS
