#!/usr/bin/env bash
# Starts the stub server (server.js) on 127.0.0.1:${PORT:-1337} unless it already answers: sets up
# the local PostgreSQL database, installs the npm packages if missing, starts node in the
# background (log: ${STUB_SERVER_LOG:-/tmp/precheckin-stub-server.log}) and waits until it is up.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${PORT:-1337}"
LOG="${STUB_SERVER_LOG:-/tmp/precheckin-stub-server.log}"
health() { curl -sf "http://127.0.0.1:$PORT/parse/health" > /dev/null; }
health && exit 0
bash setup-db.sh
[ -d node_modules ] || npm ci --no-audit --no-fund --loglevel=error
nohup node server.js >> "$LOG" 2>&1 &
for _ in $(seq 60); do
  health && exit 0
  sleep 1
done
echo "stub server did not start; see $LOG" >&2
exit 1
