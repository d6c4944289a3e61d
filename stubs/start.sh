#!/usr/bin/env bash
# Starts the app as a phone would: the stub server comes up if it isn't running, then Robolectric
# launches the launcher activity (stubs/host/.../PhoneHost.java), prints the screen's texts and
# saves it as target/screen.png. Extra -D settings (e.g. -Dstandin.facebook.account=bob) pass on.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/server/start.sh
mvn -B -q test -Dtest=PhoneHost -Dsurefire.failIfNoSpecifiedTests=false "$@"
