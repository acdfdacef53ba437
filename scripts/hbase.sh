#!/usr/bin/env bash
# Local standalone HBase 2.6.4 (master, region server and ZooKeeper in one JVM) on 127.0.0.1.
# Jars (fetched by Maven from scripts/hbase/pom.xml), data, log and pid live in .hbase/ (git-ignored).
# Client settings: src/main/resources/hbase/hbase-site.xml; start applies schema.txt there.
# Usage: scripts/hbase.sh start|stop|status      (HBASE_START_TIMEOUT, default 120 s)
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DIR=$ROOT/.hbase
RES=$ROOT/src/main/resources/hbase
PID=$DIR/hbase.pid
LOG=$DIR/hbase.log
CP="$RES:$DIR/lib/*"
JAVA_OPTS="--add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.lang.reflect=ALL-UNNAMED
 --add-opens=java.base/java.io=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED
 --add-opens=java.base/sun.nio.ch=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED
 --add-opens=java.base/java.util.concurrent=ALL-UNNAMED --add-opens=java.base/java.net=ALL-UNNAMED
 --add-opens=java.base/java.lang.invoke=ALL-UNNAMED --add-opens=java.base/jdk.internal.misc=ALL-UNNAMED
 --add-exports=java.base/jdk.internal.misc=ALL-UNNAMED
 -Dorg.apache.hbase.thirdparty.io.netty.tryReflectionSetAccessible=true -Djava.net.preferIPv4Stack=true"

running() { [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; }

fail() { echo "HBase: $1; log tail ($LOG):" >&2; tail -n 40 "$LOG" >&2; stop; exit 1; }

start() {
  if running; then echo "HBase already running (pid $(cat "$PID"))"; return; fi
  mkdir -p "$DIR"
  if [ ! -d "$DIR/lib" ]; then
    rm -rf "$DIR/lib.tmp"
    mvn -q -B -f "$ROOT/scripts/hbase/pom.xml" dependency:copy-dependencies -DoutputDirectory="$DIR/lib.tmp"
    mv "$DIR/lib.tmp" "$DIR/lib"
  fi
  printf '%s\n' 'log4j.rootLogger=INFO,out' 'log4j.appender.out=org.apache.log4j.ConsoleAppender' \
    'log4j.appender.out.Target=System.err' 'log4j.appender.out.layout=org.apache.log4j.PatternLayout' \
    'log4j.appender.out.layout.ConversionPattern=%d %p [%t] %c{1}: %m%n' >"$DIR/log4j.properties"
  local t0=$SECONDS
  # shellcheck disable=SC2086
  nohup java $JAVA_OPTS -Dlog4j.configuration="file:$DIR/log4j.properties" -cp "$CP" \
    org.apache.hadoop.hbase.master.HMaster \
    -D hbase.cluster.distributed=false -D hbase.rootdir="file://$DIR/data" -D hbase.tmp.dir="$DIR/tmp" \
    -D hbase.zookeeper.property.dataDir="$DIR/zookeeper" -D hbase.unsafe.stream.capability.enforce=false \
    -D hbase.master.ipc.address=127.0.0.1 -D hbase.regionserver.ipc.address=127.0.0.1 \
    -D hbase.master.hostname=127.0.0.1 -D hbase.unsafe.regionserver.hostname=127.0.0.1 \
    -D hbase.master.info.port=-1 -D hbase.regionserver.info.port=-1 \
    start >"$LOG" 2>&1 </dev/null &
  echo $! >"$PID"
  local wait=${HBASE_START_TIMEOUT:-120}
  until grep -q "Master has completed initialization" "$LOG"; do
    running || fail "master exited"
    (( SECONDS - t0 < wait )) || fail "master not up after $wait s"
    sleep 1
  done
  # shellcheck disable=SC2086
  timeout $(( wait - SECONDS + t0 + 10 )) java $JAVA_OPTS -Dlog4j.configuration="file:$DIR/log4j.properties" -cp "$CP" \
    "$ROOT/scripts/hbase/CreateSchema.java" "$RES/hbase.properties" "$RES/schema.txt" 2>>"$LOG" || fail "schema not applied"
  echo "HBase up on 127.0.0.1:2181 (pid $(cat "$PID"), $(( SECONDS - t0 )) s)"
}

stop() {
  if running; then
    local p; p=$(cat "$PID")
    kill "$p"
    for _ in $(seq 60); do kill -0 "$p" 2>/dev/null || break; sleep 1; done
    if kill -0 "$p" 2>/dev/null; then kill -9 "$p"; echo "HBase killed"; else echo "HBase stopped"; fi
  else echo "HBase not running"
  fi
  rm -f "$PID"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  status) if running; then echo "HBase running (pid $(cat "$PID"))"; else echo "HBase not running"; exit 1; fi ;;
  *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
