#!/usr/bin/env bash
# Starts the app: launches the manifest's launcher activity under Robolectric (its host here),
# with the cloud stand-in running, and writes the screen it shows to target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/cloud-env.sh "$PWD" start
trap 'bash tools/cloud-env.sh "$PWD" stop' EXIT
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dcloud.jvm.args="$(cat target/cloud/jvm.args)"
ls -l target/start.png
