#!/bin/bash
# Starts the app under its host (stubs/host/host/AppHost.java): builds, then reads the run's lines from stdin.
# A "restart" line ends the host's process (exit code 3) and a new one goes on, with the device's storage kept.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2 </dev/null
storage=$(mktemp -d)
trap 'rm -rf "$storage"' EXIT
rc=3
while [ $rc -eq 3 ]; do
  rc=0
  java -Drobolectric.usePreinstrumentedJars=false -Dhost.storage="$storage" \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" host.AppHost || rc=$?
done
exit $rc
