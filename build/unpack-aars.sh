#!/usr/bin/env bash
# Unzips each AAR copied to target/aar-files into target/aars/<name>/ and its jars into
# target/classes, which is the module's artifact (Maven can put no AAR on a class path).
set -euo pipefail
cd "$1"
rm -rf target/aars && mkdir -p target/aars target/classes
for aar in target/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "target/aars/$name"
  for jar in "target/aars/$name/classes.jar" target/aars/"$name"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d target/classes -x 'META-INF/MANIFEST.MF' 'module-info.class'; fi
  done
done
