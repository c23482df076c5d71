#!/usr/bin/env bash
# The project's test command. Maven first fetches every dependency and plugin outside any
# namespace (surefire's JUnit provider comes as the plugin's dependency in the pom), then the suite
# runs offline inside a fresh network namespace (stubs/netns.sh), which is removed afterwards.
# Extra arguments go to the inner Maven run, e.g. stubs/test.sh -Dtest=ControlApiTest. Needs root.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
name="evlebex-test-$$"
trap 'stubs/netns.sh down "$name"' EXIT
stubs/netns.sh up "$name"
ip netns exec "$name" mvn -B -o test "$@"
