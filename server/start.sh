#!/bin/bash
# Starts PostgreSQL, the local Parse server (background, log in server/server.log) and seeds it.
# Idempotent: safe to run again while things are already up. Run as root.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${PORT:-1337}"

pg_ctlcluster 15 main start 2>/dev/null || pg_ctlcluster 15 main status >/dev/null
for i in $(seq 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
psql_pg() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$1"; }
[ "$(psql_pg "SELECT 1 FROM pg_roles WHERE rolname='parse'")" = 1 ] ||
  psql_pg "CREATE ROLE parse LOGIN PASSWORD 'parse'"
[ "$(psql_pg "SELECT 1 FROM pg_database WHERE datname='parse'")" = 1 ] ||
  psql_pg "CREATE DATABASE parse OWNER parse"

health() { node -e "fetch(process.argv[1]).then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))" "http://127.0.0.1:$PORT/1/health"; }
if ! health; then
  nohup node index.js >>server.log 2>&1 &
  echo $! >server.pid
  for i in $(seq 60); do health && break; sleep 1; done
  health || { echo "parse server did not start; see server/server.log" >&2; tail -n 40 server.log >&2; exit 1; }
fi
node seed.js
