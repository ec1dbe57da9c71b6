#!/usr/bin/env bash
# Starts Sentinel Mail against the local stand-ins: the mail server of stubs/mailserver (start it
# first: `bash stubs/mailserver/start.sh`) and the update feed of stubs/updatefeed (served here on
# loopback while the program runs). Arguments go to the program (e.g. a mailto: link).
set -euo pipefail
cd "$(dirname "$0")/.."
. stubs/mailserver/run/env.sh
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
python3 -m http.server 8731 --bind 127.0.0.1 --directory stubs/updatefeed >/dev/null 2>&1 &
FEED=$!
trap 'kill $FEED 2>/dev/null' EXIT
# shellcheck disable=SC2086
java $MAILSERVER_JAVA_OPTS \
    -Dnet.alvorix.mailapp.updateFeedUrl=http://127.0.0.1:8731/versions.json \
    -cp "target/classes:$(cat target/classpath.txt)" net.alvorix.mailapp.desktop.MainKt "$@"
