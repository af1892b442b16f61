#!/usr/bin/env bash
# The start: builds, runs the stand-in server on loopback with its data file, and launches the app
# from GodActivity in Robolectric (src/test/java/free/vpn/proxy/china/vpn/AppStart.java).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile
java stubs/stubserver/StubServer.java 18080 stubs/stubserver/servers.json &
server=$!
trap 'kill $server' EXIT
mvn -q -B surefire:test -Dtest=AppStart "$@"
