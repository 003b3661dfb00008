#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window (the phone host).
# Where no display is set, it starts Xvfb on :77 (once) and uses that.
# JAVA_OPTS passes options to the JVM, e.g. -Duser.home=DIR for a record store of its own.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:77
  [ -e /tmp/.X77-lock ] || { Xvfb :77 -screen 0 1024x768x24 >/dev/null 2>&1 & sleep 1; }
fi
exec java ${JAVA_OPTS:-} -cp "$(cat target/classpath.txt):target/classes:device" \
  org.microemu.app.Main --device org/microemu/device/default/rally.xml "$@" dare.mobile.Midlet
