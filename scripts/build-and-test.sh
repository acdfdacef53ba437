#!/usr/bin/env bash
# Builds everything and runs all tests: the native SDK stand-in, the jar (with its tests) against the
# local HBase, which this script starts and stops.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
bash stubs/native/build.sh
bash scripts/hbase.sh start
trap 'bash scripts/hbase.sh stop' EXIT
mvn -B package
