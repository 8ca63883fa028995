#!/usr/bin/env bash
# Starts the real Redis servers that ipu-cache.xml names, on 127.0.0.1 only, with no persistence:
# 6379 plain, 6380 with a password, 7000-7002 as one cluster. A port that already answers is left alone.
# Prints the pids of the servers it started.
set -e
if ! command -v redis-server >/dev/null; then
    apt-get update >&2 && DEBIAN_FRONTEND=noninteractive apt-get install -y redis-server >&2
fi
dir=$(mktemp -d)
answers() { redis-cli -p "$1" ping 2>&1 | grep -qE 'PONG|NOAUTH'; }
start() {
    local port=$1; shift
    answers "$port" && return 0
    redis-server --bind 127.0.0.1 --port "$port" --dir "$dir" --save '' --appendonly no "$@" >"$dir/$port.log" 2>&1 &
    echo $!
    until answers "$port"; do sleep 0.1; done
}
start 6379
start 6380 --requirepass ipu-cache-secret
for port in 7000 7001 7002; do
    start $port --cluster-enabled yes --cluster-config-file "$dir/nodes-$port.conf"
done
if ! redis-cli -p 7000 cluster info | grep -q cluster_state:ok; then
    redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-yes >&2
fi
for port in 7000 7001 7002; do
    until redis-cli -p $port cluster info | grep -q cluster_state:ok; do sleep 0.2; done
done
