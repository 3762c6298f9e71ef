#!/bin/bash
# Stops the Parse server started by start.sh (PostgreSQL is left running).
cd "$(dirname "$0")"
[ -f server.pid ] && kill "$(cat server.pid)" 2>/dev/null; rm -f server.pid
