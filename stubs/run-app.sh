#!/usr/bin/env bash
# Starts the stand-ins (web API with its RTMP ingest, comment server) on this machine, then the
# app under Robolectric for LAUNCH_SECONDS (default 60), pointed at them; stops them afterwards.
set -euo pipefail
cd "$(dirname "$0")/.."
API_PORT=${API_PORT:-8080}
COMMENT_PORT=${COMMENT_PORT:-3000}
[ -d stubs/node_modules ] || (cd stubs && npm ci --no-audit --no-fund --silent)
PORT=$API_PORT node stubs/webapi.js & api=$!
PORT=$COMMENT_PORT node stubs/comments.js & comments=$!
trap 'kill $api $comments 2>/dev/null' EXIT
sleep 1
mvn -q -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dcavecast.launchSeconds="${LAUNCH_SECONDS:-60}" \
  -Dcavecast.loginUrl="http://127.0.0.1:$API_PORT/api/auth" \
  -Dcavecast.startUrl="http://127.0.0.1:$API_PORT/api/start" \
  -Dcavecast.accesskeyUrl="http://127.0.0.1:$COMMENT_PORT/accesskey" \
  -Dcavecast.commentServer="http://127.0.0.1:$COMMENT_PORT"
