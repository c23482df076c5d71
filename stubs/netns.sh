#!/usr/bin/env bash
# Stand-in for the TV's network: a network namespace with only lo, so nothing run in it can reach
# another machine. `up NAME` puts the addresses the code dials as fixed literals (public DNS
# resolvers 1.1.1.1, 8.8.8.8, domestic resolvers 223.5.5.5 and 2400:3200::1) and the targets' on
# lo, and writes /etc/netns/NAME/hosts (seen by programs started with `ip netns exec NAME`) so the
# control API seeds, the download host and the Hysteria2 host resolve to the stand-ins on 127.0.0.1.
# wlan0 (a bridge without ports: an interface that exists only here) stands for the TV's home LAN
# with its site-local address 192.168.77.2, which the device stand-in reports as the Wi-Fi's.
# `down NAME` removes both. Needs root.
set -euo pipefail
action=${1:?usage: netns.sh up|down NAME}; name=${2:?usage: netns.sh up|down NAME}
case "$action" in
  up)
    ip netns add "$name"
    ip -n "$name" link set lo up
    # The targets' addresses (stubs/config/targets.json) live on lo too.
    for address in 1.1.1.1/32 8.8.8.8/32 223.5.5.5/32 203.0.113.10/32 203.0.113.20/32; do
      ip -n "$name" addr add "$address" dev lo; done
    for address in 2400:3200::1/128 2001:db8:113::10/128; do ip -n "$name" addr add "$address" dev lo nodad; done
    # Replies the VPN writes into its TUN carry these local addresses as their source.
    ip netns exec "$name" sh -c 'for c in all default; do echo 1 > /proc/sys/net/ipv4/conf/$c/accept_local
      echo 0 > /proc/sys/net/ipv4/conf/$c/rp_filter; done'
    ip -n "$name" link add wlan0 type bridge
    ip -n "$name" addr add 192.168.77.2/24 dev wlan0
    ip -n "$name" link set wlan0 up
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
