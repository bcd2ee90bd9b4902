#!/usr/bin/env bash
# Stops the name server and broker that start.sh started, by the pids it recorded.
cd "$(dirname "$0")"
for name in broker namesrv; do
    if [ -f "data/$name.pid" ]; then
        pid="$(cat "data/$name.pid")"
        kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 0.5; done
        rm -f "data/$name.pid"
    fi
done
