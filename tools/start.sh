#!/usr/bin/env bash
# Start: starts the test mail servers and, under Robolectric (the app's host here), the portal stand-in
# with the host setting pointed at it, launches LoginActivity, prints the texts the screen shows and
# saves a PNG of it (src/test/kotlin/com/example/media/AppStart.kt); stops the servers on exit.
set -euo pipefail
cd "$(dirname "$0")/.."
STATE=$(mktemp -d /tmp/media-servers.XXXXXX)
trap 'bash tools/stop-servers.sh "$STATE"; rm -f "$STATE.log"' EXIT
bash tools/start-servers.sh "$STATE" > "$STATE.log" 2>&1 || { cat "$STATE.log"; exit 1; }
. "$STATE/env.sh"
mvn -B -Dkotlin.compiler.daemon=false \
  "-Dmail.trust=-Djavax.net.ssl.trustStore=$MAILTEST_TRUSTSTORE -Djavax.net.ssl.trustStorePassword=$MAILTEST_STOREPASS" \
  "-Dstart.png=$PWD/target/start-login.png" \
  test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
