#!/usr/bin/env bash
# Starts the program the way this host runs it: builds it, starts the stub server (stubs/server.py) on a
# free port of 127.0.0.1, runs RecompaApplication and MainActivity under Robolectric against it
# (RecompaHost: prints the texts on screen, saves target/start.png), then stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/tls.sh target/tls
python3 stubs/server.py --port 0 --work target/stubs --tls target/tls > target/stub.log 2>&1 &
server=$!
trap 'kill $server 2> /dev/null || true' EXIT
until grep -q '^base ' target/stub.log; do
  kill -0 $server 2> /dev/null || { cat target/stub.log; exit 1; }
  sleep 1
done
base=$(awk '/^base /{print $2}' target/stub.log)
mvn -B -q test -Dtest=RecompaHost -Dstub.base="$base"
