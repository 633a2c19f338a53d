#!/usr/bin/env bash
# Build and all tests: starts the mail/Sieve/CalDAV servers (tools/start-servers.sh), runs mvn test
# with their trust store, stops them. Extra arguments go to mvn (e.g. -Dtest=LoginTest).
set -euo pipefail
cd "$(dirname "$0")/.."
STATE=$(mktemp -d /tmp/media-servers.XXXXXX)
trap 'bash tools/stop-servers.sh "$STATE"' EXIT
bash tools/start-servers.sh "$STATE" > "$STATE.log" 2>&1 || { cat "$STATE.log"; exit 1; }
. "$STATE/env.sh"
mvn -B -Dkotlin.compiler.daemon=false \
  "-Dmail.trust=-Djavax.net.ssl.trustStore=$MAILTEST_TRUSTSTORE -Djavax.net.ssl.trustStorePassword=$MAILTEST_STOREPASS" \
  test "$@"
