#!/bin/sh
# Starts MinoVex in MicroEmulator's window, on the phone folder ~/.microemulator/filesystem
# (roots a/ and b/). Where there is no display, run it as: xvfb-run -a ./start.sh
set -e
cd "$(dirname "$0")"
mkdir -p "$HOME/.microemulator/filesystem/a" "$HOME/.microemulator/filesystem/b"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
  --device org/microemu/device/default/phone.xml \
  --impl org.microemu.cldc.file.FileSystem --appclassloader system --rms file minovex.MinoVex
