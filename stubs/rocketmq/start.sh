#!/usr/bin/env bash
# Starts the real RocketMQ 4.9.7 name server (9876) and broker (10911) from Maven Central in the
# background on localhost, for the gateway and its tests, and creates the gateway's topics. Does
# nothing when the two it started before still run. stop.sh ends exactly those (pids in data/).
set -euo pipefail
cd "$(dirname "$0")"
export ROCKETMQ_HOME="$PWD"
mkdir -p data
running() { [ -f "data/$1.pid" ] && kill -0 "$(cat "data/$1.pid")" 2>/dev/null; }
if running namesrv && running broker; then
    echo "rocketmq already running"
    exit 0
fi
bash stop.sh >/dev/null 2>&1 || true
mvn -B -q dependency:build-classpath -Dmdep.outputFile=data/classpath.txt
CP="$(cat data/classpath.txt)"
JAVA_OPTS="-Xms256m -Xmx512m -Drocketmq.home.dir=$ROCKETMQ_HOME -Drocketmq.broker.diskSpaceWarningLevelRatio=0.98
 --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-exports java.base/sun.nio.ch=ALL-UNNAMED"
admin() { java -Xmx256m -Drocketmq.home.dir="$ROCKETMQ_HOME" -cp "$CP" org.apache.rocketmq.tools.command.MQAdminStartup "$@" -n 127.0.0.1:9876; }

nohup java $JAVA_OPTS -cp "$CP" org.apache.rocketmq.namesrv.NamesrvStartup > data/namesrv.log 2>&1 &
echo $! > data/namesrv.pid
nohup java $JAVA_OPTS -cp "$CP" org.apache.rocketmq.broker.BrokerStartup -c broker.conf > data/broker.log 2>&1 &
echo $! > data/broker.pid

for i in $(seq 1 60); do
    if admin clusterList 2>/dev/null | grep -q "127.0.0.1:10911"; then
        for topic in wawaProxyBusiness wawaProxyPrallel wawaProxyService; do
            admin updateTopic -b 127.0.0.1:10911 -t "$topic" > /dev/null
        done
        echo "rocketmq started: name server 127.0.0.1:9876, broker 127.0.0.1:10911"
        exit 0
    fi
    sleep 1
done
echo "rocketmq did not start, see stubs/rocketmq/data/*.log" >&2
tail -n 20 data/namesrv.log data/broker.log >&2
exit 1
