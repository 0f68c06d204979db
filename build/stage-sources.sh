#!/usr/bin/env bash
# Copies src/main/java to target/staged-src less the files listed in build/excluded.txt
# (first commit files not yet in the build; the README says why for each).
set -euo pipefail
root="$1"; out="$2"
rm -rf "$out" && mkdir -p "$out" && cp -r "$root/src/main/java/." "$out/"
{ grep -v '^\s*#' "$root/build/excluded.txt" || true; } | awk 'NF{print $1}' | while read -r f; do
  [ -e "$out/$f" ] || { echo "excluded.txt names a missing file: $f" >&2; exit 1; }
  rm -f "$out/$f"
done
# Room's classes alone feed kapt.
mkdir -p "$out/../kapt-src" && rm -rf "$out/../kapt-src/"*
cp "$out"/com/lanvora/app/data/db/{AppDatabase,ResumeDao,ResumeEntity}.kt "$out/../kapt-src/"
