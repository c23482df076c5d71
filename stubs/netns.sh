#!/usr/bin/env bash
# Stand-in for the TV's network: a network namespace with only lo, so nothing run in it can reach
# another machine. `up NAME` puts the addresses the code dials as fixed literals (public DNS
# resolvers 1.1.1.1, 8.8.8.8, domestic resolvers 223.5.5.5 and 2400:3200::1) on lo, and writes
# /etc/netns/NAME/hosts (seen by programs started with `ip netns exec NAME`) so the control API
# seeds, the download host and the Hysteria2 host resolve to the stand-ins on 127.0.0.1.
# `down NAME` removes both. Needs root.
set -euo pipefail
action=${1:?usage: netns.sh up|down NAME}; name=${2:?usage: netns.sh up|down NAME}
case "$action" in
  up)
    ip netns add "$name"
    ip -n "$name" link set lo up
    for address in 1.1.1.1/32 8.8.8.8/32 223.5.5.5/32; do ip -n "$name" addr add "$address" dev lo; done
    ip -n "$name" addr add 2400:3200::1/128 dev lo nodad
    mkdir -p "/etc/netns/$name"
    printf '%s\n' '127.0.0.1 localhost seed-a.example seed-b.example downloads.example hy2.example' \
      '::1 localhost' > "/etc/netns/$name/hosts"
    # No resolver outside the namespace is reachable; lookups of other names fail at once here.
    echo 'nameserver 127.0.0.1' > "/etc/netns/$name/resolv.conf" ;;
  down)
    ip netns del "$name" 2>/dev/null || true
    rm -rf "/etc/netns/$name" ;;
  *) echo "usage: netns.sh up|down NAME" >&2; exit 2 ;;
esac
