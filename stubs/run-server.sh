#!/bin/sh
# Starts the stub track server (stubs/java/stubserver/TrackServer.java) from the built classes,
# on this machine only:  stubs/run-server.sh [port [mp3 file [listener limit]]]
# Defaults: 8931, src/main/assets/track1.mp3, 32. Build first (mvn compile); BUILD_DIR names
# another build directory than target/ (as mvn -Dbuild.dir=...).
cd "$(dirname "$0")/.." || exit 1
exec java -cp "${BUILD_DIR:-target}/classes" stubserver.TrackServer "$@"
