#!/bin/bash
# Builds the app, starts the local stand-ins (stubs/) and opens the app in MicroEmulator's window
# (under Xvfb when there is no display). The stand-ins stop when the window closes.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
java -cp target/test-classes:$CP standin.Main --data stubs/data > target/stubs.log 2>&1 &
STUBS=$!
trap 'kill $STUBS' EXIT
if [ -z "$DISPLAY" ]; then
    Xvfb :99 -screen 0 800x600x24 > /dev/null 2>&1 &
    XVFB=$!
    trap 'kill $STUBS $XVFB' EXIT
    export DISPLAY=:99
    sleep 1
fi
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089 -Djdk.net.hosts.file=stubs/hosts -Dfile.encoding=UTF-8 \
    -cp "$CP" org.microemu.app.Main --appclassloader system --propertiesjad LampiroFB.jad --quit "$@" weltano.LampiroFB
