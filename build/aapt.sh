#!/usr/bin/env bash
# Builds the resource table with Debian's aapt from src/main/res and the AARs' res/, generates
# the R classes, checks the ids against the checked-in R.java and writes Robolectric's
# test_config.properties.
set -euo pipefail
root="$1"; target="$2"; aars="$root/build/android-libs/target/aars $root/build/android-test-libs/target/aars"
gen="$target/generated-sources/r"; res="$target/aar-res"
rm -rf "$gen" "$res" && mkdir -p "$gen" "$res" "$target/assets" "$target/generated-test-resources/com/android/tools"
args=(); pkgs=()
for dir in $aars; do
  for aar in "$dir"/*/; do
    name=$(basename "$aar")
    if [ -d "$aar/res" ]; then
      cp -r "$aar/res" "$res/$name"
      # aapt v1 can't parse <id name="x"/> nor the API 31 attribute android:lStar.
      find "$res/$name" -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g; s/<attr name="android:lStar"\s*\/>//g; s/\s*android:lStar="[^"]*"//g' {} +
      args+=(-S "$res/$name")
    fi
    if [ -s "$aar/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.lanvora.app$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$target/assets" \
  -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
# The app's ids must be the checked-in ones.
python3 - "$root/src/main/java/com/lanvora/app/R.java" "$gen/com/lanvora/app/R.java" <<'PY'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)', line)
        if m: out[cls + '.' + m.group(1)] = int(m.group(2), 0)
    return out
want, got = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"{k}: {want[k]:#x} != {got.get(k, 0):#x}" for k in want if got.get(k) != want[k]]
if bad: sys.exit("aapt's ids differ from the checked-in R.java:\n" + "\n".join(bad))
PY
rm -f "$gen/com/lanvora/app/R.java" "$gen/androidx/vectordrawable/animated/R.java"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.lanvora.app
PROPS
