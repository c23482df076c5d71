#!/usr/bin/env bash
# The start (README): builds, makes the network namespace "evlebex" (stubs/netns.sh), starts every
# stand-in inside it (control API, VLESS/REALITY, Hysteria2, targets; logs in target/start/) and
# launches the TV (the device stand-in TvDevice) with this terminal as its remote. Needs root.
# Kept between starts: the TV's storage (target/start/tv/) and the control stand-in's sessions.
# From a second shell while it runs: `stubs/start.sh console LINE` types LINE into the control
# stand-in's console (code EMAIL, approve CHECK) and prints its answer; `stubs/start.sh phone URL
# EMAIL PASSWORD` signs in on the QR code's page with the phone stand-in (headless Chromium).
set -euo pipefail
cd "$(dirname "$0")/.."
name=evlebex run=target/start
classpath() { echo "target/test-classes:target/classes:target/aar/classes.jar:$(cat "$run/classpath")"; }
case "${1:-}" in
  console) shift; seen=$(wc -l < "$run/control.log")
    echo "$*" > "$run/control.in"; sleep 1; tail -n +"$((seen + 1))" "$run/control.log"; exit ;;
  phone) shift; exec ip netns exec "$name" java -cp "$(classpath)" com.evlebex.stubs.device.Phone "$@" ;;
esac
mkdir -p "$run"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$run/classpath"
stubs/netns.sh down "$name"
stubs/netns.sh up "$name"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true; wait; stubs/netns.sh down "$name"' EXIT
# exec, so that each background job's pid ($!) is the stand-in's JVM itself, which the trap ends.
java() { exec ip netns exec "$name" java --add-opens java.base/java.io=ALL-UNNAMED -cp "$(classpath)" "$@"; }
# The console reads a named pipe that this script holds open, so it never sees end of input.
rm -f "$run/control.in" && mkfifo "$run/control.in" && exec 3<>"$run/control.in"
java com.evlebex.stubs.control.ControlStandIn stubs/config/control.json "$run/control-sessions.json" < "$run/control.in" > "$run/control.log" 2>&1 & pids+=($!)
java com.evlebex.stubs.vless.VlessRealityServer > "$run/vless.log" 2>&1 & pids+=($!)
java com.evlebex.stubs.hysteria.HysteriaServer > "$run/hysteria.log" 2>&1 & pids+=($!)
java com.evlebex.stubs.targets.Targets > "$run/targets.log" 2>&1 & pids+=($!)
echo "stand-ins starting in namespace $name (logs in $run/); the TV boots in half a minute or so"
(java -Drobolectric.usePreinstrumentedJars=false -Djavax.net.ssl.trustStore=stubs/ca/truststore.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit com.evlebex.stubs.device.TvDevice)
