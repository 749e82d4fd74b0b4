#!/usr/bin/env bash
# A stand-in home network on this machine, for trying mDNS and the router without a real LAN or
# router: four network namespaces linked only among themselves by veth pairs, with nothing linked
# to the host's own namespace, so no packet can leave the machine. Needs root and iproute2.
#
#   ${P}pc      eth0 192.168.77.10/24 and 2001:db8:77::10/64, default route via the router
#   ${P}tv      eth0 192.168.77.20/24, default route via the router
#   ${P}router  br0 192.168.77.1/24 (the LAN bridge, ports lan-pc and lan-tv);
#               wan0 203.0.113.2/24, its upstream link, default route via the wan side
#   ${P}wan     eth0 203.0.113.1/24: the far side of the upstream link, and nothing beyond
#
# 203.0.113.0/24 and 2001:db8::/32 are documentation ranges (RFC 5737, RFC 3849): they look
# public to the program, as a router's upstream must for a mapping to be worth making, and are
# routed nowhere. P is the name prefix, "bn-" by default.
#
# Usage: stubs/router/netns.sh up|down [prefix]
#   then e.g. ip netns exec bn-router java -cp … app.belnotia.stubs.router.RouterStubKt
#             ip netns exec bn-pc java -cp … app.belnotia.home.MainKt --probe-router
set -euo pipefail
P="${2:-bn-}"

down() {
    for n in pc tv router wan; do ip netns del "$P$n" 2>/dev/null || true; done
}

up() {
    down
    for n in pc tv router wan; do
        ip netns add "$P$n"
        ip -n "$P$n" link set lo up
    done
    ip -n "${P}router" link add br0 type bridge mcast_snooping 0
    for n in pc tv; do
        ip link add "lan-$n" netns "${P}router" type veth peer name eth0 netns "$P$n"
        ip -n "${P}router" link set "lan-$n" master br0 up
    done
    ip link add wan0 netns "${P}router" type veth peer name eth0 netns "${P}wan"

    ip -n "${P}router" addr add 192.168.77.1/24 dev br0
    ip -n "${P}router" addr add 203.0.113.2/24 dev wan0
    ip -n "${P}wan" addr add 203.0.113.1/24 dev eth0
    ip -n "${P}pc" addr add 192.168.77.10/24 dev eth0
    ip -n "${P}pc" addr add 2001:db8:77::10/64 dev eth0 nodad
    ip -n "${P}tv" addr add 192.168.77.20/24 dev eth0
    ip -n "${P}router" link set br0 up
    ip -n "${P}router" link set wan0 up
    for n in pc tv wan; do ip -n "$P$n" link set eth0 up; done
    ip -n "${P}router" route add default via 203.0.113.1
    for n in pc tv; do ip -n "$P$n" route add default via 192.168.77.1; done
}

case "${1:-}" in
    up) up ;;
    down) down ;;
    *) echo "usage: $0 up|down [prefix]" >&2; exit 2 ;;
esac
