#!/usr/bin/env bash
# Builds the app and runs all tests under Robolectric, with the vision cloud's local
# stand-in (stubs/cloud) running and the JVM pointed at it. Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/cloud-env.sh "$PWD" start
trap 'bash tools/cloud-env.sh "$PWD" stop' EXIT
mvn -B test -Dcloud.jvm.args="$(cat target/cloud/jvm.args)" "$@"
