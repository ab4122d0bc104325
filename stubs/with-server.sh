#!/usr/bin/env bash
# Starts the stub Spot server (spot-server/SpotServer.java) on 127.0.0.1:8311, the address in
# src/main/res/values/settings.xml, runs the command given, then stops the server.
cd "$(dirname "$0")/.."
java stubs/spot-server/SpotServer.java 8311 stubs/spot-server/addresses.csv &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/8311) 2>/dev/null && break
    sleep 0.2
done
"$@"
